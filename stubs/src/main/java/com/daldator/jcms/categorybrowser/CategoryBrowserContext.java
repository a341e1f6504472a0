// Stand-in for the host's CategoryBrowserContext (not in the repo): the publication and category a category
// browser is asked about, the locale, and attributes shared between its calls.
package com.daldator.jcms.categorybrowser;

import com.daldator.jcms.Category;
import com.daldator.jcms.Publication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CategoryBrowserContext {

  private final Publication publication;
  private final Category category;
  private final Locale locale;
  private final Map<String, Object> attributes = new HashMap<String, Object>();

  public CategoryBrowserContext(Publication publication, Category category, Locale locale) {
    this.publication = publication;
    this.category = category;
    this.locale = locale;
  }

  public Publication getPublication() {
    return publication;
  }

  public Category getCategory() {
    return category;
  }

  public Locale getLocale() {
    return locale;
  }

  public String getLanguage() {
    return locale == null ? null : locale.getLanguage();
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }

  /** The workspace of the publication browsed (request attribute "workspace" when given). */
  public com.daldator.jcms.workspace.Workspace getCurrentWS() {
    Object ws = getAttribute("workspace");
    return ws instanceof com.daldator.jcms.workspace.Workspace ? (com.daldator.jcms.workspace.Workspace) ws : publication == null ? null : publication.getWorkspace();
  }

  /** The current workspace is a collaborative space. */
  public boolean isCollaborativeSpace() {
    return getCurrentWS() != null && getCurrentWS().isCollaborativeSpace();
  }
}
