package com.daldator.jcmsplugin.collaborativespace.portal;

import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * The order of checks in isCSSyncModeSynchronized decides the result: a lock on the model wins
 * over the space's own modes.
 */
public final class CSSyncUtils {

  private static final Logger LOG = Logger.getLogger(CSSyncUtils.class);

  private CSSyncUtils() {
    // Private constructor
  }

  /**
   * Returns {@code true} if a {@link CollaborativeSpaceSyncMode} is
   * synchronised;
   *
   * @param clbSpace
   *          a {@link CollaborativeSpace}
   * @param syncMode
   *          a {@link CollaborativeSpaceSyncMode}
   * @return {@code true} if the {@link CollaborativeSpaceSyncMode} is
   *         synchronised, {@code false} otherwise. Returns {@code false} if the
   *         specified {@code clbSpace} is {@code null} or is a model. Returns
   *         {@code false} if the {@link CollaborativeSpace#getModel()} of the
   *         specified {@code clbSpace} returns {@code null}. Returns
   *         {@code true} if
   *         {@link #hasCSModelLockedSyncMode(AbstractCollaborativeSpace, CollaborativeSpaceSyncMode)}
   *         returns {@code true}. Returns {@code false} if
   *         {@link #hasCSModelAnyLockedSyncMode(AbstractCollaborativeSpace)}
   *         returns {@code true}. Otherwise returns whether the sync modes of
   *         {@code clbSpace} contain {@code syncMode}.
   */
  public static boolean isCSSyncModeSynchronized(final AbstractCollaborativeSpace clbSpace, final CollaborativeSpaceSyncMode syncMode) {

    if (clbSpace == null) {
      return false;
    }

    // A model space is never synced to anything, whatever modes it lists.
    if (clbSpace.getWorkspace().isModel()) {
      return false;
    }

    // Si le modèle est null, ne devrait pas arriver
    if (clbSpace.getModel() == null) {
      LOG.debug("CollaborativeSpace has no model: " + clbSpace.getId());
      return false;
    }

    // Vérifie si le modèle a la synchronisation demandée vérrouillée
    if (hasCSModelLockedSyncMode(clbSpace, syncMode)) {
      // A mode locked on the model counts as synced for every space on that model, even if the
      // space's own modes lack it.
      return true;
    }

    // Si le modèle a une des synchronisations verrouillée, et qu'il pas le
    // verrou pour cette synchronisation alors il n'est pas synchronisé
    if (hasCSModelAnyLockedSyncMode(clbSpace)) {
      // Once the model locks any mode, the space's own choices are ignored. For example, if the
      // model locks only DASHBOARD, TABS is false even when the space lists it.
      return false;
    }

    // Sinon le modèle n'est pas vérrouillé, alors on vérifie si l'espace
    // collaboratif à la synchorisation demandée
    if (Util.isEmpty(clbSpace.getSyncMode())) {
      return false;
    }

    // Sync modes are stored as strings, so the match uses the mode's string form.
    if (Util.arrayContains(clbSpace.getSyncMode(), syncMode.getMode())) {
      return true;
    }

    return false;
  }

  /**
   * Returns {@code true} if the model of the specified
   * {@link CollaborativeSpace} has locked the specified
   * {@link CollaborativeSpaceSyncMode}
   *
   * @param clbSpace
   *          the collaborative space
   * @param syncMode
   *          the {@link CollaborativeSpaceSyncMode}
   * @return {@code true} if the model of the specified
   *         {@link CollaborativeSpace} has locked the specified
   *         {@link CollaborativeSpaceSyncMode}, {@code false} otherwise.
   *         Returns {@code false} if the specified {@code clbSpace} is
   *         {@code null}. Returns {@code false} if the specified
   *         {@code syncMode} is {@code null}. Returns {@code false} if the
   *         {@link CollaborativeSpace#getModel()} of the specified
   *         {@code clbSpace} returns {@code null}.
   */
  public static boolean hasCSModelLockedSyncMode(final AbstractCollaborativeSpace clbSpace, final CollaborativeSpaceSyncMode syncMode) {

    // Vérifie que les paramètres s'ont valides
    if (Util.isEmpty(clbSpace) || Util.isEmpty(syncMode)) {
      return false;
    }

    // Si le modèle est null
    if (clbSpace.getModel() == null) {
      return false;
    }

    // Récupère le modèle (qui à priori devrait être un Collaborative Space)
    final CSManager csmgr = CSManager.getInstance();
    // getModel returns a workspace, and the model space is looked up from it. The result is null
    // when that workspace holds no collaborative space.
    final CollaborativeSpace model = csmgr.getCollaborativeSpace(clbSpace.getModel());

    // => un élément du modèle n'est pas un Collaborative Spacce
    if (model == null) {
      return false;
    }

    // Si aucune synchronisation verrouillée
    if (Util.isEmpty(model.getModelSyncMode())) {
      return false;
    }

    // Doit retourner -1 si l'index de syncMode n'est pas trouvé
    final int indexOf = Arrays.asList(model.getModelSyncMode()).indexOf(syncMode.getMode());
    if (indexOf != -1) {
      return true;
    }

    return false;
  }

  /**
   * Returns {@code true} if the model of the specified
   * {@link CollaborativeSpace} has locked any {@link CollaborativeSpaceSyncMode}
   *
   * @param clbSpace
   *          a {@link CollaborativeSpace}
   * @return {@code true} if the model of the specified
   *         {@link CollaborativeSpace} has locked at least one
   *         {@link CollaborativeSpaceSyncMode}, {@code false} if not. Returns
   *         {@code false} if the specified {@code clbSpace} is {@code null}.
   *         Return {@code false} if the {@link CollaborativeSpace#getModel()}
   *         of the specified {@code clbSpace} is {@code null}.
   */
  public static boolean hasCSModelAnyLockedSyncMode(final AbstractCollaborativeSpace clbSpace) {
    // Vérifie que les paramètres soient valides
    if (clbSpace == null) {
      return false;
    }

    // Vérifie que le modèle existe
    if (clbSpace.getModel() == null) {
      return false;
    }

    // Récupère le modèle (qui à priori devrait être un Collaborative Space)
    final CSManager csmgr = CSManager.getInstance();
    final CollaborativeSpace model = csmgr.getCollaborativeSpace(clbSpace.getModel());

    // => un élément du modèle n'est pas un Collaborative Spacce
    if (model == null) {
      return false;
    }

    // Si aucune synchronisation verrouillée
    if (Util.isEmpty(model.getModelSyncMode())) {
      return false;
    }

    // Any non-empty locked list counts, whichever modes it names.
    return true;
  }

}
