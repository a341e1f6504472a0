package com.daldator.jcmsplugin.esn.ui;

import java.util.List;

/**
 * This interface is to be implemented by any object that aims to be contain a list of UI
 * items which are all processed with by the same UI service.
 * <p>
 * This includes a list of UI items for each of which the same UI service is to be used
 * and/or a ordered menu built with a ordered list of sub-UI elements (even different
 * ones) that are (more or less) processed by several different UI services.
 * 
 * @version $Revision
 */
public interface IUIList<C extends IJspUIContext, D extends IJspUIContext, I extends IJspUI<D>> extends IJspUI<C> {

  /**
   * Return the whole list of items that are to be rendered for the current UIList.
   * 
   * @return the whole list of items that are to be rendered for the current UIList.
   */
  public List<I> getItems();

}
