/*
 * Catches writes to a portlet made from a workspace other than the portlet's own when the request
 * sets csOverride. It marks each such write with DoNotStore. For multilingual fields, it stores
 * the submitted values as an override in the collaborative space named by the request. The
 * portlet's current override map is read, this field's values by language are put into it, and the
 * whole map is saved back through CSPortletOverrideUtils.
 */
package com.daldator.jcmsplugin.collaborativespace.portal.override;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.util.HashMap;
import java.util.Map;

public class CSPortletOverrideWysiwygInlineController extends BasicDataController {

  @Override
  public void beforeWrite(Data data, int mode, Member member, Map handlerParam) {
    if (interceptPortletUpdate(data)) {
      Channel channel = Channel.getChannel();
      // Set before the request checks below, so it applies even when no override ends up saved.
      handlerParam.put("DoNotStore", true);
      if (channel.getCurrentJcmsContext() != null && channel.getCurrentJcmsContext().getRequest() != null) {
        CollaborativeSpace collaborativeSpace = (CollaborativeSpace) HttpUtil
            .getPublicationParameter(channel.getCurrentJcmsContext().getRequest(), "collaborativeSpace");

        Map<String, Object> overrideMap = CSPortletOverrideUtils.getCSPortletOVerrideValues(collaborativeSpace,
            (PortalElement) data);

        String field = HttpUtil.getAlphaNumParameter(channel.getCurrentJcmsContext().getRequest(), "field", "");
        TypeFieldEntry typeFieldEntry = channel.getTypeFieldEntry(data.getClass(), field);
        // Only multilingual fields are recorded here. Any other field is still intercepted and
        // marked, but nothing is saved.
        if (typeFieldEntry.isFieldML()) {
          String[] values = channel.getCurrentJcmsContext().getRequest().getParameterValues(field);
          HashMap<String, String> multilingualValuesToStored = new HashMap<>();
          // The main value is keyed by the collaborative space's workspace language, and the other
          // language values are merged in after it. A language key that appears in both keeps the
          // merged value. For example, a main value with language "en" plus an "fr" entry gives
          // {"en": main, "fr": value}.
          multilingualValuesToStored.put(collaborativeSpace.getWorkspace().getLanguage(),
              JcmsFormHandler.getMultilingualMainValue(typeFieldEntry, values));
          HashMap<String, String> multilingualMLMap = JcmsFormHandler.getMultilingualMLMap(typeFieldEntry, values);
          if (Util.notEmpty(multilingualMLMap)) {
            multilingualValuesToStored.putAll(multilingualMLMap);
          }

          // No override stored yet for this portlet
          if (overrideMap == null) {
            overrideMap = new HashMap<>();
          }
          // Only this field's entry is replaced. The portlet's other override fields stay, because
          // the whole map is saved.
          overrideMap.put(field, multilingualValuesToStored);
          CSPortletOverrideUtils.saveCSPortletOverride(collaborativeSpace, (PortalElement) data, overrideMap, member);
        }
      }
    }
  }

  private boolean interceptPortletUpdate(Data data) {
    Channel channel = Channel.getChannel();
    JcmsContext jcmsContext = channel.getCurrentJcmsContext();
    if (jcmsContext == null) {
      return false;
    }
    // Edits made from the portlet's own workspace take the normal write path.
    if (JcmsUtil.isSameId(jcmsContext.getWorkspace(), ((Publication) data).getWorkspace())) {
      return false;
    }
    if (channel.getCurrentJcmsContext().getRequest() == null) {
      return false;
    }
    // The request must carry csOverride set to true. If the parameter is absent, the value is
    // false.
    return HttpUtil.getBooleanParameter(channel.getCurrentJcmsContext().getRequest(), "csOverride", false);
  }
}
