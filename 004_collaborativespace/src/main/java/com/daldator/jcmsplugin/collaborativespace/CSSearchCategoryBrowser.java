/*
 * Supplies a category browser entry offered only when the browsing context is a collaborative
 * space. Its link runs the search resource on the browsed category within the current workspace.
 * Its label comes from a language property and its icon is a fixed name.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Category;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.categorybrowser.CategoryBrowser;
import com.daldator.jcms.categorybrowser.CategoryBrowserContext;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

public class CSSearchCategoryBrowser implements CategoryBrowser {

  @Override
  public boolean accept(CategoryBrowserContext ctx) {
    return ctx.isCollaborativeSpace();
  }

  @Override
  public String getUrl(CategoryBrowserContext ctx) {
    Category cat  = ctx.getCategory();
    Workspace ws  = ctx.getCurrentWS();
    Category root = (Category) Util.getFirst(ws.getCatSet());
    // The link carries three ids, for example category c1 in workspace w1 whose category set
    // starts with r1 gives "?cids=c1&wrkspc=w1&id=r1" after the query resource.
    return ResourceHelper.getQuery() + "?cids=" + cat.getId() + "&wrkspc=" + ws.getId() + "&id=" + root.getId();
  }

  @Override
  public String getLabel(CategoryBrowserContext ctx) {
    return JcmsUtil.glp(ctx.getLanguage(), "category.category-browser.collaborativespace-search");
  }

  @Override
  public String getIcon(CategoryBrowserContext ctx) {
    return "collaborative-space";
  }

}
