package com.daldator.jcmsplugin.smartphone.pushNotification;

import java.util.Date;
import java.util.Objects;

/**
 * A device registered for push notifications, kept as JSON in the member's extra DB data: the device id (the
 * push token), its OS and model, when it was registered (cdate) and last used (liveDate). Two entries are the
 * same device when id, OS and model are equal; entries sort by last use, oldest first.
 */
public class DeviceInfos implements Comparable<DeviceInfos> {

  private String deviceId;
  private String deviceOs;
  private String deviceModel;
  private Date cdate;
  private Date liveDate;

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

  public Date getCdate() {
    return cdate;
  }

  public void setCdate(Date cdate) {
    this.cdate = cdate;
  }

  public Date getLiveDate() {
    return liveDate;
  }

  public void setLiveDate(Date liveDate) {
    this.liveDate = liveDate;
  }

  @Override
  public int compareTo(DeviceInfos other) {
    long a = liveDate == null ? 0 : liveDate.getTime();
    long b = other.liveDate == null ? 0 : other.liveDate.getTime();
    return Long.compare(a, b);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DeviceInfos)) {
      return false;
    }
    DeviceInfos other = (DeviceInfos) o;
    return Objects.equals(deviceId, other.deviceId) && Objects.equals(deviceOs, other.deviceOs)
        && Objects.equals(deviceModel, other.deviceModel);
  }

  @Override
  public int hashCode() {
    return Objects.hash(deviceId, deviceOs, deviceModel);
  }

  @Override
  public String toString() {
    return "DeviceInfos[" + deviceOs + ", " + deviceModel + ", " + deviceId + "]";
  }
}
