package com.daldator.jcmsplugin.esn.ui;

/**
 * This interface is the base to represent any UI part that is to be built thanks to a
 * JSP page.
 * <p>
 * Use with {@link JspUI} to ease your code writing.
 * 
 * @version $Revision$
 */
public interface IJspUI<C extends IJspUIContext> extends IUI<C> {

  /**
   * Return the JSP page that is in charge of producing the HTML code for the current UI
   * part.
   * 
   * @return the JSP page uri
   * @see JspUI#getJsp()
   */
  String getJsp();

  /**
   * Return true if this JSP UI is able to produce valuable content, false otherwise.
   * 
   * @return true if this JSP UI is able to produce valuable content, false otherwise.
   */
  boolean canInclude();

  /**
   * Return the UI context for this object.
   * 
   * @return the UI context for this object.
   */
  C getContext();

  /**
   * Return a identifier that could be used to identify this instance, to print it out for
   * debugging or to build a HTML id attribute...
   * 
   * @return a identifier that could be used to identify this instance
   */
  String getId();

}
