package com.daldator.jcmsplugin.smartphone;

/**
 * The JSON answer of a smartphone action (SmartPhoneActionHandler): a status, OK unless set otherwise, and a
 * message. Serialised with Jackson.
 */
public class SmartPhoneActionResult {

  public enum SmartPhoneActionStatus {
    OK, ERROR
  }

  private SmartPhoneActionStatus actionStatus = SmartPhoneActionStatus.OK;
  private String message;

  public SmartPhoneActionStatus getActionStatus() {
    return actionStatus;
  }

  public void setActionStatus(SmartPhoneActionStatus actionStatus) {
    this.actionStatus = actionStatus;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
