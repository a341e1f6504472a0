/*
 * Turns a SyncStrategyConfiguration into a SyncStrategyReport, signalling failure through the
 * checked SyncStrategyException.
 */
package com.daldator.jcmsplugin.sync;

public interface SyncStrategy {

    public SyncStrategyReport run(SyncStrategyConfiguration syncStrategyConfiguration) throws SyncStrategyException;

}
