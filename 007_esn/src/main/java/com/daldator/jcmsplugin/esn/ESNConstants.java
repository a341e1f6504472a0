/*
 * Shared constants for the plugin: request field names, virtual ids for the contact group, the
 * profile portal and the portlets, property keys for the member profile resources, and two arrays
 * that drive portlet setup. ESNChannelListener implements this interface and walks
 * PORTLET_ALL_VIDS once the store is loaded, creating any missing portlet and giving the box skin
 * to those also found in PORTLET_BOX_VIDS.
 */
package com.daldator.jcmsplugin.esn;

public interface ESNConstants {

  public static final String REVISION                                       = "$Revision$";

  public static final String MEMBER_ID_FIELD                                = "memberId";
  public static final String REQUEST_STATUS_FIELD                           = "requestStatus";

  public static final String CONTACT_GRP_VID                                = "$id.jcmsplugin.esn.contact.group";

  public static final String STATUS_MAIL_PREFIX                             = "status";

  public static final String ALERT_DOMAIN                                   = "jcmsplugin-esn";

  public static final String PROFILE_PORTAL_VID                             = "$id.jcmsplugin.esn.profile.portal";

  /**
   * Each portlet vid below is listed in PORTLET_ALL_VIDS. On the main leader, ESNChannelListener
   * creates a PortletJsp for any vid with no stored data yet, titles it from the vid's English and
   * French labels, reads its JSP path from the property "jcmsplugin.esn.jsp." plus the vid (for
   * example "jcmsplugin.esn.jsp.$id.jcmsplugin.esn.portlet.header"), and saves the new portlet id
   * into the channel properties under the vid.
   */
  public static final String PORTLET_HEADER_VID                             = "$id.jcmsplugin.esn.portlet.header";
  public static final String PORTLET_ACTIONS_VID                            = "$id.jcmsplugin.esn.portlet.actions";
  /**
   * Connection requests, suggestions, common connections, connections and links are also in
   * PORTLET_BOX_VIDS, so their portlets are created with the box.esnSkin skin.
   */
  public static final String PORTLET_CONNECTION_REQUESTS_VID                = "$id.jcmsplugin.esn.portlet.connection-requests";
  public static final String PORTLET_SUGGESTIONS_VID                        = "$id.jcmsplugin.esn.portlet.suggestions";
  public static final String PORTLET_COMMON_CONNECTIONS_VID                 = "$id.jcmsplugin.esn.portlet.common-connections";
  public static final String PORTLET_CONNECTIONS_VID                        = "$id.jcmsplugin.esn.portlet.connections";
  public static final String PORTLET_LINKS_VID                              = "$id.jcmsplugin.esn.portlet.links";
  public static final String PORTLET_ACTIVITIES_VID                         = "$id.jcmsplugin.esn.portlet.activities";
  public static final String PORTLET_NETWORK_ACTIVITIES_VID                 = "$id.jcmsplugin.esn.portlet.network-activities";
  public static final String PORTLET_PUBLICATIONS_VID                       = "$id.jcmsplugin.esn.portlet.publications";
  public static final String PORTLET_PRESENTATION_VID                       = "$id.jcmsplugin.esn.portlet.presentation";
  public static final String PORTLET_WORKSPACES_VID                         = "$id.jcmsplugin.esn.portlet.workspaces";
  public static final String PORTLET_EXPERTISE_VID                          = "$id.jcmsplugin.esn.portlet.expertise";
  public static final String PORTLET_CONTACT_NOTES_VID                      = "$id.jcmsplugin.esn.portlet.contact-notes";
  public static final String PORTLET_CONTACT_CALENDAR_VID                   = "$id.jcmsplugin.esn.portlet.contact-calendar";
  public static final String PORTLET_CONTACT_REFERRERS_VID                  = "$id.jcmsplugin.esn.portlet.contact-referrers";
  public static final String PORTLET_CONTACTS_VID                           = "$id.jcmsplugin.esn.portlet.contacts";
  public static final String PORTLET_JOBS_VID                               = "$id.jcmsplugin.esn.portlet.jobs";
  /**
   * A vid added here also needs an entry in PORTLET_ALL_VIDS, or no portlet is generated for it; a
   * portlet that already exists under a vid is left as it is.
   */
  public static final String PORTLET_EDUCATIONS_VID                         = "$id.jcmsplugin.esn.portlet.educations";

  public static final String MEMBER_PROFILE_PROP                            = "jcms.resource.member-profile";
  public static final String MEMBER_PROFILE_EDITOR_PROP                     = "jcms.resource.member-profile-editor";

  // @formatter:off
  public final static String[] PORTLET_ALL_VIDS = new String[] {
    PORTLET_HEADER_VID,
    PORTLET_ACTIONS_VID,
    PORTLET_CONNECTION_REQUESTS_VID,
    PORTLET_SUGGESTIONS_VID,
    PORTLET_COMMON_CONNECTIONS_VID,
    PORTLET_CONNECTIONS_VID,
    PORTLET_LINKS_VID,
    PORTLET_ACTIVITIES_VID,
    PORTLET_NETWORK_ACTIVITIES_VID,
    PORTLET_PUBLICATIONS_VID,
    PORTLET_PRESENTATION_VID,
    PORTLET_WORKSPACES_VID,
    PORTLET_EXPERTISE_VID,
    PORTLET_CONTACT_NOTES_VID,
    PORTLET_CONTACT_CALENDAR_VID,
    PORTLET_CONTACT_REFERRERS_VID,
    PORTLET_CONTACTS_VID,
    PORTLET_JOBS_VID,
    PORTLET_EDUCATIONS_VID,
  };
  // @formatter:on

  // @formatter:off
  public final static String[] PORTLET_BOX_VIDS = new String[] {
    PORTLET_CONNECTION_REQUESTS_VID,
    PORTLET_SUGGESTIONS_VID,
    PORTLET_COMMON_CONNECTIONS_VID,
    PORTLET_CONNECTIONS_VID,
    PORTLET_LINKS_VID,
  };
  // @formatter:on

}
