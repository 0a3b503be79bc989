package kr.or.valvivel.watc.model;

import lombok.Getter;
import lombok.ToString;

/**
 * What a page asks of getLocation: the seconds to wait for the best fix, and the accuracy in
 * meters below which a fix is reliable. Fields the JSON leaves out keep these defaults.
 */
@ToString
public class LocationFetchingRequest {
  public static final LocationFetchingRequest DEFAULT = new LocationFetchingRequest();

  @Getter private double minimumFetchTime = 5.0;
  @Getter private double accuracy = 100.0;

}
