/*
 * Property key strings for the push service class, the member token and the APNs and
 * production-mode settings.
 */
package com.daldator.jcmsplugin.smartphone.pushNotification;

public final class JPushConstants {

  /**
   * The private constructor stops the class from being instantiated.
   */
  private JPushConstants() {
  }

  //JPush Class
  public static final String JPUSH_SERVICE_CLASS = "jcmplugin.jpush.service.class";
  public static final String JCMSPLUGIN_JPUSH_TOKEN = "extradb.Member.jcmsplugin.jpush.token";

  //JPush configuration
  public static final String JPUSH_APNS_CERTIFICATE = "jcmplugin.jpush.apns.certificate";
  public static final String JPUSH_APNS_KEY_ID = "jcmplugin.jpush.apns.key-id";
  public static final String JPUSH_APNS_TEAM_ID = "jcmplugin.jpush.apns.team-id";
  public static final String JPUSH_PRODUCTION_MODE = "jcmplugin.jpush.production-mode";

}
