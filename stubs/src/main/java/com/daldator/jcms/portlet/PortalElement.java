// Stand-in for the host's PortalElement (not in the repo): an element of a portal (a portlet or a portal),
// a publication with abilities and a workspace. A class: the smartphone plug-in's portal extends it.
package com.daldator.jcms.portlet;

import com.daldator.jcms.Publication;

import java.util.LinkedHashSet;
import java.util.Set;

public class PortalElement extends Publication {

  protected Set<String> abilitySet = new LinkedHashSet<String>();

  public PortalElement() {
  }

  public PortalElement(PortalElement other) {
    super(other);
    this.abilitySet = new LinkedHashSet<String>(other.abilitySet);
    this.behaviorCopy = other.behaviorCopy;
    this.reference = other.reference;
    this.templates = other.templates;
    this.fieldValueMap = new java.util.HashMap<String, Object>(other.fieldValueMap);
    this.description = other.description;
    this.descriptionML = other.descriptionML == null ? null : new java.util.HashMap<String, String>(other.descriptionML);
    this.exactCategory = other.exactCategory;
    this.portletImage = other.portletImage;
    this.portletImageML = other.portletImageML == null ? null : new java.util.HashMap<String, String>(other.portletImageML);
    this.cssId = other.cssId;
    this.cssClasses = other.cssClasses;
    this.cacheType = other.cacheType;
    this.cacheSensibility = other.cacheSensibility;
    this.invalidClass = other.invalidClass;
    this.invalidTime = other.invalidTime;
  }

  public boolean hasAbility(String ability) {
    return abilitySet.contains(ability);
  }

  public void addAbility(String ability) {
    abilitySet.add(ability);
  }

  public String[] getAbilities() {
    return abilitySet.toArray(new String[0]);
  }

  public void setAbilities(String[] abilities) {
    abilitySet = new LinkedHashSet<String>(abilities == null ? new java.util.ArrayList<String>() : java.util.Arrays.asList(abilities));
  }

  /** Selects the portal elements having the ability. */
  public static class AbilitySelector implements com.daldator.jcms.DataSelector {
    private final String ability;

    public AbilitySelector(String ability) {
      this.ability = ability;
    }

    public boolean isSelected(com.daldator.jcms.Data data) {
      return data instanceof PortalElement && ((PortalElement) data).hasAbility(ability);
    }
  }

  public static AbilitySelector getAbilitySelector(String ability) {
    return new AbilitySelector(ability);
  }

  // "true" for a copy made in each workspace using it, "ws" for a reference by workspace, else a plain element
  protected String behaviorCopy;
  protected boolean reference;
  protected String[] templates;

  public void setBehaviorCopy(String behaviorCopy) {
    this.behaviorCopy = behaviorCopy;
  }

  public boolean isCopy() {
    return "true".equals(behaviorCopy);
  }

  public boolean isWorkspaceReference() {
    return "ws".equals(behaviorCopy);
  }

  /** A reference to an element of another workspace. */
  public boolean isReference() {
    return reference;
  }

  public void setReference(boolean reference) {
    this.reference = reference;
  }

  /** The template names by usage ("usage.name"), as the editor chose them. */
  public String[] getTemplates() {
    return templates;
  }

  public void setTemplates(String[] templates) {
    this.templates = templates;
  }

  /** The templates of this element's type. */
  public java.util.Set<com.daldator.jcms.TypeTemplateEntry> getTemplateEntrySet() {
    java.util.Set<com.daldator.jcms.TypeTemplateEntry> set = new LinkedHashSet<com.daldator.jcms.TypeTemplateEntry>();
    com.daldator.jcms.TypeEntry entry = channel.getTypeEntry(getClass());
    for (java.util.Set<com.daldator.jcms.TypeTemplateEntry> s : entry == null ? new java.util.ArrayList<java.util.Set<com.daldator.jcms.TypeTemplateEntry>>() : entry.getTemplateUsageMap().values()) {
      set.addAll(s);
    }
    return set;
  }

  /** The template chosen for the usage, else the first of the usage (when useDefault). */
  public com.daldator.jcms.TypeTemplateEntry getTemplateEntry(String usage, boolean useDefault) {
    com.daldator.jcms.TypeEntry entry = channel.getTypeEntry(getClass());
    if (entry == null) {
      return null;
    }
    for (String t : templates == null ? new String[0] : templates) {
      if (t.startsWith(usage + ".") && entry.getTemplateEntry(t.substring(usage.length() + 1)) != null) {
        return entry.getTemplateEntry(t.substring(usage.length() + 1));
      }
    }
    java.util.Set<com.daldator.jcms.TypeTemplateEntry> set = entry.getTemplateEntrySet(usage);
    return set == null || set.isEmpty() ? null : set.iterator().next();
  }

  /** The name of the template used for the usage. */
  public String getTemplate(String usage) {
    com.daldator.jcms.TypeTemplateEntry entry = getTemplateEntry(usage, true);
    return entry == null ? null : entry.getName();
  }

  /** Readers are declared on the element. */
  public boolean hasAnyReadRights() {
    return !getHasNoReadRights();
  }

  // values of the fields that have no getter/setter in this stand-in
  protected java.util.Map<String, Object> fieldValueMap = new java.util.HashMap<String, Object>();

  /** The field by its getter, else the value set with setFieldValue. */
  public Object getFieldValue(String name) throws NoSuchFieldException {
    try {
      return super.getFieldValue(name);
    } catch (NoSuchFieldException ex) {
      return fieldValueMap.get(name);
    }
  }

  public Object getFieldValue(String name, String lang) throws NoSuchFieldException {
    Object ml = fieldValueMap.get(name + "ML");
    if (lang != null && ml instanceof java.util.Map && ((java.util.Map<?, ?>) ml).get(lang) != null) {
      return ((java.util.Map<?, ?>) ml).get(lang);
    }
    return getFieldValue(name);
  }

  /** Sets the field by its setter, else keeps the value. */
  public void setFieldValue(String name, Object value) throws NoSuchFieldException {
    for (java.lang.reflect.Method m : getClass().getMethods()) {
      if (m.getName().equals("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1)) && m.getParameterCount() == 1
          && (value == null || org.apache.commons.lang.ClassUtils.isAssignable(value.getClass(), m.getParameterTypes()[0], true))) {
        try {
          m.invoke(this, value);
          return;
        } catch (ReflectiveOperationException ex) {
          throw new IllegalStateException(ex);
        }
      }
    }
    fieldValueMap.put(name, value);
  }

  /** Sets the value of the field in a language (the main language sets the field itself). */
  @SuppressWarnings("unchecked")
  public void setFieldValue(String name, Object value, String lang) throws NoSuchFieldException {
    if (lang == null || lang.equals(channel.getLanguage())) {
      setFieldValue(name, value);
      return;
    }
    Object ml = fieldValueMap.get(name + "ML");
    java.util.Map<String, Object> map = ml instanceof java.util.Map ? (java.util.Map<String, Object>) ml : new java.util.HashMap<String, Object>();
    map.put(lang, value);
    fieldValueMap.put(name + "ML", map);
  }

  public Boolean getBooleanFieldValue(String name) throws NoSuchFieldException {
    Object v;
    try {
      v = super.getFieldValue(name);
    } catch (NoSuchFieldException ex) {
      if (!fieldValueMap.containsKey(name)) {
        throw ex; // the element has no such field
      }
      v = fieldValueMap.get(name);
    }
    return v == null ? null : Boolean.valueOf(com.daldator.util.Util.toBoolean(v, false));
  }

  public Integer getIntFieldValue(String name) throws NoSuchFieldException {
    Object v = getFieldValue(name);
    return v == null ? null : Integer.valueOf(com.daldator.util.Util.toInt(v, 0));
  }

  public Long getLongFieldValue(String name) throws NoSuchFieldException {
    Object v = getFieldValue(name);
    return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : v == null ? null : Long.valueOf(v.toString().trim());
  }

  public Double getDoubleFieldValue(String name) throws NoSuchFieldException {
    Object v = getFieldValue(name);
    return v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : v == null ? null : Double.valueOf(v.toString().trim());
  }

  public void setBooleanFieldValue(String name, Boolean value) throws NoSuchFieldException {
    setFieldValue(name, value);
  }

  public void setIntFieldValue(String name, Integer value) throws NoSuchFieldException {
    setFieldValue(name, value);
  }

  public void setLongFieldValue(String name, Long value) throws NoSuchFieldException {
    setFieldValue(name, value);
  }

  public void setDoubleFieldValue(String name, Double value) throws NoSuchFieldException {
    setFieldValue(name, value);
  }

  /** The categories of a category field the member can read. */
  @Override
  public java.util.TreeSet<com.daldator.jcms.Category> getCategoryFieldValue(String name, com.daldator.jcms.Member member) throws NoSuchFieldException {
    Object v = getFieldValue(name);
    java.util.List<com.daldator.jcms.Category> list = new java.util.ArrayList<com.daldator.jcms.Category>();
    for (Object o : v instanceof Object[] ? (Object[]) v : v instanceof java.util.Collection ? ((java.util.Collection<?>) v).toArray() : new Object[] { v }) {
      if (o instanceof com.daldator.jcms.Category && ((com.daldator.jcms.Category) o).canBeReadBy(member)) {
        list.add((com.daldator.jcms.Category) o);
      }
    }
    java.util.TreeSet<com.daldator.jcms.Category> set = new java.util.TreeSet<com.daldator.jcms.Category>(java.util.Comparator.comparing(com.daldator.jcms.Category::getId));
    set.addAll(list);
    return set;
  }

  protected String description;
  protected java.util.HashMap<String, String> descriptionML;

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDescription(String lang) {
    String v = descriptionML == null ? null : descriptionML.get(lang);
    return com.daldator.util.Util.notEmpty(v) ? v : description;
  }

  public java.util.HashMap<String, String> getDescriptionML() {
    return descriptionML;
  }

  public void setDescriptionML(java.util.HashMap<String, String> descriptionML) {
    this.descriptionML = descriptionML;
  }

  /** A copy of the element for the workspace the wizard builds (a new id, the wizard's workspace and author). */
  public PortalElement duplicate(com.daldator.jcms.workspace.WizardContext context, boolean create) {
    PortalElement copy = (PortalElement) getUpdateInstance();
    copy.setId(null);
    copy.setWorkspace(context.getWorkspace());
    copy.setAuthor(context.getAuthor());
    if (create) {
      copy.performCreate(context.getAuthor());
    }
    return copy;
  }

  // ---- Display settings every portal element has (image, CSS, cache, copy behaviour), used by the smartphone plug-in

  protected boolean exactCategory;
  protected String portletImage;
  protected java.util.HashMap<String, String> portletImageML;
  protected String cssId;
  protected String cssClasses;
  protected String cacheType;
  protected String cacheSensibility;
  protected String[] invalidClass;
  protected long invalidTime;

  public String getBehaviorCopy() {
    return behaviorCopy;
  }

  /** Whether the element is shown only in its exact categories. */
  public boolean getExactCategory() {
    return exactCategory;
  }

  public void setExactCategory(boolean exactCategory) {
    this.exactCategory = exactCategory;
  }

  public java.util.HashMap<String, String> getPortletImageML() {
    return portletImageML;
  }

  public void setPortletImageML(java.util.HashMap<String, String> portletImageML) {
    this.portletImageML = portletImageML;
  }

  /** The image in the language, else the main image. */
  public String getPortletImage(String lang) {
    String v = portletImageML == null ? null : portletImageML.get(lang);
    return com.daldator.util.Util.notEmpty(v) ? v : portletImage;
  }

  /** The image in the language; with validate, only an image that is set. */
  public String getPortletImage(String lang, boolean validate) {
    String v = getPortletImage(lang);
    return validate && com.daldator.util.Util.isEmpty(v) ? null : v;
  }

  public void setPortletImage(String portletImage) {
    this.portletImage = portletImage;
  }

  public String getCssId() {
    return cssId;
  }

  public void setCssId(String cssId) {
    this.cssId = cssId;
  }

  public String getCssClasses() {
    return cssClasses;
  }

  public void setCssClasses(String cssClasses) {
    this.cssClasses = cssClasses;
  }

  public String getCacheType() {
    return cacheType;
  }

  public void setCacheType(String cacheType) {
    this.cacheType = cacheType;
  }

  public String getCacheSensibility() {
    return cacheSensibility;
  }

  public void setCacheSensibility(String cacheSensibility) {
    this.cacheSensibility = cacheSensibility;
  }

  public String[] getInvalidClass() {
    return invalidClass;
  }

  public void setInvalidClass(String[] invalidClass) {
    this.invalidClass = invalidClass;
  }

  public long getInvalidTime() {
    return invalidTime;
  }

  public void setInvalidTime(long invalidTime) {
    this.invalidTime = invalidTime;
  }

  /** The structure of a portal element that has one (a portal); a plain element keeps it as a field value. */
  protected void setStructure(String structure) {
    fieldValueMap.put("structure", structure);
  }

  /** The title of what the element shows: its title here. */
  public String getContentTitle(String lang) {
    return getTitle(lang);
  }

  /**
   * The skin template of the usage: the template entry chosen for it, else (a skinable portlet) the skin of
   * the usage among the skinable type's templates: the one its skins name ("usage.name"), else the first.
   */
  public com.daldator.jcms.TypeTemplateEntry getSkinTemplateEntry(String usage, boolean useDefault) {
    com.daldator.jcms.TypeTemplateEntry entry = getTemplateEntry(usage, useDefault);
    java.util.Set<com.daldator.jcms.TypeTemplateEntry> skins = channel.getTypeEntry(generated.AbstractPortletSkinable.class).getTemplateEntrySet(usage);
    if (entry != null || !(this instanceof PortletSkinable) || skins == null || skins.isEmpty()) {
      return entry;
    }
    String[] chosen = ((PortletSkinable) this).getSkins();
    for (com.daldator.jcms.TypeTemplateEntry skin : skins) {
      if (chosen != null && java.util.Arrays.asList(chosen).contains(usage + "." + skin.getName())) {
        return skin;
      }
    }
    return skins.iterator().next();
  }

  /** The description in a language (the main description for the channel's language). */
  public void setDescription(String lang, String value) {
    if (lang == null || lang.equals(channel.getLanguage())) {
      description = value;
      return;
    }
    if (descriptionML == null) {
      descriptionML = new java.util.HashMap<String, String>();
    }
    descriptionML.put(lang, value);
  }
}
