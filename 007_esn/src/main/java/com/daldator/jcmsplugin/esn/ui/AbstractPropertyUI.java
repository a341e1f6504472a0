package com.daldator.jcmsplugin.esn.ui;

import com.daldator.util.Util;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * ESN - Abstract implementation of Property-based USER INTERFACE
 * 
 * This class defines the UI elements that includes JSP, Handler, label and properties related.
 * 
 */
public abstract class AbstractPropertyUI<C extends IJspUIContext> implements IJspUI<C> {

  protected static final Logger LOGGER = Logger.getLogger(AbstractPropertyUI.class);

  public static final String ENABLED_PROP_SUFFIX = "enabled";

  /**
   * The attribute name is this prefix plus "-" plus the item property, so disabling one item
   * leaves other items in the same request unaffected.
   */
  protected static final String ENABLED_REQ_ATTR = AbstractPropertyUI.class.getSimpleName() + "-request-enabled";

  private static final boolean DEFAULT_ENABLED = true;

  public static final String JSP_PROP_SUFFIX = "jsp";

  /** "Key" part of the property to read from channel.properties file*/
  private String property;

  /** Custom label (the real one used at rendering time) */
  private String label;

  /** Context data (a.k.a. Pub related data) */
  private C context;

  /**
   * Main constructor for AbstractPropertyUI class.
   * Both <code>property</code> and <code>context</code> arguments must not be null.
   */
  public AbstractPropertyUI(String property, C context) {
    super();
    if (property == null) {
      throw new NullPointerException("property argument must not be null.");
    }
    if (context == null) {
      throw new NullPointerException("context argument must not be null.");
    }
    this.context = context;
    this.property = property;
  }

  /**
   * Constructor for UI Property object, the {@link #getContext()} and the property
   * value are those of the <code>ui</code> argument.
   */
  public AbstractPropertyUI(AbstractPropertyUI<C> ui) {
    // Shares the same context object. The custom label is not copied.
    this(ui.getProperty(), ui.getContext());
  }

  /* >>>>>>>>>>>>>>>>>>>>>>>>>>>> IJspUI >>>>>>>>>>>>>>>>>>>>>>>>>>>> */
  /**
   * Tells whether the JSP of the item (e.g: a tab or a list item) can be
   * included in the page.
   */
  @Override
  public boolean canInclude() {
    String jsp = getJsp();
    String key = getPropertyKey(JSP_PROP_SUFFIX);
    return canIncludeJsp(jsp, key);
  }

  /**
   * Tells whether the item has been disabled for the given request through
   * {@link #disable(HttpServletRequest)}.
   * 
   * @param request the current request, may be null
   * @return <code>false</code> if disabled by a request attribute, <code>true</code> else.
   */
  public boolean isEnabled(HttpServletRequest request) {
    // With no request, or no attribute set, the item counts as enabled.
    boolean enabled = DEFAULT_ENABLED;
    if (request != null) {
      String property = ENABLED_REQ_ATTR + "-" + getProperty();
      Object mayBeEnabled = request.getAttribute(property);
      if (mayBeEnabled != null) {
        // !! mayBeEnabled may be anything, toBoolean default value is true
        enabled = Util.toBoolean(mayBeEnabled, DEFAULT_ENABLED);
        if (!enabled && LOGGER.isTraceEnabled()) {
          LOGGER.trace(MessageFormat.format("{0}: disabled by request attribute ''{1}''", getProperty(), property));
        }
      }
    }
    return enabled;
  }

  /**
   * The location of the property into the channel.properties file.
   * 
   * @return the root property of the item
   */
  public String getProperty() {
    return property;
  }

  /**
   * The data upon which the item is used (via its property).
   */
  @Override
  public C getContext() {
    return context;
  }
  
  /**
   * @return the id of the UI item, derived from the last part of its property.
   */
  @Override
  public String getId() {
    // The id is the part of the property after the last dot
    String key = getProperty();

    // e.g. "a.b.tab" gives "tab". Without a dot, lastIndexOf returns -1 and the whole key is the
    // id. A trailing dot gives an empty id.
    if (Util.isEmpty(key)) {
      return null;
    }
    int last = key.lastIndexOf(".");
    final String id = key.substring(last + 1, key.length());
    return id;
  }

  /**
   * @return the location of the JSP file to include, read from the JSP suffix property.
   */
  @Override
  public String getJsp() {
    return getPropertyValue(JSP_PROP_SUFFIX);
  }

  /**
   * @param lang
   * @return a displayable String depending on the current locale. First of all this
   *         method returns
   *         {@link #label} value if not empty, else call {@link #getLangProperty} in order to get
   *         the localized property value.
   */
  public String getLabel(String lang) {
    // A label set through setLabel always takes precedence over the localized property.
    if (Util.notEmpty(label)) {
      return label;
    }
    String label = getProperty();
    String key = getLangProperty(lang, label);
    label = Util.getString(key, label);
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * @return <code>true</code> if the list item is enabled else <code>false</code>
   * 
   */
  @Override
  public boolean isEnabled() {
    // Reads only the property, so request-level disabling is not seen here; use
    // isEnabled(HttpServletRequest) for that.
    return getBooleanPropertyValue(ENABLED_PROP_SUFFIX, true);
  }

  /**
   * Disable the UI item.
   * This is done through a request attribute, <code>request</code> argument
   * must not be null!
   * <p>
   * Note: {@link #isEnabled(HttpServletRequest)}
   * </p>
   * 
   * @param request
   */
  public void disable(HttpServletRequest request) {
    if (request == null) {
      throw new IllegalArgumentException("request argument must not be null.");
    }
    String property = ENABLED_REQ_ATTR + "-" + getProperty();
    // Stored as a Boolean false, which isEnabled(HttpServletRequest) reads back through
    // Util.toBoolean.
    request.setAttribute(property, false);
  }

  /* <<<<<<<<<<<<<<<<<<<<<<<<<<<< IJspUI <<<<<<<<<<<<<<<<<<<<<<<<<<<< */

  /* >>>>>>>>>>>>>>>>>>>>>>>>>>>> PROTECTED API >>>>>>>>>>>>>>>>>>>>>>>>>>>> */

  protected boolean canIncludeJsp(String jsp, String key) {
    boolean checkExistence = true;
    // JSP existence is checked by default.
    return canIncludeJsp(jsp, key, checkExistence);
  }

  protected boolean canIncludeJsp(String jsp, String key, boolean checkExistence) {
    // Under JUnit every JSP counts as includable, so tests need no JSP files on disk.
    if (UIUtil.isJunit()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("canInclude: JUnit case detected: returns true (in order not to check JSP existency)");
      }
      return true;
    }
    boolean canInclude = UIUtil.canIncludeJsp(jsp, key, checkExistence);
    return canInclude;
  }

  /**
   * Uses {@link UIUtil#getProperty} with the {@link #property} argument.
   * 
   * @see UIUtil#getProperty
   */
  public String getPropertyKey(String suffix) {
    return UIUtil.getProperty(getProperty(), suffix);
  }

  /**
   * The channel property for a key (using its context).
   */
  public String getProperty(String key, String defaultValue) {
    return UIUtil.getPropertyResolver(getContext()).getProperty(key, defaultValue);
  }

  /**
   * @param suffix
   * @return the property value using {@link #property} as a root path to calculate the key.
   * The key itself is used as the default value.
   */
  public String getPropertyValue(String suffix) {
    String key = getPropertyKey(suffix);
    // The full key doubles as the default value, so a missing property yields the key itself.
    String v = getPropertyValue(suffix, key);
    return v;
  }

  protected String getRealPath(String path) {
    return UIUtil.getRealPath(path);
  }

  /**
   * @param suffix
   * @param defaultValue
   * @return same as {@link #getProperty(String, String)} but the key is built
   * with {@link #getPropertyKey(String)}
   */
  public String getPropertyValue(String suffix, String defaultValue) {
    String key = getPropertyKey(suffix);
    return UIUtil.getPropertyResolver(getContext()).getProperty(key, defaultValue);
  }

  /**
   * @param suffix
   * @param defaultValue
   * @return the integer property whose key is built with {@link #getPropertyKey(String)}
   */
  public int getIntegerProperty(String suffix, int defaultValue) {
    String key = getPropertyKey(suffix);
    return UIUtil.getPropertyResolver(getContext()).getIntegerProperty(key, defaultValue);
  }

  /**
   * @param suffix
   * @param defaultValue
   * @return the boolean property whose key is built with {@link #getPropertyKey(String)}
   */
  public boolean getBooleanPropertyValue(String suffix, boolean defaultValue) {
    String key = getPropertyKey(suffix);
    return UIUtil.getPropertyResolver(getContext()).getBooleanProperty(key, defaultValue);
  }

  /**
   * Facility method reading a localized property using {@link #getContext()}.
   */
  public String getLangProperty(String key, String defaultValue) {
    return UIUtil.getPropertyResolver(getContext()).getLangProperty(key, defaultValue);
  }

  protected String logPrefix(String methodName) {
    String className = getClass().getName();
    return className + "." + methodName + ": ";
  }

  @Override
  public String toString() {
    // Calls isEnabled and getJsp, so every call reads the properties again.
    return new UIToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).appendSuper(super.toString())
        .append("enabled", isEnabled())
        .append("jsp", getJsp())
        .append("property", getProperty())
        .toString();
  }

  /* <<<<<<<<<<<<<<<<<<<<<<<<<<< PROTECTED API <<<<<<<<<<<<<<<<<<<<<<<<<<< */

}
