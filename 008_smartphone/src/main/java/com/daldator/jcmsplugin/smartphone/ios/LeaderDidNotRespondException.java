/*
 * Signals that the leader gave no usable download URL.
 */
package com.daldator.jcmsplugin.smartphone.ios;

public class LeaderDidNotRespondException extends Exception {
}
