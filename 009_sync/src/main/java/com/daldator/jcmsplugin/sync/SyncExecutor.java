/*
 * Takes a SyncStrategyReport and acts on it, returning nothing and declaring no checked
 * exceptions.
 */
package com.daldator.jcmsplugin.sync;

public interface SyncExecutor {

    public void run(SyncStrategyReport syncStrategyReport);

}
