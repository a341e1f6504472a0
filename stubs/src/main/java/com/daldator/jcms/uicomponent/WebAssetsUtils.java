// Stand-in for the host's WebAssetsUtils (not in the repo): adds a named bundle of web assets (its style sheet
// and script, properties webassets.<name>.css and webassets.<name>.js) to the page of a handler.
package com.daldator.jcms.uicomponent;

import com.daldator.jcms.Channel;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

public class WebAssetsUtils {

  public static void addWebAssets(JcmsFormHandler handler, String name) {
    String css = Channel.getChannel().getProperty("webassets." + name + ".css");
    String js = Channel.getChannel().getProperty("webassets." + name + ".js");
    if (Util.notEmpty(css)) {
      handler.addCSSHeader(css);
    }
    if (Util.notEmpty(js)) {
      handler.addJavaScript(js);
    }
  }
}
