package com.daldator.jcmsplugin.smartphone.portal;

/**
 * The JSON answer of a portal editor action: a status, a message and the data the action returns (a portal
 * mapping). Serialised with Jackson.
 */
public class SmartPhonePortalActionResult {

  public enum SmartPhonePortalActionStatus {
    OK, ERROR
  }

  private SmartPhonePortalActionStatus actionStatus;
  private String message;
  private Object data;

  public SmartPhonePortalActionResult() {
  }

  public SmartPhonePortalActionResult(SmartPhonePortalActionStatus actionStatus) {
    this.actionStatus = actionStatus;
  }

  public SmartPhonePortalActionStatus getActionStatus() {
    return actionStatus;
  }

  public void setActionStatus(SmartPhonePortalActionStatus actionStatus) {
    this.actionStatus = actionStatus;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public Object getData() {
    return data;
  }

  public void setData(Object data) {
    this.data = data;
  }
}
