/*
 * Declares a public class with no fields or methods.
 */
package com.daldator.jcmsplugin.smartphone.ui;

public class SmartPhoneCardsDisplayMode {

}
