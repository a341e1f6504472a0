package com.daldator.jcmsplugin.sync;

/**
 * Predicate over SyncFile: isSelected returning true means the file is included.
 */
public interface ISyncSelector {

    /**
     * Test if the SyncFile is selected by this SyncSelector
     * 
     * @param  syncFile  {@linkplain SyncFile} to test
     */
    boolean isSelected(SyncFile syncFile);

}
