package com.daldator.jcmsplugin.esn.ui;

/**
 * This minimal interface is to be implemented by any UI element.
 * <p>
 * It defines the minimal API commonly used by UI services.
 * 
 * @version $Revision: 111768 $
 */
public interface IUI<C> {

  /**
   * Implicitly public static final. A class that declares its own REVISION hides this one.
   */
  public static final String REVISION = "$Revision: 111768 $";

  /**
   * Return true if this UI element is enabled, false if is should be not visible in the
   * UI.
   * 
   * @return true if this UI element is enabled, false if is should be not visible in the
   *         UI.
   */
  boolean isEnabled();

}
