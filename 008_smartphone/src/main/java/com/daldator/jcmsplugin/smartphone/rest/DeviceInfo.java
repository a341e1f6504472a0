package com.daldator.jcmsplugin.smartphone.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Bound by Jackson from the "deviceInfo" form field of a feedback: the device the mobile app runs on. Keys
 * it does not know are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceInfo {

  private String deviceId;
  private String deviceOs;
  private String deviceModel;
  private String osVersion;
  private String appVersion;

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public String getDeviceOs() {
    return deviceOs;
  }

  public void setDeviceOs(String deviceOs) {
    this.deviceOs = deviceOs;
  }

  public String getDeviceModel() {
    return deviceModel;
  }

  public void setDeviceModel(String deviceModel) {
    this.deviceModel = deviceModel;
  }

  public String getOsVersion() {
    return osVersion;
  }

  public void setOsVersion(String osVersion) {
    this.osVersion = osVersion;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }
}
