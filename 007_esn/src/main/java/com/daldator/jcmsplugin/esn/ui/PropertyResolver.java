package com.daldator.jcmsplugin.esn.ui;

/**
 * Simple interface that is to be mainly implemented by classes that are to be used to
 * retrieve global or language resources in order to get some values for further usage in
 * any {@link IUI} services.
 * 
 * @version $Revision$
 */
public interface PropertyResolver {

  /**
   * Both implementations shown trace every lookup and turn a lang value equal to its key into "",
   * so callers get "" instead of a raw key.
   */
  public static final String REVISION = "$Revision$";

  /**
   * Return the String value for the specified name from global properties, maybe the
   * specified default value otherwise.
   * <p>
   * This may be implemented thanks to the globale common JCMS property mechanisms like
   * {@link Channel#getProperty(String)}.
   * 
   * @param name the property name for which a property value should be bound
   * @return the property value for the specified name, the specified default value
   *         otherwise.
   */
  String getProperty(String name, String defaultValue);

  /**
   * Return the integer value for the specified name from global properties, the
   * specified default integer value otherwise.
   * <p>
   * This may be implemented thanks to the global common JCMS property mechanisms like
   * {@link Channel#getIntegerProperty(String)}.
   * 
   * @param name the property name for which a property value should be bound
   * @return the integer property value for the specified name, the specified default
   *         integer value otherwise..
   */
  int getIntegerProperty(String name, int defaultValue);

  /**
   * Return the boolean value for the specified name from global properties, the
   * specified default boolean value otherwise.
   * <p>
   * This may be implemented thanks to the global common JCMS property mechanisms like
   * {@link Channel#getBooleanProperty(String)}.
   * 
   * @param name the property name for which a property value should be bound
   * @return the boolean property value for the specified name, the specified default
   *         boolean value otherwise.
   */
  boolean getBooleanProperty(String name, boolean defaultValue);

  /**
   * Retrieve the value for the lang property to be used for the specified name in the
   * specified language, null otherwise.
   * <p>
   * Commonly uses {@link LangProperties#getExplicitLangProperty(Object)} but only within
   * the scope of the lang resources.
   * 
   * @param lang the language identifier to be used
   * @param name the language property name for which a property value should be bound
   * @param args the extra objects to be passed to the
   *          {@link LangProperties#getLangProperty(Object)}.
   * @return the lang property for the specified name and used in the specified language,
   *         null otherwise
   */
  String getLangProperty(String lang, String name, Object... args);

}
