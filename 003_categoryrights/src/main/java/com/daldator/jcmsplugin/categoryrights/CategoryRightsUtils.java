package com.daldator.jcmsplugin.categoryrights;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.categoryrights.listener.CrpWorkspaceListener;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class embeds utility methods used by the extension to check rights
 * 
 */
public class CategoryRightsUtils {

  private static final Logger LOG = Logger.getLogger(CategoryRightsUtils.class);

  private CategoryRightsUtils() {
  }

  /**
   * @return <code>true</code> if the publication is <i>Controlled by CRP</i>,
   *         i.e. one of this categories is in <i>Propagating rights on
   *         subcategories</i> and belongs to the workspace
   *         <p/>
   *         The corresponding categories priorly stored in database will be
   *         considered.
   */
  public static boolean isCrpControlledPublication(Publication publi) {
    return isCrpControlledPublication(publi, true);
  }

  /**
   * @return <code>true</code> if the publication is <i>Controlled by CRP</i>,
   *         i.e. one of this categories is in <i>Propagating rights on
   *         subcategories</i> and belongs to the workspace
   */
  public static boolean isCrpControlledPublication(Publication publi, boolean lookAtStoredCat) {
    if (publi == null) {
      return false;
    }

    // Use the data stored in the database, if any
    Publication toConsider = publi;
    if (lookAtStoredCat) {
      // Stored publications are re-read from the channel. Unstored ones are read from the
      // database's current data. If neither lookup finds a copy, the given instance is used as is.
      Publication storedPubli = publi.isStored() ? Channel.getChannel().getPublication(publi.getId())
          : (Publication) HibernateUtil.getCurrentData(publi.getId());
      if (storedPubli != null) {
        toConsider = storedPubli;
      }
    }

    // The workspace always comes from the given publication, while the categories may come from
    // the stored copy.
    Workspace workspace = publi.getWorkspace();
    if (publi.getWorkspace() == null) {
      return false;
    }

    for (Category cat : toConsider.getCategorySet()) {
      // Propagation counts when it is set on the category itself or on any ancestor. The category
      // must also be a category of the publication's workspace.
      if (isPropagateRightsEnabled(cat) && workspace.isWorkspaceCat(cat)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return <code>true</code> if read rights are plugged on this category
   */
  public static boolean isPropagateReadRightsEnabled(Category cat) {
    if (cat == null) {
      return false;
    }

    return CategoryRightsManager.getInstance().catSet.contains(cat);
  }

  /**
   * @return <code>true</code> if the category apply rights answering the extra
   *         data "extra.Category.jcmsplugin.categoryrights.propagate-rights"
   */
  public static boolean isPropagateRightsEnabled(Category cat) {
    return isPropagateRightsEnabled(cat, true);
  }

  /**
   * @return <code>true</code> if the category apply rights answering the extra
   *         data "extra.Category.jcmsplugin.categoryrights.propagate-rights"
   *         Eventually check the parent if includeAncestor is true.
   */
  public static boolean isPropagateRightsEnabled(Category cat, boolean includeAncestor) {
    if (cat == null) {
      return false;
    }

    // Explicitly enabled on this category
    if (Util.toBoolean(cat.getExtraData("extra.Category.jcmsplugin.categoryrights.propagate-rights"), false)) {
      return true;
    }
    // The recursion climbs one parent per call and ends with false at the root, where getParent()
    // gives null.
    return includeAncestor ? isPropagateRightsEnabled(cat.getParent(), includeAncestor) : false;
  }

  /**
   * @return the classes named in the given space separated list; unknown
   *         class names are skipped
   */
  @SuppressWarnings("unchecked")
  static Set<Class<?>> getClassSet(String classNames) {
    Set<Class<?>> result = new HashSet<>();
    // A null or empty list gives an empty set.
    List<String> clsNames = Util.splitToList(Util.getString(classNames, ""), " ");
    for (String className : clsNames) {
      try {
        result.add(Channel.getChannel().getClass(className));
      } catch (ClassNotFoundException e) {
        // unknown class: skip it
      }
    }
    return result;
  }

  /**
   * Load a new instance of the given implementation
   * 
   * @param typeresolverClassname
   *          the fully qualified type resolver implementation
   */
  @SuppressWarnings("unchecked")
  static CategoryRightsPublishTypesResolver instanciatePublishTypesResolver(String typeresolverClassname) {
    if (Util.isEmpty(typeresolverClassname)) {
      return null;
    }
    CategoryRightsPublishTypesResolver typeResolver = null;
    try {
      // Any failure is logged and gives null. This covers an unknown class, no public no-arg
      // constructor, or a class that is not a resolver (ClassCastException on assignment).
      typeResolver = ((Class<CategoryRightsPublishTypesResolver>) Channel.getChannel().getClass(typeresolverClassname))
          .getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      LOG.warn("Type resolver could not be loaded", e);
    }
    return typeResolver;
  }

  /**
   * @return <code>true</code> if given user is workspace admin of the given cat, looking at the parents.
   */
  public static boolean isWorkspaceAdmin(Member mbr, Category cat) {
    Category currCat = cat;
    while(currCat != null) {
      // The workspaces of the category and of every ancestor are tested in turn. The first one the
      // member administers ends the search.
      Set<Workspace> workspaceSet = CrpWorkspaceListener.getCategoryToWorkspaceSet().get(currCat);
      if(workspaceSet != null) {
        for(Workspace wks : workspaceSet) {
          if (wks.isAdmin(mbr)) {
            if (LOG.isTraceEnabled()) {
              LOG.trace(JcmsUtil.dataToString(mbr) + " is admin of " + JcmsUtil.dataToString(wks)+" to which category " + JcmsUtil.dataToString(cat)+" belongs");
            }            
            return true;
          }
        }
      }
      currCat = currCat.getParent();
    }  
    return false;
  }
}
