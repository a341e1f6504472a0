/*
 * Identifiers, property keys, alert names and status strings shared by the iOS download-code
 * classes.
 */
package com.daldator.jcmsplugin.smartphone.ios;

public interface IOSDownloadCodeConstants {

  /**
   * Virtual ids: the channel listener looks data up by these keys and, after creating an item,
   * stores its real id under the same key.
   */
  public static final String VID_GRP_MANAGER = "$id.jcmsplugin.smartphone.ios.downloadcode.manager-group";
  public static final String VID_ACL_CAN_MANAGE = "$id.jcmsplugin.smartphone.acl.can-manage-ios-downloadcode";
  public static final String ACL_CAN_MANAGE = "admin/operation/can-manage-ios-downloadcode";

  public static final String THRESHOLD_PROP = "jcmsplugin.smartphone.ios.download-code.threshold";

  // Alert
  public static final String ALERT_DOMAIN = "jcmsplugin-smartphone";
  public static final String SHORTAGE_ALERT_NAME = "ios-downloadcode-shortage";

  public static final String STATUS_OK = "OK";
  public static final String STATUS_OODC = "OutOfDownloadCode";
  public static final String STATUS_ERROR = "Error";
}
