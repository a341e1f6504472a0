package com.daldator.jcmsplugin.esn.ui;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * {@link PropertyResolver} implementation to be used when necessary for unit testing.
 * <p>
 * It provides a default implementation for using actual {@link JProperties} delivered by
 * an {@link IJspUIContext}.
 * 
 * @version $Revision$
 */
public class JUnitPropertyResolver implements PropertyResolver {

  //
  // Constants
  //

  public static final String REVISION = "$Revision$";

  /**
   * Protected so subclasses log under this same category.
   */
  protected static final Logger LOGGER = Logger.getLogger(JUnitPropertyResolver.class);

  //
  // Fields
  //
  private IJspUIContext context;

  //
  // Constructor
  //

  public JUnitPropertyResolver(IJspUIContext context) {
    // Kept as given. Every lookup dereferences it, so a null context, or a context without
    // properties, fails on the first call.
    this.context = context;
  }

  //
  // Getters / Setters
  //

  private IJspUIContext getContext() {
    return context;
  }

  //
  // Overrides
  //

  /* (non-Javadoc)
   * @see com.daldator.jcmsplugin.esn.ui.PropertyResolver#getProperty(java.lang.String,
   * java.lang.String) */
  @Override
  public String getProperty(String key, String defaultValue) {
    // use JProperties from context
    String result = getContext().getJProperties().getProperty(key, defaultValue);
    // The guard avoids building the message unless tracing is on.
    if (LOGGER.isTraceEnabled()) {
      String str = MessageFormat.format("getProperty(\"{0}\") = {1}", key, result);
      LOGGER.trace(str);
    }
    return result;
  }

  /* (non-Javadoc)
   * @see com.daldator.jcmsplugin.esn.ui.PropertyResolver#getIntegerProperty(java.lang.String,
   * int) */
  @Override
  public int getIntegerProperty(String key, int defaultValue) {

    // use JProperties from context
    int result = getContext().getJProperties().getIntegerProperty(key, defaultValue);
    if (LOGGER.isTraceEnabled()) {
      // MessageFormat groups integers by locale, so 1234 is traced as "1,234" in an English
      // locale.
      String str = MessageFormat.format("getIntegerProperty(\"{0}\") = {1}", key, result);
      LOGGER.trace(str);
    }

    // return search result
    return result;
  }

  /* (non-Javadoc)
   * @see com.daldator.jcmsplugin.esn.ui.PropertyResolver#getBooleanProperty(java.lang.String,
   * boolean) */
  @Override
  public boolean getBooleanProperty(String key, boolean defaultValue) {
    // use JProperties from context
    boolean result = getContext().getJProperties().getBooleanProperty(key, defaultValue);
    if (LOGGER.isTraceEnabled()) {
      String str = MessageFormat.format("getBooleanProperty(\"{0}\") = {1}", key, result);
      LOGGER.trace(str);
    }

    // return search result
    return result;
  }

  /**
   * Internally uses {@link LangProperties#getExplicitLangProperty(Object)} but only
   * within the scope of its own language resources.
   * 
   * @see com.daldator.jcmsplugin.esn.ui.PropertyResolver#getLangProperty(java.lang.String,
   *      java.lang.String, java.lang.Object[])
   */
  @Override
  public String getLangProperty(String lang, String key, Object... data) {
    // The argument order here is key, lang, data, which differs from this method's lang, key,
    // data.
    String result = getContext().getLangProperties().getExplicitLangProperty(key, lang, data);
    if (LOGGER.isTraceEnabled()) {
      String str = MessageFormat.format("getLangProperty(\"{0}\") = {1}", key, result);
      LOGGER.trace(str);
    }

    // A key returned unchanged means it was not found. It becomes "", so for example "foo.bar"
    // coming back as "foo.bar" gives "". A null result stays null.
    if (result != null && result.equals(key)) {
      result = "";
    }
    return result;
  }

}
