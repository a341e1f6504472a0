/*
 * Signals that no unused download code remains, locally or on the leader.
 */
package com.daldator.jcmsplugin.smartphone.ios;

public class OutOfDownloadCodeException extends Exception {

}
