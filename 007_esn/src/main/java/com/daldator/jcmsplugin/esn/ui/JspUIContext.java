package com.daldator.jcmsplugin.esn.ui;

import com.daldator.util.JProperties;
import com.daldator.util.LangProperties;

/**
 * Base implementation of {@link IJspUIContext} interface which has been populated with
 * provided {@link JProperties} and {@link LangProperties}.
 * <p>
 * It is able to deliver them thanks to its getters.
 * 
 * @version $Revision$
 */
public class JspUIContext implements IJspUIContext {

  //
  // JProperties
  //
  private JProperties properties;

  //
  // LangProperties
  //
  private LangProperties langProperties;

  //
  // Constructors
  //

  public JspUIContext(JProperties properties, LangProperties langProperties) {
    // Both are stored by reference and may be null.
    this.properties = properties;
    // There is no fallback, so a null here is returned as is by the getter.
    this.langProperties = langProperties;
  }

  /**
   * @see JspUIContext
   */
  public JspUIContext() {
  }

  //
  // Getters / Setters
  //

  /**
   * Return the JProperties that are bound to this UI context.
   * 
   * @return the JProperties bound to this context.
   */
  @Override
  public JProperties getJProperties() {
    // Null when the no-argument constructor was used.
    return properties;
  }

  /**
   * Return the LangProperties that are bound to this UI context.
   * 
   * @return the LangProperties bound to this context.
   */
  @Override
  public LangProperties getLangProperties() {
    // Null when the no-argument constructor was used.
    return langProperties;
  }

}
