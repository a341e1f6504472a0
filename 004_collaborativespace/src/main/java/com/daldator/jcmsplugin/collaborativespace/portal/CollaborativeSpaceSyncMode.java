/*
 * Names the parts of a collaborative space that can be synced, each with its string form.
 */
package com.daldator.jcmsplugin.collaborativespace.portal;

public enum CollaborativeSpaceSyncMode {

  DASHBOARD("dashboard"), TABS("tabs"), DATA("data"), CATEGORIES("categories");

  private final String mode;

  CollaborativeSpaceSyncMode(String mode) {
    this.mode = mode;
  }

  public String getMode() {
    return mode;
  }

  /**
   * Exact, case-sensitive match on the string form. An unknown or null string gives null.
   */
  public static CollaborativeSpaceSyncMode valueOfSyncMode(String syncmode) {
    for (CollaborativeSpaceSyncMode model : values()) {
      if (model.mode.equals(syncmode))
        return model;
    }
    return null;
  }
}
