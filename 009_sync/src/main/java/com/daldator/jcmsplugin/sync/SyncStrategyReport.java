package com.daldator.jcmsplugin.sync;

/**
 * What a SyncStrategy run reports; handed on to a SyncExecutor.
 */
public class SyncStrategyReport {

}
