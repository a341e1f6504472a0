// Stand-in for the host's CategoryBrowser (not in the repo): a link a category page offers for a publication
// in that category, when accept says it applies.
package com.daldator.jcms.categorybrowser;

public interface CategoryBrowser {

  public boolean accept(CategoryBrowserContext ctx);

  public String getUrl(CategoryBrowserContext ctx);

  public String getLabel(CategoryBrowserContext ctx);

  public String getIcon(CategoryBrowserContext ctx);
}
