/*
 * Answers property lookups from a single shared Channel and language lookups from JcmsUtil.glp,
 * tracing each key and result when trace logging is on. Language results that merely echo the key
 * are swapped for an empty string, while a null result passes through unchanged.
 */
package com.daldator.jcmsplugin.esn.ui;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * {@link PropertyResolver} class dedicated to search information within the standard
 * JCMS resources (JProperties and LangProperties).
 * 
 * @version $Revision$
 */
public class JcmsPropertyResolver implements PropertyResolver {

  //
  // Fields
  //

  public static final String REVISION = "$Revision$";

  private static final Logger LOGGER = Logger.getLogger(JcmsPropertyResolver.class);

  /**
   * Obtained once at class initialisation and shared by all instances, so every lookup reads the
   * same channel.
   */
  private static final Channel CHANNEL = Channel.getChannel();

  //
  // Overridden methods
  //
  @Override
  public String getProperty(String key, String defaultValue) {
    // The caller's default is handed to the channel, so the fallback for a missing key is decided
    // there.
    String result = CHANNEL.getProperty(key, defaultValue);
    // The message is built only inside this check, so no formatting happens on each lookup when
    // trace is off.
    if (LOGGER.isTraceEnabled()) {
      String str = MessageFormat.format("getProperty(\"{0}\") = {1}", key, result);
      LOGGER.trace(str);
    }
    return result;
  }

  @Override
  public int getIntegerProperty(String key, int defaultValue) {
    int result = CHANNEL.getIntegerProperty(key, defaultValue);
    if (LOGGER.isTraceEnabled()) {
      String str = MessageFormat.format("getIntegerProperty(\"{0}\") = {1}", key, result);
      LOGGER.trace(str);
    }
    return result;
  }

  @Override
  public boolean getBooleanProperty(String key, boolean defaultValue) {
    boolean result = CHANNEL.getBooleanProperty(key, defaultValue);
    if (LOGGER.isTraceEnabled()) {
      String str = MessageFormat.format("getBooleanProperty(\"{0}\") = {1}", key, result);
      LOGGER.trace(str);
    }
    return result;
  }

  /**
   * Uses internally JCMS unified {@link JcmsUtil#glp(Object)}.
   * 
   * @see com.daldator.jcmsplugin.esn.ui.PropertyResolver#getLangProperty(java.lang.String,
   *      java.lang.String, java.lang.Object[])
   */
  @Override
  public String getLangProperty(String lang, String key, Object... data) {
    String result = JcmsUtil.glp(lang, key, data);
    if (LOGGER.isTraceEnabled()) {
      String str = MessageFormat.format("getLangProperty(\"{0}\") = {1}", key, result);
      LOGGER.trace(str);
    }

    // An unresolved key (returned as is) gives ""
    if (result != null && result.equals(key)) {
      // For example, glp("en", "foo.bar") returning "foo.bar" yields "".
      result = "";
    }
    return result;
  }

}
