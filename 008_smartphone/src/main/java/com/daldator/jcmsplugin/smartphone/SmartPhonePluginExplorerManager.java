/*
 * Backs a category and document explorer for the smartphone views. A root category is resolved
 * from a channel property at start-up and again on each properties change. The request-driven
 * methods choose a starting point in a fixed order: a rootCategory parameter, then a workspaceId
 * parameter, then a root category. getExplorerPublications turns that choice into category ids for
 * a file document query, and getExplorerCategories lists the subcategories to browse, while the
 * parent helpers support moving back up.
 */
package com.daldator.jcmsplugin.smartphone;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class SmartPhonePluginExplorerManager implements JPropertiesListener {

  private final Channel channel = Channel.getChannel();

  private static final String EXPLORER_ROOT_PROP = "jcmsplugin.smartphone.explorer.rootId";

  private Category explorerRootCategory = null;

  private static final SmartPhonePluginExplorerManager SINGLETON = new SmartPhonePluginExplorerManager();

  private SmartPhonePluginExplorerManager() {
    init();
  }

  public static SmartPhonePluginExplorerManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    initProperties();
    channel.addPropertiesListener(this);
  }

  @Override
  public void propertiesChange(JProperties properties) {
    initProperties();
  }

  private void initProperties() {
    // When this lookup yields null, getExplorerCategories falls back to the children of the
    // channel root.
    explorerRootCategory = channel.getCategory(channel.getProperty(EXPLORER_ROOT_PROP));
  }

  public Category getExplorerRoot() {
    return explorerRootCategory;
  }

  public QueryResultSet getExplorerPublications(Member loggedMember, HttpServletRequest req) {
    Category rootCategory = HttpUtil.getCategoryParameter(req, "rootCategory");
    Workspace workspace = HttpUtil.getWorkspaceParameter(req, "workspaceId");

    // skip and max default to 0 and 10, which gives the first page of ten results.
    int start = HttpUtil.getIntParameter(req, "skip", 0);
    int pageSize = HttpUtil.getIntParameter(req, "max", 10);

    String[] persoCat = new String[0];
    // A rootCategory parameter limits the query to that one category. Otherwise the workspace
    // categories visible to the member are used, or, without a workspace, the children of the
    // channel root.
    if (rootCategory != null) {
      persoCat = new String[] { rootCategory.getId() };
    } else if (workspace != null) {
      Set<Category> workspaceCatSet = workspace.getCatSet(loggedMember);
      if (Util.notEmpty(workspaceCatSet)) {
        persoCat = JcmsUtil.dataArrayToStringArray(workspaceCatSet.toArray(new Category[] {}));
      }
    } else { // default case
      Set<Category> childrenSet = channel.getRootCategory().getChildrenSet();
      if (Util.notEmpty(childrenSet)) {
        persoCat = JcmsUtil.dataArrayToStringArray(childrenSet.toArray(new Category[] {}));
      }
    }

    return getExplorerPublications(loggedMember, workspace, start, pageSize, persoCat);
  }

  public QueryResultSet getExplorerPublications(Member loggedMember, Workspace workspace, int start, int pageSize,
      String... persoCat) {
    // Without a member or any category id there is nothing to query, so null is returned instead
    // of an empty result.
    if (loggedMember == null || Util.isEmpty(persoCat)) {
      return null;
    }

    QueryHandler qh = new QueryHandler();
    qh.setCids(persoCat);
    qh.setExactCat(true);
    qh.setLoggedMember(loggedMember);
    qh.setStart(start);
    qh.setPageSize(pageSize);
    if (workspace != null) {
      qh.setWorkspace(workspace);
    }

    qh.setCheckPstatus(true);

    List<String> typeList = new ArrayList<>();
    // Limits the query to the simple class names of every FileDocument subtype the channel
    // reports, and the results are sorted on mdate.
    List<Class<? extends FileDocument>> subTypeList = channel.getSubTypeList(FileDocument.class);
    if (Util.notEmpty(subTypeList)) {
      for (Class<? extends FileDocument> ckass : subTypeList) {
        typeList.add(ckass.getSimpleName());
      }
    }

    qh.setTypes(typeList.toArray(new String[] {}));
    qh.setSort("mdate");
    qh.setSearchInDB(true);

    return qh.getResultSet();
  }

  public List<Category> getExplorerCategories(Member loggedMember, String expName, HttpServletRequest req) {

    if (loggedMember == null) {
      return null;
    }
    Category rootCategory = HttpUtil.getCategoryParameter(req, "rootCategory");
    Workspace workspace = HttpUtil.getWorkspaceParameter(req, "workspaceId");
    List<Category> list = null;

    if (rootCategory != null) {
      list = new ArrayList<>(rootCategory.getChildrenSet());
    } else if (workspace != null) {
      // In a workspace, the portlet's rootCategories field is tried first. A missing field, a
      // wrong type or any other exception leaves categories null, and then the workspace
      // categories visible to the member are used.
      Data portlet = HttpUtil.getDataParameter(req, "portletId");

      Set<Category> categories = null;

      if (Util.notEmpty(portlet)) {
        try {
          categories = portlet.getCategoryFieldValue("rootCategories", loggedMember);
        } catch (NoSuchFieldException | ClassCastException e) {
        } catch (Exception e) {
        }
      }

      if (Util.isEmpty(categories)) {
        categories = workspace.getCatSet(loggedMember);
      }

      if (Util.notEmpty(categories)) {
        list = new ArrayList<>(categories);
      }

    } else { // default case
      // The default case lists the children of the configured explorer root, or of the channel
      // root when none is configured, and returns null when there are no children.
      Set<Category> children = getExplorerRoot() != null ? getExplorerRoot().getChildrenSet() : channel.getRootCategory().getChildrenSet();
      if (!Util.notEmpty(children)) {
        return null;
      }
      list = new ArrayList<>(children);
    }

    if (list == null) {
      return null;
    }

    // The list is sorted with the order comparator for expName, then JcmsUtil.applyDataSelector is
    // applied with a Category.AuthorizedSelector for the member.
    Collections.sort(list, Category.getOrderComparator(expName));

    JcmsUtil.applyDataSelector(list, new Category.AuthorizedSelector(loggedMember));

    return list;
  }

  public boolean hasParentExplorerCategory(HttpServletRequest req) {
    // True only when a rootCategory parameter resolves and that category has a parent.
    Category rootCategory = HttpUtil.getCategoryParameter(req, "rootCategory");
    if (rootCategory == null) {
      return false;
    }
    return rootCategory.getParent() != null;
  }

  public String getParentExplorerCategoryId(boolean hasParent, HttpServletRequest req) {
    if (!hasParent) {
      return null;
    }
    Category rootCategory = HttpUtil.getCategoryParameter(req, "rootCategory");
    
    if (rootCategory == null) {
      return null;
    }
    
    Workspace workspace = HttpUtil.getWorkspaceParameter(req, "workspaceId");
    // A root category that is one of the workspace's own categories gets no parent id, so
    // navigation cannot climb above the workspace's categories.
    if (workspace != null) {
      Set<Category> categories = workspace.getCatSet();
      if (Util.notEmpty(categories)) {
        if (categories.contains(rootCategory)) {
          return null;
        }
      }
    }

    return rootCategory.getParent() != null ? rootCategory.getParent().getId() : null;
  }
}
