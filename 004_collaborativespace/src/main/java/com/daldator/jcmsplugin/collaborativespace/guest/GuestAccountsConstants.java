package com.daldator.jcmsplugin.collaborativespace.guest;

/**
 * Constants used in Guest Accounts Plugin.
 */
public interface GuestAccountsConstants {
  /** The Collaborative space code */
  static final String COLLABORATIVE_SPACE_PLUGIN = "CollaborativeSpacePlugin";
  
  /** Workflow names **/
  static final String REQUEST_WF_NAME = "wfguestaccountrequest";
  
  /**
   * Alert names. Each notifying alert has a separate silent variant under its own key.
   */
  static final String GUEST_ACCOUNT_CREATION_ALERT = "guest-creation";
  static final String CONTACT_TO_GUEST_ACCOUNT_ALERT = "contact-to-guest";
  static final String GUEST_ACCOUNT_CREATION_SILENT_ALERT = "silent-guest-creation";
  static final String CONTACT_TO_GUEST_ACCOUNT_SILENT_ALERT = "silent-contact-to-guest";
  
  /**
   * Most property keys below are built on this prefix. Changing it renames all of them, so
   * existing property values would no longer be found.
   */
  static final String PROPERTY_PREFIX = "jcmsplugin.collaborativespace.guestaccounts";
  
  /*
   * Names of Collaborative Social network's classes or methods. This constants are used through reflection in minimal access.
   * Thus, the code won't depend of a esn plugin jar.
   */
  /** ESN PLUGIN ! memberInfo in esn, in case of guestDetail data are stored in the memberInfo */
  static final String ESN_MEMBER_INFO_CLASS = "com.daldator.jcmsplugin.esn.MemberInfo";
  /** ESN PLUGIN ! The getter to match the author in the memberInfo object */
  static final String ESN_MEMBER_INFO_AUTHOR_GETTER_METHOD = "getAuthor";
  
  /** Guest Accounts group. It is a virtual id if you define one in your portal properties */
  static final String GUEST_ACCOUNTS_GROUP_ID_PROP = "$id." + PROPERTY_PREFIX + ".group";
  
  /**
   * Guest acl pattern. One acl per guest workspace.
   * <ul>
   * <li>The Guest has manager rights on his workspaces and request workspace,</li>
   * <li>The homepage workspace is only readable.</li>
   * </ul>
   * @see Workspace
   */
  static final String GUEST_MANAGER_ACL_ID = "$id.Guest.managerAcl";
  /** Guest Accounts manager group. 
   * This virtual group should inherit only from virtual $id.jcmsplugin.collaborativespace.guestaccounts.group
   */
  static final String GUEST_ACCOUNTS_MANAGER_GROUP_ID_PROP = "$id." + PROPERTY_PREFIX + ".manager-group";

  /**
   * Workspace where new Guest Request can be created.
   * The workspace administrator will receive a newly added request in the workspace. 
   * @see Workspace
   */
  static final String GUEST_ACCOUNTS_REQUEST_WORKSPACE_ID_PROP = "$id.GuestRequest.workspace";
  /**
   * Homepage workspace. 
   * It will be the guest homepage.
   * @see Workspace
   */
  static final String GUEST_ACCOUNTS_HOMEPAGE_WORKSPACE_ID_PROP = "$id.jcmsplugin.collaborativespace.guestaccounts.homepage-ws";
  /** Guest can access to homepage workspace. (Below is the property key name) */
  static final String GUEST_ACCOUNTS_HOMEPAGE_GUEST_VISIBLE_BY_GUEST
          = PROPERTY_PREFIX + ".homepage-ws.guest-visible-by-guest";
  
  /**
   * Prefix of the properties telling which publication types are ignored.
   */
  static final String GUEST_ACCOUNTS_IGNORE_PUBLICATION_TYPE_PREFIX_PROP
          = "jcmsplugin.collaborativespace.guestaccounts-rpf.ignore-publication-type.";
  
  /**
   * Enable or not the feature.
   */
  static final String GUEST_ACCOUNTS_ENABLED_PROP = PROPERTY_PREFIX + ".enabled";
  
  /**
   * Property key, built from the shared prefix, that turns creation notification on or off.
   */
  static final String NOTIFY_ON_CREATE_PROP = PROPERTY_PREFIX + ".create.notification-enabled";

  /**
   * Statuses
   */
  static final String PSTATUS_SUBMITTED_PROP = PROPERTY_PREFIX + ".submited.wf-state";
  /**
   * Fallback value paired with the submitted-state property key above.
   */
  static final int PSTATUS_DEFAULT_SUBMITTED_PROP = -200;
  static final String PSTATUS_ACCEPTED_PROP = PROPERTY_PREFIX + ".accepted.wf-state";
  /**
   * Fallback value paired with the accepted-state property key above.
   */
  static final int PSTATUS_DEFAULT_ACCEPTED_PROP = 60;


  /**
   * Some extra infos.
   */
  static final String NEW_CREATION_GUEST_FLAG = "guest-account.new";
  /**
   * Extra-info keys. NEW_TRANSFORM_REQUEST_FLAG is set to TRUE on the logged member when a
   * conversion request is created.
   */
  static final String NEW_TRANSFORMED_GUEST_FLAG = "guest-account.transformed";
  static final String NEW_TRANSFORM_REQUEST_FLAG = "guest-account-contact-transform-request.new";
  static final String CREATED_GUEST_ID_FLAG = "guest-account-created.id";
  static final String CONVERTED_CONTACT_ID_FLAG = "guest-account-contact-transform.id";

  /**
   * Property key for Guest request login builder class
   */
  static final String GUEST_LOGIN_BUILDER_CLAZZ = PROPERTY_PREFIX + ".login-builder.clazz";
  /** ws-open-to-guest prop prefix */
  static final String GUEST_ACCESSIBLE_WORKSPACES_PREFIX = "jcmsplugin.collaborative-space.ws-open-to-guest.";
  
  // Controller statuses
  static final String STATUS_GUEST_NO_NAME = PROPERTY_PREFIX + ".request-controller.error.no-name";
  /**
   * Property keys used as ControllerStatus messages by the request and member controllers.
   */
  static final String STATUS_GUEST_NO_ORGANIZATION = PROPERTY_PREFIX + ".request-controller.error.no-organization";
  static final String STATUS_GUEST_REQUEST_NO_CS_GROUP = PROPERTY_PREFIX + ".request-controller.error.no-group";
  static final String STATUS_GUEST_INVALID_EMAIL = PROPERTY_PREFIX + ".member-controller.error.no-valid-email";
  static final String STATUS_GUEST_GROUP_REMOVAL = PROPERTY_PREFIX + ".member-controller.warning.guest-group-removal";
  static final String STATUS_GUEST_CONTACT_CREATE_FORBIDDEN = PROPERTY_PREFIX + ".member-controller.error.contact-creation-forbidden";
  static final String STATUS_GUEST_IN_WORKSPACES = PROPERTY_PREFIX + ".member-controller.error.account-already-in-workspaces";
  
  /**
   * Key for the transformation-request controller, under the same prefix as the other statuses.
   */
  static final String STATUS_CONTACT_TO_GUEST_REQUEST_NOT_A_CONTACT = PROPERTY_PREFIX + ".transformation-request-controller.error.not-a-contact";
  
}
