package com.daldator.jcmsplugin.sync;

/**
 * The settings a SyncStrategy run starts from.
 */
public class SyncStrategyConfiguration {

}
