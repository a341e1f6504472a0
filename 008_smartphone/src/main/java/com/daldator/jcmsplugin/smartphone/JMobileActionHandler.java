/*
 * Reports a logged-in member's mobile device and push alert status as a JSON string. processAction
 * checks the device with SmartPhoneManager and counts the member's JMobile alert types through the
 * push service. It puts localized messages and boolean flags for both into a map, then serializes
 * that map with Jackson into jsonResponse. Each validate method sets its flag field as a side
 * effect, so a flag must be read after its validate call.
 */
package com.daldator.jcmsplugin.smartphone;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcmsplugin.smartphone.pushNotification.JPushServiceImpl;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;

public class JMobileActionHandler extends JcmsFormHandler {
  /**
   * Starts empty so getJsonResponse gives "{}" until processAction serializes successfully; a
   * serialization failure also leaves it empty.
   */
  private String jsonResponse="";
  private String deviceID;
  private String deviceModel;
  private String deviceOS;
  private String jmobileVersion;
  private boolean RegistredDevice;
  private boolean AlertTypeActivated;
  private int countAlertType;
  /**
   * Created once per handler in the constructor and used only to count the member's JMobile alert
   * types.
   */
  private JPushServiceImpl jpushService;


  public String getDeviceID() {
    return deviceID;
  }

  public void setDeviceID(String deviceID) {
    this.deviceID = deviceID;
  }

  public String getDeviceModel() {
    return deviceModel;
  }

  public void setDeviceModel(String deviceModel) {
    this.deviceModel = deviceModel;
  }

  public String getDeviceOS() {
    return deviceOS;
  }

  public void setDeviceOS(String deviceOS) {
    this.deviceOS = deviceOS;
  }
  public int getCountAlertType() {
    return countAlertType;
  }

  public void setCountAlertType(int countAlertType) {
    this.countAlertType = countAlertType;
  }

  public JMobileActionHandler() {
    jpushService = new JPushServiceImpl();
  }

  @Override
  public boolean processAction() {
    // Anonymous requests return false without setting jsonResponse, so the client still receives
    // "{}".
    if (!isLogged()) {
      return false;
    }
    ObjectMapper mapper  = new ObjectMapper();
    Map<String, String> jmobileSetting = new HashMap<>();
    jmobileSetting.put("deviceIdSMessage", validateDeviceID());
    // Must come after the validateDeviceID call on the line above, which sets the flag read here;
    // the alert type pair below follows the same order.
    jmobileSetting.put("DeviceRegistred", String.valueOf(isRegistredDevice()));
    jmobileSetting.put("JmobileAlertTypeMessage", validateAlertType());
    jmobileSetting.put("alertTypeActivated", String.valueOf(isAlertTypeActivated()));
    // The version string is passed as a parameter of the localized property so it can be inserted
    // into the property's text.
    jmobileSetting.put("jmobileVersion", JcmsUtil.glp(channel.getLanguage(), "jcmsplugin.smartphone.jmobile.version.numero", getJmobileVersion()));
    jmobileSetting.put("notificationPermission", JcmsUtil.glp(channel.getLanguage(), "jcmsplugin.smartphone.jmobile.notification.permission"));

    try {
      setJsonResponse(mapper.writeValueAsString(jmobileSetting));
      return true;
    } catch (JsonProcessingException e) {
      e.printStackTrace();
    }
    return false;
  }

  public String validateDeviceID() {
    SmartPhoneManager manager = SmartPhoneManager.getInstance();
    // The device counts as registered only when the manager finds a match for the logged member
    // together with this device ID, OS and model.
    boolean registred = manager.existDeviceId(getLoggedMember(), getDeviceID(), getDeviceOS(), getDeviceModel());
    if (registred) {
      setRegistredDevice(true);
      return JcmsUtil.glp(channel.getLanguage(), "jcmsplugin.smartphone.jmobile.notification.appareil.registred");
    }
      setRegistredDevice(false);
    return JcmsUtil.glp(channel.getLanguage(), "jcmsplugin.smartphone.jmobile.notification.appareil.not-registred");
  }

  public String validateAlertType() {
    // Any count above zero marks alert types as active; zero gives the inactive message and a
    // false flag.
    if(jpushService.getCountJMobileChannelAlertType(getLoggedMember()) > 0) {
      setAlertTypeActivated(true);
      return JcmsUtil.glp(channel.getLanguage(), "jcmsplugin.smartphone.jmobile.notification.type-alerte.active");
    }
    setAlertTypeActivated(false);
    return JcmsUtil.glp(channel.getLanguage(), "jcmsplugin.smartphone.jmobile.notification.type-alerte.inactive");
  }

  public String getJsonResponse() {
    if(Util.isEmpty(jsonResponse)){
      return "{}";
    }
    return jsonResponse;
  }

  public void setJsonResponse(String jsonResponse) {
    this.jsonResponse = jsonResponse;
  }

  public boolean isRegistredDevice() {
    return RegistredDevice;
  }

  public void setRegistredDevice(boolean registredDevice) {
    this.RegistredDevice = registredDevice;
  }
  public boolean isAlertTypeActivated() {
    return AlertTypeActivated;
  }

  public void setAlertTypeActivated(boolean alertTypeActivated) {
    AlertTypeActivated = alertTypeActivated;
  }

  public String getJmobileVersion() {
    return jmobileVersion;
  }

  public void setJmobileVersion(String jmobileVersion) {
    this.jmobileVersion = jmobileVersion;
  }
}
