package com.daldator.jcmsplugin.collaborativespace.portal;

import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.CSManager;

import generated.AbstractCollection;
import generated.CollaborativeSpace;

/**
 * Base of the generated collection type. Every sync check goes through CSSyncUtils, so a space
 * whose workspace is a model never reports any mode as synced.
 */
public abstract class AbstractCollaborativeSpace extends AbstractCollection {

  public AbstractCollaborativeSpace() {
    super();
  }

  public AbstractCollaborativeSpace(AbstractCollection collaborativeSpace) {
    super(collaborativeSpace);
  }

  @Override
  public String getDataIcon() {
    // The icon is the workspace's own, so a workspace must be set before this is called.
    return getWorkspace().getDataIcon();
  }

  /**
   * Applications of this collaborative space
   */
  public abstract PortalElement[] getApplications();

  /**
   * Workspace of the model of this collaborative space
   */
  public abstract Workspace getModel();

  /**
   * Synchronization modes of this collaborative space
   */
  public abstract String[] getSyncMode();

  /**
   * Returns PortalElements to display as applications or data
   *
   * May take into account application synchronization management with a model
   *
   * If the synchronization mode is synchronized, returns children from the CS
   * model. If not synchronized, returns children from the current instance
   *
   * If model is null, which should never happen, return the nominal value
   */
  public PortalElement[] getChildren() {
    // When apps are synced, the model's application list takes over from this space's own list.
    if (this.isAppSynced()) {
      final CSManager csManager = CSManager.getInstance();
      final CollaborativeSpace csModel = csManager.getCollaborativeSpace(getModel());
      // The model workspace may hold no collaborative space; in that case this space's own
      // applications are used.
      if (csModel != null) {
        return csModel.getApplications();
      }
    }
    return getApplications();
  }

  /**
   * Returns applications order that is serialized in the data model before
   * the JPortal migration
   */
  public PortalElement[] getChildrenBeforeJPortalMigration() {
    // Reads the raw children field directly, so model synchronization is never applied here,
    // unlike getChildren.
    return children;
  }

  /**
   * Return true if portlet synchronization is active
   *
   * If the CS has no model: false
   */
  public boolean isDashboardSynced() {
    return isSynced(CollaborativeSpaceSyncMode.DASHBOARD);
  }

  /**
   * Return true if app synchronization is active
   *
   * If the CS has no model: false
   */
  public boolean isAppSynced() {
    return isSynced(CollaborativeSpaceSyncMode.TABS);
  }

  /**
   * Returns true if data synchronization is active
   *
   * If the CS has no model: false
   */
  public boolean isDataSynced() {
    return isSynced(CollaborativeSpaceSyncMode.DATA);
  }

  /**
   * Returns true if category synchronization is active
   *
   * If the CS has no model: false
   */
  public boolean isCategorySynced() {
    return isSynced(CollaborativeSpaceSyncMode.CATEGORIES);
  }

  /**
   * Return true only if the specified synchronisation mode is synchronised
   */
  public boolean isSynced(final CollaborativeSpaceSyncMode syncMode) {
    // All four isXxxSynced helpers end here. A mode locked on the model takes precedence over this
    // space's own sync modes.
    return CSSyncUtils.isCSSyncModeSynchronized(this, syncMode);
  }
}
