package com.daldator.jcmsplugin.esn.ui;

import com.daldator.util.JProperties;
import com.daldator.util.LangProperties;

/**
 * This interface is to be implemented by any object that aims to be passed as a UI
 * context to UI services.
 * <p>
 * This interface also declares the methods to get {@link JProperties} and
 * {@link LangProperties optimized properties} to be used along with a UI service.
 * 
 * @version $Revision$
 */
public interface IJspUIContext {

  /**
   * Interface fields are implicitly public static final, so every implementing class inherits this
   * constant.
   */
  public static final String REVISION = "$Revision$";

  /**
   * Return the JProperties that are bound to this UI context.
   * 
   * @return the JProperties bound to this context.
   */
  JProperties getJProperties();

  /**
   * Return the LangProperties that are bound to this UI context.
   * 
   * @return the LangProperties bound to this context.
   */
  LangProperties getLangProperties();

}
