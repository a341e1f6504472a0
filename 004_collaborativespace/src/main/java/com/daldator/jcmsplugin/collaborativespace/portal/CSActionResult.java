/*
 * Holds the message, status and data of a space action's answer in plain fields that start as
 * null.
 */
package com.daldator.jcmsplugin.collaborativespace.portal;

import java.util.Map;

/**
 * The JSON answer of a space action (CSActionHandler): a message, a status and data.
 */
public class CSActionResult {

  /**
   * OK for success, ERROR for failure and FORBIDDEN for a refusal on rights.
   */
  public enum CSActionStatus {
    OK, ERROR, FORBIDDEN
  }

  private String message;
  private CSActionStatus actionStatus;
  private Map<String, Object> data;

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public CSActionStatus getActionStatus() {
    return actionStatus;
  }

  public void setActionStatus(CSActionStatus actionStatus) {
    this.actionStatus = actionStatus;
  }

  public Map<String, Object> getData() {
    return data;
  }

  public void setData(Map<String, Object> data) {
    this.data = data;
  }
}
