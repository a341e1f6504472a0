package com.daldator.jcmsplugin.smartphone;

/**
 * Holder of constants; the private constructor prevents instantiation.
 */
public final class SmartPhoneConstants {

  private SmartPhoneConstants() {
  }
  
  /**
   * Context values used for the smartphone context parameter and attribute. toString gives the
   * value, for example MOBILE_APP gives "mobileApp".
   */
  public enum SmartPhoneContext {
    MOBILE_APP("mobileApp"), BROWSER("browser");

    private String value;

    /**
     * @param value the context value
     */
    private SmartPhoneContext(String value) {
      this.value = value;
    }

    /**
     * @return the value
     */
    @Override
    public String toString() {
      // Returns the context value rather than the constant name, so string comparisons must use
      // this form.
      return value;
    }
  };

  
  /**
   * The analytics zone
   */
  public static final String ANALYTICS_ZONE = "SmartPhone";
  
  /**
   * The analytics search zone
   */
  public static final String ANALYTICS_SEARCH_ZONE = "smartphoneSearch";
  
  /**
   * The request attribute key telling whether the wysiwyg renderer policy filter is enabled or not.
   */
  public static final String WYSIWYG_POLICYFILTER_REQUEST_ATTR = "jcms.plugin.smartphone.wysiwyg-renderer-policyfilter.enabled";

  /** The property detection in the plugin.xml */
  public static final String FIELD_PROP        = "smartphone.field";
  
  /** Relative path to the forbidden jsp page */
	public static final String FORBIDDEN_JSP_PATH = "plugins/SmartPhonePlugin/jsp/core/forbidden.jsp";
  
  /** The request attribute for the smartphone context */
  public static final String SMARTPHONE_CONTEXT_ATTR = "jcmsplugin.smartphone.context";
  
  /** The request parameter for the smartphone context */
  public static final String SMARTPHONE_CONTEXT_PARAM = "context";
  
  /** The user-agent of the mobile application */
  public static final String MOBILE_APP_USER_AGENT = "Mozilla/5.0 (iPhone; Android; Mobile) AppleWebKit/537.36 InAppBrowser JMobile";
  
  /** The property name of the push service class */
  public static final String JMOBILE_SERVICE_CLASS = "jcmplugin.smartphone.jpush.service.class";

  /** The field name for the JCMSPLUGIN_JMOBILE_TOKEN */
  public static final String JCMSPLUGIN_JMOBILE_TOKEN = "extradb.Member.jcmsplugin.smartphone.token";

  /** The resource name for the JMOBILE_FCM_PROJECT_ID entry */
  public static final String JMOBILE_FCM_PROJECT_ID = "jcmplugin.smartphone.jpush.fcm.project-id";

  /** The FCM base url */
  public static final String JMOBILE_FCM_BASE_URL = "https://fcm.googleapis.com";
}
