// Stand-in for the host's TypeEntry (not in the repo): what the host knows of a type: its label (language key
// types.<SimpleName>) and its templates by usage.
package com.daldator.jcms;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TypeEntry {

  private final Class<?> typeClass;
  private final Map<String, Set<TypeTemplateEntry>> templateUsageMap = new LinkedHashMap<String, Set<TypeTemplateEntry>>();

  public TypeEntry(Class<?> typeClass) {
    this.typeClass = typeClass;
  }

  public String getLabel(String lang) {
    String key = "types." + typeClass.getSimpleName();
    String label = JcmsUtil.glp(lang, key);
    return key.equals(label) ? typeClass.getSimpleName() : label;
  }

  public void addTemplateEntry(TypeTemplateEntry entry) {
    templateUsageMap.computeIfAbsent(entry.getUsage(), u -> new LinkedHashSet<TypeTemplateEntry>()).add(entry);
  }

  /** The templates by usage. */
  public Map<String, Set<TypeTemplateEntry>> getTemplateUsageMap() {
    return templateUsageMap;
  }

  /** The templates of a usage, or null when there is none. */
  public Set<TypeTemplateEntry> getTemplateEntrySet(String usage) {
    return templateUsageMap.get(usage);
  }

  /** The template of that name, whatever its usage. */
  public TypeTemplateEntry getTemplateEntry(String name) {
    for (Set<TypeTemplateEntry> set : templateUsageMap.values()) {
      for (TypeTemplateEntry entry : set) {
        if (entry.getName().equals(name)) {
          return entry;
        }
      }
    }
    return null;
  }

  /** The label in every language of the channel. */
  public java.util.HashMap<String, String> getLabelMap() {
    java.util.HashMap<String, String> map = new java.util.HashMap<String, String>();
    for (String lang : Channel.getChannel().getLanguageList()) {
      map.put(lang, getLabel(lang));
    }
    return map;
  }

  private org.jdom.Element xmlElement;

  /** The type's element in its descriptor, when it was declared by one. */
  public org.jdom.Element getXmlElement() {
    return xmlElement;
  }

  public void setXmlElement(org.jdom.Element xmlElement) {
    this.xmlElement = xmlElement;
  }
}
