// Stand-in for the host's BasicPortalPolicyFilter (not in the repo): a portal policy filter, asked before a
// publication is displayed; it may change the display context (the portal).
package com.daldator.jcms.policy;

import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.portlet.DisplayContext;

public class BasicPortalPolicyFilter {

  public void checkDisplay(DisplayContext dc, Publication pub, Member loggedMember) {
  }

  /** Asked before a member's page (a category of the channel) is displayed. */
  public void checkDisplay(DisplayContext dc, Member member, com.daldator.jcms.Category category, Member loggedMember) {
  }

  /** Asked for every display, before the other checks. */
  public void checkDisplayContext(DisplayContext dc) {
  }

  /** The portal a member's home is shown in; unchanged by default. */
  public com.daldator.jcms.portlet.PortalInterface getDefaultPortal(com.daldator.jcms.portlet.PortalInterface portal, Member loggedMember) {
    return portal;
  }

  /** The home category of the member; unchanged by default. */
  public com.daldator.jcms.Category getHomeCategory(com.daldator.jcms.Category category, Member loggedMember) {
    return category;
  }

  /** Adds the parameters of the data's descriptive URL; none by default. */
  public void fillDescriptiveURLParameterMap(java.util.Map<String, String> map, com.daldator.jcms.Data data) {
  }

  // ---- A portlet's field values as a page reads them; the value given by default

  public Object getFieldValue(com.daldator.jcms.context.JcmsJspContext ctx, String fieldName, com.daldator.jcms.Data data, Object defaultValue) {
    return defaultValue;
  }

  public java.util.TreeSet<com.daldator.jcms.Category> getCategoryFieldValue(com.daldator.jcms.context.JcmsJspContext ctx, String fieldName,
      com.daldator.jcms.Data data, java.util.TreeSet<com.daldator.jcms.Category> defaultValue) {
    return defaultValue;
  }

  public boolean getBooleanFieldValue(com.daldator.jcms.context.JcmsJspContext ctx, String fieldName, com.daldator.jcms.Data data, boolean defaultValue) {
    return defaultValue;
  }

  public long getLongFieldValue(com.daldator.jcms.context.JcmsJspContext ctx, String fieldName, com.daldator.jcms.Data data, long defaultValue) {
    return defaultValue;
  }

  public double getDoubleFieldValue(com.daldator.jcms.context.JcmsJspContext ctx, String fieldName, com.daldator.jcms.Data data, double defaultValue) {
    return defaultValue;
  }

  public int getIntFieldValue(com.daldator.jcms.context.JcmsJspContext ctx, String fieldName, com.daldator.jcms.Data data, int defaultValue) {
    return defaultValue;
  }
}
