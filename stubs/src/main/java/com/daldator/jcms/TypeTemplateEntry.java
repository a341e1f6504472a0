// Stand-in for the host's TypeTemplateEntry (not in the repo): a display template of a type for a usage
// (name, usage, JSP path, thumbnail), declared by a descriptor (types/templates/template).
package com.daldator.jcms;

public class TypeTemplateEntry {

  private final String name;
  private final String usage;
  private final String path;
  private final String thumbnailPath;

  public TypeTemplateEntry(String name, String usage, String path, String thumbnailPath) {
    this.name = name;
    this.usage = usage;
    this.path = path;
    this.thumbnailPath = thumbnailPath;
  }

  public String getName() {
    return name;
  }

  public String getUsage() {
    return usage;
  }

  public String getPath() {
    return path;
  }

  public String getThumbnailPath() {
    return thumbnailPath;
  }

  private String className;

  /** The simple name of the type the template belongs to. */
  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  /** By label (the name's language key templates.<name>) in the language. */
  public static class LabelComparator implements java.util.Comparator<TypeTemplateEntry> {
    private final String lang;

    public LabelComparator(String lang) {
      this.lang = lang;
    }

    public int compare(TypeTemplateEntry a, TypeTemplateEntry b) {
      int c = JcmsUtil.glp(lang, "templates." + a.getName()).compareToIgnoreCase(JcmsUtil.glp(lang, "templates." + b.getName()));
      return c != 0 ? c : a.getName().compareTo(b.getName());
    }
  }
}
