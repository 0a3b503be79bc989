/*
 * Keeps all alarms as one JSON map from alarm id to Alarm in a single preference string. Every
 * save or remove reads the whole map, changes it and writes all of it back.
 */
package kr.or.valvivel.watc.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import kr.or.valvivel.watc.model.Alarm;
import kr.or.valvivel.watc.preferences.PreferenceStore;
import kr.or.valvivel.watc.preferences.PreferenceStore.PrefKey;

public class AlarmStore {

  public static Map<String, Alarm> getAlarms() {
    return new Gson().fromJson(getAlarmsJson(), new TypeToken<Map<String, Alarm>>() {}.getType());
  }

  public static String getAlarmsJson() {
    // An unset preference yields "{}", so getAlarms starts from an empty map.
    return PreferenceStore.getString(PrefKey.ALARMS, "{}");
  }

  public static Alarm saveAlarm(Alarm alarm) {
    Map<String, Alarm> alarms = getAlarms();
    // Saving an alarm with an existing id replaces the stored one.
    alarms.put(alarm.getId(), alarm);

    PreferenceStore.putString(PrefKey.ALARMS, new Gson().toJson(alarms));
    return alarm;
  }

  public static Alarm removeAlarm(String id) {
    Map<String, Alarm> alarms = getAlarms();
    // An unknown id returns null and still rewrites the unchanged map.
    Alarm alarm = alarms.remove(id);

    PreferenceStore.putString(PrefKey.ALARMS, new Gson().toJson(alarms));
    return alarm;
  }

}
