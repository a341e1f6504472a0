package com.daldator.jcmsplugin.esn.activity;

/**
 * Display modes of the member activity wall.
 */
public enum ActivityDisplayMode {

  /**
   * Default display mode.
   */
  DEFAULT,


  /**
   * Cards oriented display.
   */
  CARDS
  ;
  
}
