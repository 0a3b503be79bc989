/*
 * Alarm record that converts itself to and from JSON with Gson. Each new instance gets a random
 * UUID string as its id.
 */
package kr.or.valvivel.watc.model;

import com.google.gson.Gson;

import java.util.UUID;

public class Alarm {

  private String id = UUID.randomUUID().toString();
  private String departureDateTime;
  private String arrivalDateTime;
  private boolean active;
  private boolean[] schedule;

  public static Alarm fromJson(String alarm) {
    return new Gson().fromJson(alarm, Alarm.class);
  }

  public String getId() {
    return id;
  }

  public String toJson() {
    return new Gson().toJson(this);
  }

}
