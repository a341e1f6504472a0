/*
 * Backs the administration page that lists collaborative spaces by typology for model migration.
 * Initialization registers the page's stylesheet and script before the parent initialization runs.
 * The page calls the query helpers below, each of which builds a fresh CSQueryBuilder in the
 * user's language, and uses the modal link to open the migration form handled by
 * CSMigrationHandler. getTypologies has a side effect: it sets the flag read by hasTypologies, so
 * that flag is only meaningful after getTypologies has been called.
 */
package com.daldator.jcmsplugin.collaborativespace.migration;

import com.daldator.jcms.Category;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.jcmsplugin.collaborativespace.CSQueryBuilder;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CSMigrationAppHandler extends JcmsFormHandler {

  private boolean hasTypologies = false;

  @Override
  public boolean processAction() throws IOException {
    return super.processAction();
  }

  @Override
  protected void init() {
    this.addFrontEndDependencies();
    super.init();
  }


  public boolean canAccessMigrationApp() {
    // Grants access to administrators, or to any user who passes the "admin" access check.
    return isAdmin() || checkAccess("admin");
  }

  public String getMigrateAllTypologyWorkspacesWithoutModelsModalLink(Category theTypology) {
    // Each parameter value is wrapped in a String array. The names match CSMigrationHandler's
    // setMigrateAllTypology and setCurrentTypology setters.
    Map args = new HashMap();
    args.put("migrateAllTypology", new String[] { Boolean.toString(true) });
    args.put("currentTypology", new String[] { theTypology.getId() });
    return URLUtils.buildUrl("plugins/CollaborativeSpacePlugin/jsp/migrate/migrateCollaborativeSpacesModal.jsp", args);
  }

  private void addFrontEndDependencies() {
    addCSSHeader("plugins/CollaborativeSpacePlugin/css/migration/cs-migration.css");
    addJavaScript("plugins/CollaborativeSpacePlugin/js/cs-migration.js");
  }


  public Set<Category> getTypologies() {
    Category typologyRoot = CSManager.getInstance().getTypologyRoot();

    // A missing root or a root with no children yields an empty set and leaves the flag untouched.
    if (Util.isEmpty(typologyRoot) || Util.isEmpty(typologyRoot.getChildrenSet())) {
      return Collections.EMPTY_SET;
    }


    // The flag is only ever set to true and is never reset, so it records whether any earlier call
    // found child typologies.
    hasTypologies = true;

    return typologyRoot.getChildrenSet();
  }

  public String getTypologyTitle(Category category) {
    Category typologyRoot = CSManager.getInstance().getTypologyRoot();
    if (category == typologyRoot) {
      return category.getName(userLang);
    }
    // Builds the path from the category up to the root. Each name is prepended with a trailing "
    // -> ". For B under A under root, the first pass gives "B -> " and the second gives "A -> B ->
    // ". The root itself is excluded and the trailing arrow is kept. The category must sit below
    // the root for the loop to reach it.
    String titlePattern = "";
    Category currentTypology = category;
    while (currentTypology != typologyRoot) {
      titlePattern = currentTypology.getName(userLang) + " -> " + titlePattern;
      currentTypology = currentTypology.getParent();
    }
    return titlePattern;
  }

  public Set<Workspace> getTypologyWorkspaces(Category typology, boolean isModel) {
    return new CSQueryBuilder(getUserLang()).model(isModel)
                                            .typology(typology)
                                            .getResults();
  }

  public boolean hasOneWorkspaceWithoutModel(Category typology) {
    // If we have no typology, we check that we have a workspace with no typology
    if (Util.isEmpty(typology)) {
      return Util.notEmpty(new CSQueryBuilder(getUserLang()).model(false)
                                                            .hasModel(CSQueryBuilder.HasModelFilter.WITHOUT_MODEL)
                                                            .noTypologies()
                                                            .getResults());
    }
    return Util.notEmpty(new CSQueryBuilder(getUserLang()).model(false)
                                                          .hasModel(CSQueryBuilder.HasModelFilter.WITHOUT_MODEL)
                                                          .typology(typology)
                                                          .getResults());
  }

  public Set<Workspace> getNoTypologiesWorkspaces(boolean isModel) {
    return new CSQueryBuilder(getUserLang()).model(isModel)
                                            .noTypologies()
                                            .getResults();
  }

  /**
   * Reflects only what an earlier getTypologies call found.
   */
  public boolean hasTypologies() {
    return hasTypologies;
  }

}
