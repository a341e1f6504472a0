/*
 * Carries what a collaborative-space action menu needs while it is built: the workspace, its
 * collaborative space, the member, the JCMS context, a prefix and a key. The user language and
 * locale are not stored; they are read through the JCMS context on each call. A mutable attribute
 * map lets callers share extra values for the life of the object. Of the constructor values, only
 * the key can be replaced afterwards.
 */
package com.daldator.jcmsplugin.collaborativespace.actionsmenu;

import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.workspace.Workspace;

import generated.CollaborativeSpace;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This object represent a context of usage. It contains a collaborative space its user and the current JCMSContext
 */
public class CSActionMenuContext {

  private Workspace                 currentWS;

  private CollaborativeSpace        collaborativeSpace;

  private Member                    member;

  private JcmsContext               jcmsContext;

  /**
   * Starts empty. Setting a key again replaces its value, and getAttribute returns null for a key
   * never set.
   */
  private Map<String, Object>       attributes = new HashMap<>();

  private String                    prefix;

  private String                    key;

  public CSActionMenuContext(CollaborativeSpace collaborativeSpace, Workspace currentWS, Member member, JcmsContext jcmsContext, String prefix, String key) {
    this.currentWS = currentWS;
    this.collaborativeSpace = collaborativeSpace;
    this.member = member;
    this.jcmsContext = jcmsContext;
    this.prefix = prefix;
    this.key = key;
  }

  public Workspace getCurrentWS() {
    return currentWS;
  }

  public Member getMember() {
    return member;
  }

  public CollaborativeSpace getCollaborativeSpace() {
    return collaborativeSpace;
  }

  public JcmsContext getJcmsContext() {
    return jcmsContext;
  }

  /**
   * Delegates to the workspace, so the context must have been built with a non-null workspace.
   */
  public boolean isCollaborativeSpace() {
    return currentWS.isCollaborativeSpace();
  }

  public void setAttribute(String key, Object data) {
    attributes.put(key, data);
  }

  public Object getAttribute(String key) {
    return attributes.get(key);
  }

  public String getPrefix() {
    return prefix;
  }

  public String getKey() {
    return key;
  }

  /**
   * The only constructor value with a setter; prefix, member, workspace and contexts stay fixed.
   */
  public void setKey(String key) {
    this.key = key;
  }

  /**
   * Read through jcmsContext on every call, so the context must be non-null.
   */
  public String getUserLang() {
    return jcmsContext.getUserLang();
  }

  public Locale getUserLocale() {
    return jcmsContext.getUserLocale();
  }

}
