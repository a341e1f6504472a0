/*
 * Collects the posted fields of a CSRequest form and copies them onto the request in setFields.
 * Each setter keeps either the whole posted array or only its first value. Each getAvailable
 * method returns the posted value when one was set and otherwise reads the edited request, so a
 * partial post keeps the stored values. Multilingual fields arrive as one value per language and
 * are mapped to language codes by toML in channel order. setFields pulls every field through these
 * getters, so the setters must run before it.
 */
package generated;

import com.daldator.jcms.Category;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The edit form of the CSRequest type: each field is posted as an array (one value a language for
 * the multilingual fields, the main language first) and read back with getAvailable…().
 */
public class EditCSRequestHandler extends EditPublicationHandler {

  /**
   * Posted names, one per language: index 0 holds the main language and index i holds the
   * channel's other language at position i-1.
   */
  protected String[] nameArray;
  protected String[] descriptionArray;
  protected String language;
  protected String accessPolicy;
  protected String signupPolicy;
  protected String notificationPolicy;
  protected String model;
  protected String parent;
  protected String[] syncMode;
  protected String[] admins;
  protected String[] members;
  protected String[] groups;
  protected boolean ignoreWorkspaceCompliance;
  protected boolean noRedirect;

  @Override
  public Class getDataClass() {
    return CSRequest.class;
  }

  /**
   * Null when there is no edited publication or it is not a CSRequest, as on creation; every
   * getAvailable method then gives null for fields that were not posted.
   */
  protected CSRequest getRequestPub() {
    return publication instanceof CSRequest ? (CSRequest) publication : null;
  }

  // ---- Setters (posted fields)

  public void setName(String[] v) {
    nameArray = v;
  }

  public void setDescription(String[] v) {
    descriptionArray = v;
  }

  public void setLanguage(String[] v) {
    // Util.getFirst keeps only the first posted value; the other single-value setters below work
    // the same way.
    language = (String) Util.getFirst(v);
  }

  public void setAccessPolicy(String[] v) {
    accessPolicy = (String) Util.getFirst(v);
  }

  public void setSignupPolicy(String[] v) {
    signupPolicy = (String) Util.getFirst(v);
  }

  public void setNotificationPolicy(String[] v) {
    notificationPolicy = (String) Util.getFirst(v);
  }

  public void setModel(String[] v) {
    model = (String) Util.getFirst(v);
  }

  public void setParent(String[] v) {
    parent = (String) Util.getFirst(v);
  }

  public void setSyncMode(String[] v) {
    syncMode = v;
  }

  public void setAdmins(String[] v) {
    admins = v;
  }

  public void setMembers(String[] v) {
    members = v;
  }

  public void setGroups(String[] v) {
    groups = v;
  }

  public void setIgnoreWorkspaceCompliance(boolean v) {
    ignoreWorkspaceCompliance = v;
  }

  public void setNoRedirect(boolean v) {
    noRedirect = v;
  }

  // ---- Values: the posted one, else the edited request's

  /** The posted values by language (the main language first, then the channel's other languages). */
  protected HashMap<String, String> toML(String[] values) {
    HashMap<String, String> map = new HashMap<String, String>();
    List<String> langs = channel.getOtherLanguageList();
    langs.add(0, channel.getLanguage());
    // Stops at the shorter of the values and the languages, so extra values are dropped and
    // missing ones leave their languages out; empty values are skipped. Example: main language en,
    // others [fr, de], values [Hi, "", Hallo] gives {en=Hi, de=Hallo}.
    for (int i = 0; values != null && i < values.length && i < langs.size(); i++) {
      if (Util.notEmpty(values[i])) {
        map.put(langs.get(i), values[i]);
      }
    }
    return map;
  }

  public String getAvailableName() {
    // Index 0 is the main-language name; the edited request's name is used only when no name was
    // posted at all.
    return nameArray != null ? nameArray[0] : getRequestPub() == null ? null : getRequestPub().getName();
  }

  public String getAvailableName(String lang) {
    // Uses the language's value when it is not empty, else the main name; for example, a post with
    // no fr entry gives the en name for fr.
    String v = getAllAvailableNameML().get(lang);
    return Util.notEmpty(v) ? v : getAvailableName();
  }

  public HashMap<String, String> getAvailableNameML() {
    return nameArray != null ? toML(nameArray) : getRequestPub() == null ? null : getRequestPub().getNameML();
  }

  /**
   * Never returns null, unlike getAvailableNameML, so callers can look up a language directly.
   */
  public HashMap<String, String> getAllAvailableNameML() {
    HashMap<String, String> map = getAvailableNameML();
    return map == null ? new HashMap<String, String>() : map;
  }

  public String getAvailableDescription() {
    return descriptionArray != null ? descriptionArray[0] : getRequestPub() == null ? null : getRequestPub().getDescription();
  }

  public String getAvailableDescription(String lang) {
    String v = getAllAvailableDescriptionML().get(lang);
    return Util.notEmpty(v) ? v : getAvailableDescription();
  }

  public HashMap<String, String> getAllAvailableDescriptionML() {
    // Unlike the name, the description has no nullable variant: a missing map becomes an empty
    // one, and setFields stores that as the description map.
    HashMap<String, String> map = descriptionArray != null ? toML(descriptionArray) : getRequestPub() == null ? null : getRequestPub().getDescriptionML();
    return map == null ? new HashMap<String, String>() : map;
  }

  public String getAvailableLanguage() {
    return language != null ? language : getRequestPub() == null ? null : getRequestPub().getLanguage();
  }

  public String getAvailableAccessPolicy() {
    return accessPolicy != null ? accessPolicy : getRequestPub() == null ? null : getRequestPub().getAccessPolicy();
  }

  public String getAvailableSignupPolicy() {
    return signupPolicy != null ? signupPolicy : getRequestPub() == null ? null : getRequestPub().getSignupPolicy();
  }

  public String getAvailableNotificationPolicy() {
    return notificationPolicy != null ? notificationPolicy : getRequestPub() == null ? null : getRequestPub().getNotificationPolicy();
  }

  public String getAvailableModel() {
    return model != null ? model : getRequestPub() == null ? null : getRequestPub().getModel();
  }

  public String getAvailableParent() {
    return parent != null ? parent : getRequestPub() == null ? null : getRequestPub().getParent();
  }

  public String[] getAvailableSyncMode() {
    return syncMode != null ? syncMode : getRequestPub() == null ? null : getRequestPub().getSyncMode();
  }

  public Member[] getAvailableAdmins() {
    // Posted ids are turned into Member objects through JcmsUtil; the stored members are used only
    // when no admins were posted.
    return admins != null ? JcmsUtil.stringArrayToDataArray(Member.class, admins) : getRequestPub() == null ? null : getRequestPub().getAdmins();
  }

  public Member[] getAvailableMembers() {
    return members != null ? JcmsUtil.stringArrayToDataArray(Member.class, members) : getRequestPub() == null ? null : getRequestPub().getMembers();
  }

  public Group[] getAvailableGroups() {
    return groups != null ? JcmsUtil.stringArrayToDataArray(Group.class, groups) : getRequestPub() == null ? null : getRequestPub().getGroups();
  }

  // ---- Enumerated fields: values in the property types.CSRequest.fields.<field>.enumerate (space separated),
  // labels from the keys types.CSRequest.fields.<field>.enumerate.<value>

  public Object getEnumValues(String field) {
    // The property is read as a string array; an undefined property yields an empty array, so
    // getEnumLabels then returns no labels.
    return channel.getStringArrayProperty("types.CSRequest.fields." + field + ".enumerate", new String[0]);
  }

  public Object getEnumLabels(String field, String lang) {
    String[] values = (String[]) getEnumValues(field);
    String[] labels = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      // The label key is the field's enumerate key plus the value: for example, field accessPolicy
      // and value public give types.CSRequest.fields.accessPolicy.enumerate.public.
      labels[i] = JcmsUtil.glp(lang, "types.CSRequest.fields." + field + ".enumerate." + values[i]);
    }
    return labels;
  }

  // ---- Form helpers

  public String getHiddenField(String name, Member[] values) {
    return getHiddenField(name, JcmsUtil.dataArrayToStringArray(values));
  }

  public String getHiddenField(String name, Group[] values) {
    return getHiddenField(name, JcmsUtil.dataArrayToStringArray(values));
  }

  /** One hidden input a language, the main language first. */
  public String getHiddenFieldML(String name, Map<String, String> map) {
    // The first input carries the main-language value (null when the map is null), then comes one
    // input per other language in channel order, empty when absent. This matches the index order
    // that toML expects on the next post.
    StringBuilder sb = new StringBuilder(getHiddenField(name, map == null ? null : map.get(channel.getLanguage())));
    for (String lang : channel.getOtherLanguageList()) {
      sb.append(getHiddenField(name, map == null ? "" : Util.getString(map.get(lang), "")));
    }
    return sb.toString();
  }

  /** Drops the working copy of the form's publication. */
  public void releaseDBWorkingPub() {
    workingPub = null;
  }

  @Override
  protected void setFields(Publication pub) {
    // The parent sets its fields first, then the lines below set the request's own fields; the
    // title is set from the name so the two stay equal.
    super.setFields(pub);
    CSRequest req = (CSRequest) pub;
    req.setName(getAvailableName());
    req.setNameML(getAvailableNameML());
    req.setTitle(getAvailableName());
    req.setDescription(getAvailableDescription());
    req.setDescriptionML(getAllAvailableDescriptionML());
    req.setLanguage(getAvailableLanguage());
    req.setAccessPolicy(getAvailableAccessPolicy());
    req.setSignupPolicy(getAvailableSignupPolicy());
    req.setNotificationPolicy(getAvailableNotificationPolicy());
    req.setModel(getAvailableModel());
    req.setParent(getAvailableParent());
    req.setSyncMode(getAvailableSyncMode());
    req.setAdmins(getAvailableAdmins());
    req.setMembers(getAvailableMembers());
    req.setGroups(getAvailableGroups());
  }
}
