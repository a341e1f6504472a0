// Stand-in for the host's PortletSkinable (not in the repo): a portlet shown in a skin, with a display title.
package com.daldator.jcms.portlet;

import java.util.Comparator;

public interface PortletSkinable {

  public String[] getSkins();

  public String getDisplayTitle(String lang);

  /** The display title in the language (the stand-in keeps one per language, so useDefault changes nothing). */
  public default String getDisplayTitle(String lang, boolean useDefault) {
    return getDisplayTitle(lang);
  }

  /** The template chosen for the usage, else (when useDefault) the first of the usage. */
  public com.daldator.jcms.TypeTemplateEntry getTemplateEntry(String usage, boolean useDefault);

  /** By display title (else title) in the language, then by id. */
  public static class ContentTitleComparator implements Comparator<Object> {
    private final String lang;

    public ContentTitleComparator(String lang) {
      this.lang = lang;
    }

    private String title(Object o) {
      String t = o instanceof PortletSkinable ? ((PortletSkinable) o).getDisplayTitle(lang) : null;
      if ((t == null || t.isEmpty()) && o instanceof PortalElement) {
        t = ((PortalElement) o).getTitle(lang);
      }
      return t == null ? "" : t;
    }

    public int compare(Object a, Object b) {
      int c = title(a).compareToIgnoreCase(title(b));
      return c != 0 ? c : String.valueOf(((PortalElement) a).getId()).compareTo(String.valueOf(((PortalElement) b).getId()));
    }
  }

  public String getContentTitle(String lang);
}
