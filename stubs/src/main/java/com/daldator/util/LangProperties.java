// Stand-in for the host's LangProperties (not in the repo): a set of properties or language texts (key ->
// text). The callers read its entries as Map.Entry<Object, Object> as well as Map.Entry<String, String>, and
// assign it to a Map<String, String>: the entries come as raw Map.Entry, which both take.
package com.daldator.util;

import java.text.MessageFormat;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class LangProperties extends AbstractMap {

  private final Map<String, String> map = new LinkedHashMap<String, String>();
  private final Map<String, Map<String, String>> langMap = new LinkedHashMap<String, Map<String, String>>();

  public Set<Map.Entry> entrySet() {
    return (Set) map.entrySet();
  }

  public Collection<String> values() {
    return map.values();
  }

  public Object put(Object key, Object value) {
    return map.put((String) key, (String) value);
  }

  /** Adds the texts of a language (for language properties). */
  public void putLang(String lang, Map<String, String> texts) {
    langMap.computeIfAbsent(lang, l -> new LinkedHashMap<String, String>()).putAll(texts);
  }

  /** The text of the key in this language only (no other language tried), formatted; else the key itself. */
  public String getExplicitLangProperty(String key, String lang, Object... args) {
    Map<String, String> texts = langMap.get(lang);
    String value = texts == null ? null : texts.get(key);
    if (value == null) {
      return key;
    }
    return args == null || args.length == 0 ? value : MessageFormat.format(value, args);
  }
}
