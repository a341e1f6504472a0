/*
 * Checked exception declared by SyncStrategy.run; it defines only the implicit no-argument
 * constructor, so it carries no message.
 */
package com.daldator.jcmsplugin.sync;

public class SyncStrategyException extends Exception {

}
