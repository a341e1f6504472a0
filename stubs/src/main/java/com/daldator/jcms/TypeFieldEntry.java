// Stand-in for the host's type field entry (not in the repo): a field of a type as its descriptor declares it.
package com.daldator.jcms;

public class TypeFieldEntry {

  private final String name;
  private final boolean fieldML;
  private final boolean wiki;

  public TypeFieldEntry(String name, boolean fieldML, boolean wiki) {
    this.name = name;
    this.fieldML = fieldML;
    this.wiki = wiki;
  }

  public String getName() {
    return name;
  }

  public boolean isFieldML() {
    return fieldML;
  }

  public boolean isWiki() {
    return wiki;
  }

  // the field's type as the descriptor names it (String, boolean, int, long, double, Date, Category, Data or a
  // class name), with "[]" for an array; String when not declared
  private String typeName;
  private Object defaultValue;
  private com.daldator.jcms.taglib.settings.ControlSettings<?> controlSettings;

  public void setTypeName(String typeName) {
    this.typeName = typeName;
  }

  private String base() {
    String t = typeName == null ? "String" : typeName;
    return t.endsWith("[]") ? t.substring(0, t.length() - 2) : t;
  }

  public boolean isTypeArray() {
    return typeName != null && typeName.endsWith("[]");
  }

  public boolean isTypeString() {
    return !isTypeArray() && "String".equals(base());
  }

  public boolean isTypeStringArray() {
    return isTypeArray() && "String".equals(base());
  }

  public boolean isTypeBoolean() {
    return !isTypeArray() && "boolean".equals(base());
  }

  public boolean isTypeBooleanArray() {
    return isTypeArray() && "boolean".equals(base());
  }

  public boolean isTypeInt() {
    return !isTypeArray() && "int".equals(base());
  }

  public boolean isTypeIntArray() {
    return isTypeArray() && "int".equals(base());
  }

  public boolean isTypeLong() {
    return !isTypeArray() && "long".equals(base());
  }

  public boolean isTypeLongArray() {
    return isTypeArray() && "long".equals(base());
  }

  public boolean isTypeDouble() {
    return !isTypeArray() && "double".equals(base());
  }

  public boolean isTypeDoubleArray() {
    return isTypeArray() && "double".equals(base());
  }

  public boolean isTypeDate() {
    return !isTypeArray() && "Date".equals(base());
  }

  public boolean isTypeDateArray() {
    return isTypeArray() && "Date".equals(base());
  }

  public boolean isTypeCategory() {
    return "Category".equals(base());
  }

  /** A field holding data (a class name other than the plain types). */
  public boolean isTypeData() {
    return !isTypeArray() && base().contains(".");
  }

  public boolean isTypeDataMV() {
    return isTypeArray() && base().contains(".");
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  /** The settings of the field's form widget. */
  public com.daldator.jcms.taglib.settings.ControlSettings<?> getControlSettings() {
    return controlSettings;
  }

  public void setControlSettings(com.daldator.jcms.taglib.settings.ControlSettings<?> controlSettings) {
    this.controlSettings = controlSettings;
  }

  public boolean isFieldWiki() {
    return wiki;
  }
}
