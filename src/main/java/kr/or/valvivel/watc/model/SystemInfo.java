/*
 * Immutable device and app details, built via newBuilder() with set-prefixed builder methods such
 * as setOsType.
 */
package kr.or.valvivel.watc.model;

import lombok.Builder;

@Builder(builderMethodName = "newBuilder", setterPrefix = "set")
public class SystemInfo {
  private final String osType;
  private final String osVersion;
  private final String appVersionName;
  private final int appVersionCode;
  private final String deviceUuid;
  private final String pushToken;

}
