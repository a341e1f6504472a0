/*
 * After a portlet write, records success as a request attribute, but only when the current request
 * was flagged as a portal-editor creation call.
 */
package com.daldator.jcmsplugin.smartphone.portal;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.util.Util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SmartPhonePortalPortletDataController extends BasicDataController {

  @Override
  public void afterWrite(Data data, int flag, Member member, Map optParams) {
    HttpServletRequest req = Channel.getChannel().getCurrentServletRequest();
    // Without a current request there is nowhere to record the outcome.
    if (req == null) {
      return;
    }
    
    // The flag is read with a default of false.
    boolean isCreationCall = Util.toBoolean(req.getAttribute("smartphone.portal-editor-creation"), false);
    if (!isCreationCall) {
      return;
    }

    // Flag 0 sets the create attribute and 1 the update one; any other flag leaves the request
    // unchanged.
    if (flag == 0) {
      req.setAttribute("smartphone.portal-editor-creation.success-create", true);
    }
    else if (flag == 1) {
      req.setAttribute("smartphone.portal-editor-creation.success-update", true);
    }
  }
  
}
