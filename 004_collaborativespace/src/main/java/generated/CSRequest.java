/*
 * Holds a space creation request as a content type: plain texts with optional language maps,
 * policy and reference fields, and arrays of sync modes and attendees. Language getters fall back
 * to the main text through ml(). The copy constructor duplicates the language maps but shares the
 * arrays with the source request.
 */
package generated;

import com.daldator.jcms.Content;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.util.Util;

import java.util.HashMap;

/**
 * A request to create a collaborative space (descriptor type CSRequest, workflow wfcsrequest): the
 * space's name, description, language, policies, model, parent, sync modes and attendees.
 */
public class CSRequest extends Content {

  protected String name;
  /**
   * Maps a language to the name in that language. getName(lang) reads it and falls back to name.
   */
  protected HashMap<String, String> nameML;
  protected String description;
  protected HashMap<String, String> descriptionML;
  protected String language;
  protected String accessPolicy;
  protected String signupPolicy;
  protected String notificationPolicy;
  protected String model;
  protected String parent;
  protected String[] syncMode;
  protected Member[] admins;
  protected Member[] members;
  protected Group[] groups;

  public CSRequest() {
  }

  /**
   * The language maps are copied, so editing them does not affect the source. The arrays are
   * assigned by reference and stay shared.
   */
  public CSRequest(CSRequest other) {
    super(other);
    name = other.name;
    nameML = other.nameML == null ? null : new HashMap<String, String>(other.nameML);
    description = other.description;
    descriptionML = other.descriptionML == null ? null : new HashMap<String, String>(other.descriptionML);
    language = other.language;
    accessPolicy = other.accessPolicy;
    signupPolicy = other.signupPolicy;
    notificationPolicy = other.notificationPolicy;
    model = other.model;
    parent = other.parent;
    syncMode = other.syncMode;
    admins = other.admins;
    members = other.members;
    groups = other.groups;
  }

  /**
   * Looks up the language's entry, taking null when there is no map. It returns the entry only if
   * Util.notEmpty accepts it, and otherwise returns main.
   */
  private static String ml(HashMap<String, String> map, String lang, String main) {
    String value = map == null ? null : map.get(lang);
    return Util.notEmpty(value) ? value : main;
  }

  public String getName() {
    return name;
  }

  public String getName(String lang) {
    return ml(nameML, lang, name);
  }

  public void setName(String name) {
    this.name = name;
  }

  public HashMap<String, String> getNameML() {
    return nameML;
  }

  public void setNameML(HashMap<String, String> nameML) {
    this.nameML = nameML;
  }

  public String getDescription() {
    return description;
  }

  public String getDescription(String lang) {
    return ml(descriptionML, lang, description);
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public HashMap<String, String> getDescriptionML() {
    return descriptionML;
  }

  public void setDescriptionML(HashMap<String, String> descriptionML) {
    this.descriptionML = descriptionML;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getAccessPolicy() {
    return accessPolicy;
  }

  public void setAccessPolicy(String accessPolicy) {
    this.accessPolicy = accessPolicy;
  }

  public String getSignupPolicy() {
    return signupPolicy;
  }

  public void setSignupPolicy(String signupPolicy) {
    this.signupPolicy = signupPolicy;
  }

  public String getNotificationPolicy() {
    return notificationPolicy;
  }

  public void setNotificationPolicy(String notificationPolicy) {
    this.notificationPolicy = notificationPolicy;
  }

  /** The id of the model workspace. */
  public String getModel() {
    return model;
  }

  public void setModel(String model) {
    this.model = model;
  }

  /** The id of the parent space's workspace. */
  public String getParent() {
    return parent;
  }

  public void setParent(String parent) {
    this.parent = parent;
  }

  public String[] getSyncMode() {
    return syncMode;
  }

  public void setSyncMode(String[] syncMode) {
    this.syncMode = syncMode;
  }

  public Member[] getAdmins() {
    return admins;
  }

  public void setAdmins(Member[] admins) {
    this.admins = admins;
  }

  public Member[] getMembers() {
    return members;
  }

  public void setMembers(Member[] members) {
    this.members = members;
  }

  public Group[] getGroups() {
    return groups;
  }

  public void setGroups(Group[] groups) {
    this.groups = groups;
  }

  /**
   * Adds the name, the access and signup policies, the model and the parent to toString(). Fields
   * that are unset show as "null".
   */
  public String toFullString() {
    return toString() + " name=" + name + " access=" + accessPolicy + " signup=" + signupPolicy + " model=" + model + " parent=" + parent;
  }
}
