/*
 * Offers a blog post shown under a category a link to its blog's page, filtered by that category.
 * accept decides and stores the URL in the context, and getUrl reads it back, so getUrl gives a
 * result only after accept returned true for the same context.
 */
package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Category;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.categorybrowser.CategoryBrowser;
import com.daldator.jcms.categorybrowser.CategoryBrowserContext;

import java.util.Set;

/**
 * Category browser leading to the blog filtered by a category.
 *
 */
public class BlogCategoryBrowser implements CategoryBrowser {

  private static final String URL_ATTR = "blog.url";

  @Override
  public boolean accept(CategoryBrowserContext ctx) {
    if (!(ctx.getPublication() instanceof AbstractBlogPost)) {
      return false;
    }

    AbstractBlogPost publication = (AbstractBlogPost) ctx.getPublication();
    Category category = (Category) ctx.getCategory();

    AbstractBlog blog = publication.getBlog();
    if (blog == null) {
      return false;
    }

    Set<Category> allowedCats = blog.getCategorySet();
    if (allowedCats == null) {
      return false;
    }

    // The first allowed category that is an ancestor of the browsed one builds the link: the blog
    // display URL, then ?blogCategories= and the browsed category id.
    for (Category cat : allowedCats) {
      if (category.hasAncestor(cat)) {
        String url = blog.getDisplayUrl(ctx.getLocale()) + "?blogCategories="+category.getId();
        ctx.setAttribute(URL_ATTR, url);
        return true;
      }
    }

    return false;
  }

  @Override
  public String getUrl(CategoryBrowserContext ctx) {
    return (String) ctx.getAttribute(URL_ATTR);
  }

  @Override
  public String getLabel(CategoryBrowserContext ctx) {
    // The label comes from the localized property for the context language.
    String lang = ctx.getLanguage();
    return JcmsUtil.glp(lang, "category.category-browser.blog");
  }

  @Override
  public String getIcon(CategoryBrowserContext ctx) {
    return "jcmsplugin-blog-blogpost";
  }

}
