/*
 * Holds what initCSRequestWorkflow changed on the CSRequest storage workspace so
 * restoreCSRequestWorkflow can undo it. changed stays false, and the other fields null, when the
 * workflow was already "wfcsrequest".
 */
package com.daldator.jcmsplugin.collaborativespace.builder;

import com.daldator.jcms.workspace.Workspace;

public class CSRequestInit {

  Workspace storageWorkspace;
  boolean   changed   = false;
  Object    wfBackup = null;

  public Workspace getStorageWorkspace() {
    return storageWorkspace;
  }

  public void setStorageWorkspace(final Workspace storageWorkspace) {
    this.storageWorkspace = storageWorkspace;
  }

  public boolean isChanged() {
    return changed;
  }

  public void setChanged(final boolean changed) {
    this.changed = changed;
  }

  public Object getWfBackup() {
    return wfBackup;
  }

  public void setWfBackup(final Object wfBackup) {
    this.wfBackup = wfBackup;
  }
}
