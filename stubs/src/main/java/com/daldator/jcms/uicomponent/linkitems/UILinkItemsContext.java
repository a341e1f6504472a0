// Stand-in for the host's UILinkItemsContext (not in the repo): where a link menu is shown: its key, the page
// (JcmsContext), the current workspace, portal and data.
package com.daldator.jcms.uicomponent.linkitems;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.workspace.Workspace;

import java.util.Locale;

public class UILinkItemsContext {

  private final String key;
  private final JcmsContext jcmsContext;
  private final Workspace currentWS;
  private final PortalInterface portal;
  private final Data data;

  public UILinkItemsContext(String key, JcmsContext jcmsContext, Workspace currentWS, PortalInterface portal, Data data) {
    this.key = key;
    this.jcmsContext = jcmsContext;
    this.currentWS = currentWS;
    this.portal = portal;
    this.data = data;
  }

  public String getKey() {
    return key;
  }

  public JcmsContext getJcmsContext() {
    return jcmsContext;
  }

  public Workspace getCurrentWS() {
    return currentWS;
  }

  public PortalInterface getPortal() {
    return portal;
  }

  public Data getData() {
    return data;
  }

  public Member getMember() {
    return jcmsContext == null ? null : jcmsContext.getLoggedMember();
  }

  public String getUserLang() {
    return getMember() == null ? com.daldator.jcms.Channel.getChannel().getLanguage() : getMember().getLanguage();
  }

  public Locale getUserLocale() {
    return new Locale(getUserLang());
  }
}
