package com.daldator.jcmsplugin.esn.ui;

/**
 * Interface (tag) mainly dedicated to {@link IJspUI} objects that are produced to be
 * refreshed thanks to Ajax mechanisms.
 * <p>
 * It provides a default API to retrieve the target URI out of the current UI object.
 * 
 * @version $Revision$
 * 
 * @see Link#getRefreshUrl()
 */
public interface IUIRefreshable {

  public static final String REVISION = "$Revision$";

  /**
   * Returns the URL an ajax refresh of this object should load. Link returns null when none was
   * set.
   */
  String getRefreshUrl();

}
