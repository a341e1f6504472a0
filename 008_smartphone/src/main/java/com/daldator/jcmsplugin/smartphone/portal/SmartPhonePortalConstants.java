package com.daldator.jcmsplugin.smartphone.portal;

/**
 * <p>This class aim to store all constants about Portal Management in SmartPhonePlugin.
 */
public final class SmartPhonePortalConstants {

  private SmartPhonePortalConstants() {
  }

  /**
   * Identifiers of the default wysiwyg portlet and the default portal.
   */
  public static final String DEFAULT_WYSIWYG_PORTLET_VID = "$id.jcmsplugin.smartphone.portal.default-wysiwyg-portlet";
  public static final String DEFAULT_PORTAL_VID = "$id.jcmsplugin.smartphone.portal.default-portal";

  /**
   * Name of the field under which a structure records its portal id.
   */
  public static final String STRUCTURE_PORTALID_DBFIELD = "smartPhonePortalId";

  // Shortcut for the portal app
  public static final String PORTAL_APP_VID = "$id.shortcut.jcmsplugin.smartphone-portals";

}
