package com.daldator.jcmsplugin.esn.ui;

import com.daldator.jcms.HttpUtil;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Provide a Map of simple name/values corresponding to any HTML attribute to be set on
 * any UI part (see {@link ESNHTMLConstants} for some handy constants).
 * <p>
 * This class is expected to be simply used as a container of any HTML attribute like <a
 * href="https://www.w3schools.com/tags/ref_attributes.asp"> those listed in this page</a>.
 * </p>
 * <p>
 * It must not be used to set data values (see {@link DataAttribute}).
 * </p>
 * 
 * @version $Revision$
 */
public class HTMLAttributes implements ESNHTMLConstants {

  /**
   * Separator placed between two formatted attributes, so "class='btn' role='button'" has exactly
   * one space and no trailing space.
   */
  private static final String ATTR_SEP = " ";

  //
  // Fields
  //
  Map<String, Object> htmlAttributesMap = new TreeMap<>();

  //
  // Constructors
  //

  /**
   * Defaut constructor.
   */
  public HTMLAttributes() {
  }

  /**
   * Create a new instance with the specified Map of HTML attributes.
   * <p>
   * No checking is made neither performed w.r.t this Map.
   * 
   * @param attributes the Map of HTML attributes (no checking nor validation).
   */
  public HTMLAttributes(Map<String, Object> attributes) {
    // A null or empty map gives an empty instance. Entries are copied one by one, so later changes
    // to the given map are not seen here.
    if (Util.notEmpty(attributes)) {
      Set<String> attributeNames = attributes.keySet();
      for (String attributeName : attributeNames) {
        Object attributeValue = attributes.get(attributeName);
        addAttribute(attributeName, attributeValue);
      }
    }
  }

  //
  // Public API
  //

  /**
   * Add the specified HTML attribute name/value to the Map backing this object.
   * 
   * @param name the HTML attribute name to be added
   * @param value its corresponding value
   * @return this object (for fluent API)
   */
  public HTMLAttributes addAttribute(String name, Object value) {
    // Goes through putAllAttributes, so an existing value for the same name is replaced.
    Map<String, Object> attributes = Util.getHashMap(name, value);
    return putAllAttributes(attributes);
  }

  /**
   * Add all the HTML attributes contained in the specified Map to the Map backing this
   * object.
   * <p>
   * No checking is performed regarding the content of the specified Map.
   * 
   * @param attributes the Map of HTML attribute name/value couple to be added
   * @return this object (for fluent API)
   */
  public HTMLAttributes addAllAttributes(Map<String, Object> attributes) {
    return putAllAttributes(attributes);
  }

  /**
   * Add all the HTML attributes in the specified {@link HTMLAttributes} object to this.
   * <p>
   * No checking is performed regarding the content of the specified Map.
   * 
   * @param attributes the {@link HTMLAttributes} object for which HTML attributes will
   *          be added to this object
   * @return this object (for fluent API)
   */
  public HTMLAttributes addAttributes(HTMLAttributes attributes) {
    // A null argument is ignored. Names already present here are overwritten by the other object's
    // values.
    if (attributes != null) {
      map().putAll(attributes.map());
    }
    return this;
  }

  /**
   * Put (replacing for any already existing) all the name/value couples from the
   * specified Map to the Map backing this object.
   * 
   * @param attributes the Map to put into this object
   * @return this object (for fluent API)
   */
  public HTMLAttributes putAllAttributes(Map<String, Object> attributes) {
    // Null or empty maps are skipped. Otherwise keys already present are replaced, not merged.
    if (Util.notEmpty(attributes)) {
      map().putAll(attributes);
    }
    return this;
  }

  /**
   * The Map backing this HTMLAttributes object for which name/value couples have been
   * put.
   * 
   * @return this object backing Map
   */
  public Map<String, Object> map() {
    // The field starts as a TreeMap, so attributes come out sorted by name. This HashMap is only
    // created if the field was set to null, and it has no fixed order.
    if (htmlAttributesMap == null) {
      htmlAttributesMap = new HashMap<>();
    }
    return htmlAttributesMap;
  }

  /**
   * Get the value of this object backing Map for the specified key, if any.
   * 
   * @param key the key from which to get the corresponding value, if any.
   * @return the value, if any, for the specified Map key, otherwise null.
   */
  public Object getValue(String key) {
    return map().get(key);
  }

  /**
   * Return true if this backing Map contains the specified HTML attribute name, false
   * otherwise.
   * 
   * @param attrName the name of HTML attribute for which to check if exists or not.
   * @return true if this backing Map contains the specified HTML attribute name, false
   *         otherwise.
   */
  public boolean containsAttribute(String attrName) {
    return map().containsKey(attrName);
  }

  //
  // Private methods
  //

  private String formatAttributes() {
    StringBuilder sb = new StringBuilder();
    // An instance with no map formats as "".
    if (htmlAttributesMap != null) {
      for (Map.Entry<String, Object> entry : map().entrySet()) {
        if (sb.length() > 0) {
          sb.append(ATTR_SEP);
        }
        String name = entry.getKey();
        // A null value is written as an empty string. Only values are encoded; names are written
        // as given.
        String value = HttpUtil.encodeForHTMLAttribute(Util.getString(entry.getValue(), ""));
        // In MessageFormat a doubled quote is a literal quote, so {"class":"btn"} becomes
        // class='btn'.
        String format = "{0}=''{1}''";
        sb.append(MessageFormat.format(format, name, value));
      }
    }
    return sb.toString();
  }

  //
  // Object overrides
  //

  @Override
  public String toString() {
    return formatAttributes();
  }

}
