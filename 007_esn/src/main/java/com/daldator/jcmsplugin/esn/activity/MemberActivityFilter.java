package com.daldator.jcmsplugin.esn.activity;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;

/**
 * Enumeration used to filter member's activities.
 * <p>
 * Each enumeration value groups one or more types of member activities, identified by their property keys.
 * </p>
 *
 * <p>
 * Each value have the following public fields/properties:
 * <ul>
 *   <li>a <code>name</code> used to generate other properties,</li>
 *   <li>a <code>langProp</code> used as i18n for display,</li>
 *   <li>an <code>iconProp</code> to get the icon,</li>
 *   <li>a few <code>String</code> properties identifying the matching activity types.</li>
 * </ul>
 * </p>
 * <p>
 * <code>equalsIgnoreCase</code> and <code>getFromString</code> look a filter up by its name, ignoring case.
 * </p>
 *
 */
public enum MemberActivityFilter {

  /**
   * Activities on micro bloggings.
   */
  MICROBLOGGING("microBlogging",
      "jcmsplugin.esn.activity.create.MicroBlogging",
      "jcmsplugin.esn.activity.update.MicroBlogging"),

  /**
   * Activities on member profiles.
   */
  PROFILE("profile",
      "jcmsplugin.esn.activity.profile.job",
      "jcmsplugin.esn.activity.profile.education",
      "jcmsplugin.esn.activity.profile.link",
      "jcmsplugin.esn.activity.profile.categories",
      "jcmsplugin.esn.activity.profile.categories.add",
      "jcmsplugin.esn.activity.profile.info",
      "jcmsplugin.esn.activity.profile"),

  /**
   * Activities on contacts.
   */
  CONTACT("contact",
      "jcmsplugin.esn.activity.contact.profile",
      "jcmsplugin.esn.activity.contact.note"),

  /**
   * Activities about member connexions.
   */
  CONNECT("connect",
      "jcmsplugin.esn.activity.connect",
      "jcmsplugin.esn.activity.connect-account"),

  /**
   * Activities about workspaces.
   */
  WS("ws",
      "jcmsplugin.esn.activity.ws"),

  /**
   * Activities with data creations.
   */
  CREATE("create",
      "jcmsplugin.esn.activity.create",
      "jcmsplugin.esn.activity.create.FileDocument",
      "jcmsplugin.esn.activity.create.Publication",
      "jcmsplugin.esn.activity.create.DBComment",
      "jcmsplugin.esn.activity.create.DBForumTopic",
      "jcmsplugin.esn.activity.create.DBPollVote",
      "jcmsplugin.esn.activity.create.Review",
      "jcmsplugin.esn.activity.create.CalendarEvent",
      "jcmsplugin.esn.activity.create.WebPage",
      "jcmsplugin.esn.activity.unzip"),

  /**
   * Activities with data updates.
   */
  UPDATE("update",
      "jcmsplugin.esn.activity.update",
      "jcmsplugin.esn.activity.update.CalendarEvent",
      "jcmsplugin.esn.activity.update-share-ws"),

  /**
   * Activities with data deletion.
   */
  DELETE("delete",
      "jcmsplugin.esn.activity.delete"
  ),

  /**
   * Activities with data publication status update.
   */
  UPDATE_PSTATUS("update-pstatus",
      "jcmsplugin.esn.activity.update-pstatus"),

  /**
   * Activities with data creations (files) or uploads (files).
   */
  UPLOAD("upload",
      "jcmsplugin.esn.activity.create.FileDocument",
      "jcmsplugin.esn.activity.unzip"),

  /**
   * Activities with data locks and unlocks.
   */
  LOCK("lock",
      "jcmsplugin.esn.activity.lock",
      "jcmsplugin.esn.activity.unlock")
  ;

  /** The activity filter name. */
  private String name;
  /**
   * Activity property keys matched by getFromProp. A key may belong to several filters:
   * create.FileDocument and unzip are listed in both CREATE and UPLOAD.
   */
  private String[] props;

  /** The <code>String</code> used to generate icon property. */
  private static final String FILTER_ICON_PROP_PREFIX = "jcmsplugin-esn-activity-filter-";
  /** The <code>String</code> used to generate lang property. */
  private static final String FILTER_LANG_PROP_PREFIX = "jcmsplugin.esn.activity.filter.";

  /** Activity filter constructor. */
  private MemberActivityFilter(String name, String... props) {
    this.name = name;
    this.props = props;
  }

  /** Get activity filter name. */
  public String getName() {
    return name;
  }

  /** Get activity filter lang property. */
  public String getLangProp() {
    // For example, UPDATE_PSTATUS gives "jcmsplugin.esn.activity.filter.update-pstatus".
    return FILTER_LANG_PROP_PREFIX + name;
  }

  /** Get activity filter lang display with custom default. */
  public String getLabel(String def) {
    // def is passed to glp as the default text alongside the generated lang key.
    return JcmsUtil.glp(def, getLangProp(), new Object[0]);
  }

  /** Get activity filter icon property. */
  public String getIconProp() {
    // Icon keys use hyphens rather than dots; for example, LOCK gives
    // "jcmsplugin-esn-activity-filter-lock".
    return FILTER_ICON_PROP_PREFIX + name;
  }

  /** Get activity filter icon code. */
  public String getIcon() {
    return Channel.getChannel().getProperty(getIconProp());
  }

  /** Get activity filter HTML icon. */
  public String getHtmlIcon() {
    return JcmsUtil.getHtmlIcon(getIconProp());
  }

  /** Equality check of the name, ignoring case. */
  public boolean equalsIgnoreCase(String s) {
    // String.equalsIgnoreCase returns false for null, so getFromString(null) returns null.
    return name.equalsIgnoreCase(s);
  }

  // Parse utils

  /** Parse from filter name, return null if no match found. */
  public static MemberActivityFilter getFromString(String name) {
    // Names are distinct, so at most one constant can match and scan order does not matter here.
    for (MemberActivityFilter f : MemberActivityFilter.values()) {
      if (f.equalsIgnoreCase(name)) {
        return f;
      }
    }

    return null;
  }

  /** Parse from activity property, return null if no match found. */
  public static MemberActivityFilter getFromProp(String prop) {
    // Returns the first filter in declaration order. Because CREATE is declared before UPLOAD,
    // "jcmsplugin.esn.activity.create.FileDocument" always maps to CREATE, so reordering the
    // constants changes results. prop must not be null, since prop.equals is called on it.
    for (MemberActivityFilter f : MemberActivityFilter.values()) {
      for (String p : f.getProps()) {
        if (prop.equals(p)) {
          return f;
        }
      }
    }

    return null;
  }

  // GETTERS and SETTERS

  public String[] getProps() {
    // Returns the enum's own array, so a caller writing into it changes lookups for every later
    // caller.
    return props;
  }

}
