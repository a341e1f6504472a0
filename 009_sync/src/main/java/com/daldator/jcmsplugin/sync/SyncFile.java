package com.daldator.jcmsplugin.sync;

/**
 * A file taken into account by a synchronisation; ISyncSelector decides whether it is selected.
 */
public class SyncFile {

}
