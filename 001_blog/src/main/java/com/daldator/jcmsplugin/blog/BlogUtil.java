package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;

public class BlogUtil {

  private BlogUtil() {
  }

  private static final Channel CHANNEL = Channel.getChannel();

  /**
   * Is Blog debug enabled
   * 
   * @return <code>true</code> if current request parameter <code>isBlogDebug=true</code> and
   *         <code>channel.dev-mode.enabled = true</code>
   */
  public static boolean isBlogDebug() {
    // Dev mode is checked first, so the request parameter alone can never turn debug on.
    if (!CHANNEL.getBooleanProperty("channel.dev-mode.enabled", false)) {
      return false;
    }
    return HttpUtil.getBooleanParameter(CHANNEL.getCurrentServletRequest(), "isBlogDebug", false);
  }

}
