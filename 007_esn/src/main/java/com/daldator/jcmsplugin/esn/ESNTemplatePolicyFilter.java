/*
 * Replaces the edit template usage of member profiles with "editFront" when editing happens in the
 * front office from a JSP context. Both public overloads return pref unchanged for anything that
 * is not a MemberProfile, and delegate profiles to the private helper. The helper also returns
 * pref unless three conditions all hold: it starts with "edit", the context is a JcmsJspContext,
 * and that context is in the front office.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.policy.BasicTemplatePolicyFilter;

import generated.MemberProfile;

public class ESNTemplatePolicyFilter extends BasicTemplatePolicyFilter {

  public static final String REVISION = "$Revision$";

  @Override
  public String getTemplateUsage(Data data, String pref) {
    if(!(data instanceof MemberProfile)) {
      return pref;
    }
    return getTemplateUsage(pref);
  }

  @Override
  public String getTemplateUsage(Class<?> data, String pref) {
    // A null class is passed through with pref unchanged.
    if(data != null && MemberProfile.class.isAssignableFrom(data)) {
      return getTemplateUsage(pref);
    }
    return pref;
  }

  private String getTemplateUsage(String pref) {
    // For example, "editAdvanced" can become "editFront", while "full" is returned as is; pref
    // must not be null here.
    if(!pref.startsWith("edit")) {
      return pref;
    }

    JcmsContext context = Channel.getChannel().getCurrentJcmsContext();
    if(!(context instanceof JcmsJspContext)) {
      return pref;
    }

    if(!context.isInFrontOffice()) {
      return pref;
    }

    return "editFront";
  }

}
