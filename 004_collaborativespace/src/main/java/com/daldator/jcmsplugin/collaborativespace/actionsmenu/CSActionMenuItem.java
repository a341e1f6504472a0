package com.daldator.jcmsplugin.collaborativespace.actionsmenu;

/**
 * An interface that define a CS Item. All item inserted to the CS Menu must implement this interface.
 */
public interface CSActionMenuItem {

  /**
   * Return true if this item should appear in the menu.
   */
  public boolean accept();

  /**
   * The URL of the link
   */
  public String getUrl();

  /**
   * The label of the link
   */
  public String getLabel();

  /**
   * The code of the icon
   */
  public String getIcon();

  /**
   * The CSS classes of the link
   */
  public String getLinkCss();

  /**
   * The CSS classes to apply on the link wrapper
   */
  public String getWrapperCss();

  /**
   * The index in the menu
   */
  public int getIndex();

  /**
   * The attributes of this link
   */
  public String getLinkAttributes();
}
