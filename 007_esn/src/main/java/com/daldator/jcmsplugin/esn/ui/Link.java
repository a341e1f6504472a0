package com.daldator.jcmsplugin.esn.ui;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * Provide a high level API to build web link.
 * <p>
 * Several features of Link are designed independently :
 * <ul>
 * <li>The producing of the href</li>
 * <li>The JCMS JS plugin interaction</li>
 * <li>The Bootstrap plugin interaction</li>
 * </ul>
 * 
 * @version $Revision$
 * @see Button
 */
public class Link implements ESNHTMLConstants {

  //
  // Field
  //

  private static final Logger LOGGER = Logger.getLogger(Link.class);

  /** Maintain shared icon HTML representation. */
  private static final IconManager ICON_MGR = IconManager.getInstance();

  /**
   * A link built without an href is announced as a button. href(String) clears this role.
   */
  private static final String DEFAULT_ROLE = BUTTON_ROLE;

  private String icon;
  private DataAttribute dataAttribute;
  /**
   * The three fields below are created lazily by their getters. html() writes computed attributes
   * into them, including any instance the caller supplied.
   */
  private HTMLAttributes htmlAttributes;

  /** Parameters that can be used with the "daldator-action"="ajax-refresh" code. */
  private Map<String, Object> ajaxParameterMap;

  /** The <code>aria-label</code> attribute value. */
  private String ariaLabel;

  /** The main CSS <code>class</code> attribute to be set. */
  private String css;

  /**
   * When set, this takes precedence over text in getInnerHtml.
   */
  private String htmlContent;
  /**
   * Ignored whenever the CSS marks a modal link; see getDaldatorAction.
   */
  private String daldatorAction;

  /**
   * Both flags reach data-daldator-options only when at least one ajaxParam has been set.
   */
  private boolean isAjaxNoScroll;
  private boolean isAjaxNoHistory;

  /** The <code>href</code> HTML attribute to be set. */
  private String href;

  /** The refresh URL to be used for the "daldator-action"="ajax-refresh" code. */
  private String refreshUrl;

  /** The <code>rel</code> HTML attribute to be set. */
  private String rel;

  /** The <code>role</code> HTML attribute to be set. */
  private String role = DEFAULT_ROLE;

  /** The <code>tabindex</code> HTML attribute to be set. */
  private String tabIndex;

  /** The <code>target</code> HTML attribute to be set. */
  private String target;

  /** The text to be set within the <code>a</code> HTML tag. */
  private String text;

  /** The <code>title</code> HTML attribute to be set. */
  private String title;

  //
  // Builder pattern
  //

  /**
   * Set the JCMS JS <code>data-daldator-options</code> attribute to be used at refresh
   * time to set whether ajax call should add an entry to history or not.
   * 
   * @param isAjaxNoHistory true not to add an entry to history, false otherwise
   * @return this object (for fluent API).
   */
  public Link ajaxNoHistory(boolean isAjaxNoHistory) {
    this.isAjaxNoHistory = isAjaxNoHistory;
    return this;
  }

  /**
   * The JCMS JS <code>data-daldator-options</code> attribute to be used at refresh time to
   * set whether ajax call should add an entry to history or not.
   * 
   * @return this object state, true not to add an entry to history, false otherwise
   * @see #ajaxNoHistory(boolean)
   */
  public boolean isAjaxNoHistory() {
    return isAjaxNoHistory;
  }

  /**
   * The JCMS JS <code>data-daldator-options</code> attribute to be used at refresh time to
   * set whether ajax call should scroll at top of the page or not.
   * 
   * @param isAjaxNoScroll true not to scroll at top, false otherwise
   * @return this object (for fluent API).
   */
  public Link ajaxNoScroll(boolean isAjaxNoScroll) {
    this.isAjaxNoScroll = isAjaxNoScroll;
    return this;
  }

  /**
   * The JCMS JS <code>data-daldator-options</code> attribute to be used at refresh time to
   * set whether ajax call should scroll at top of the page or not.
   * 
   * @return this object state, true not to scroll at top, false otherwise
   * @see #ajaxNoScroll(boolean)
   */
  public boolean isAjaxNoScroll() {
    return isAjaxNoScroll;
  }

  /**
   * Sets the <code>aria-label</code> attribute value if some message is expected to be
   * delivered to the target audience.
   * <p>
   * For instance, in case of icon link, typically the link label "My account" with an
   * icon, it would be relevant to set the aria-label attribute value to something like
   * "Display the account of John Doe".
   * 
   * @param ariaLabel the message to assign to this Link <code>aria-label</code> HTML
   *          attribute.
   * @return this object (for fluent API)
   */
  public Link ariaLabel(String ariaLabel) {
    this.ariaLabel = ariaLabel;
    return this;
  }

  /**
   * Retrieve the <code>aria-label</code> HTML attribute.
   */
  public String getAriaLabel() {
    return ariaLabel;
  }

  /**
   * Add one or several CSS classes to be set on the current link.
   * 
   * @param className the CSS class(es) to be added
   * @return this object (for fluent API).
   */
  public Link css(String className) {
    // This replaces any classes set earlier, so pass all of them in one space-separated string.
    this.css = className;
    return this;
  }

  /**
   * Return the CSS class(es) of the current link.
   * 
   * @return the CSS class(es) of the current link, "" when no CSS class has been
   *         assigned to this link
   */
  public String getCss() {
    // Never null, so callers can use equals and contains directly.
    return Util.getString(css, "");
  }

  public String getOnclick() {
    // Default navigation is only cancelled when there is an href and the JS plugin handles the
    // click. Any other link gets no onclick.
    if (Util.notEmpty(getHref()) && (isAjaxRefreshLink() || isModalLink())) {
      return ONCLICK_RETURN_FALSE;
    }
    return null;
  }

  /**
   * Set the location of the current link.
   * <p>
   * That corresponds to the standard <code>href</code> HTML attribute value.
   * 
   * @param href the location to assign to the current link
   * @return this object (for fluent API).
   */
  public Link href(String href) {
    this.href = href;
    /*
     * Automatically set role to null when this link has a href
     */
    role(null);
    return this;
  }

  /**
   * Retrieve the location of the current link.
   * 
   * @return the location of the current link (maybe null)
   */
  public String getHref() {
    return href;
  }

  /**
   * Set the inner HTML content for this link.
   * <p>
   * This usually corresponds to some simple text/message to be append inside the
   * <code>a</code> HTML tag of the produced link.
   * 
   * @param htmlContent the content (HTML) to be set within the current link.
   * @return this object (for fluent API).
   */
  public Link htmlContent(String htmlContent) {
    this.htmlContent = htmlContent;
    return this;
  }

  /**
   * Retrieve the inner HTML content for this link.
   * 
   * @return the inner HTML content for this link
   */
  public String getHtmlContent() {
    return htmlContent;
  }

  /**
   * Set the icon code (internal code awaited by the {@link IconManager}) to be
   * used in building this link.
   * 
   * @param icon the icon code to be used to build this link
   * @return this object (for fluent API).
   */
  public Link icon(String icon) {
    this.icon = icon;
    return this;
  }

  /**
   * Retrieve the icon code set for this link.
   * 
   * @return the icon code set for this link
   */
  public String getIcon() {
    return icon;
  }

  /**
   * The <code>data-daldator-action</code> attribute value of this link.
   * 
   * @return the <code>data-daldator-action</code> attribute value of this link
   */
  public String getDaldatorAction() {
    // Modal CSS wins over any explicit action: css("modal") with daldatorAction("toggle:hide")
    // returns "modal".
    if (isModalLink()) {
      return DALDATOR_ACTION_MODAL;
    }
    return daldatorAction;
  }

  /**
   * Define the action that is to be used by the JCMS JS plugin to deal with the current
   * link.
   * 
   * @param daldatorAction the value for the JCMS JS <code>data-daldator-action</code>
   *          attribute
   * @return this link (for fluent API).
   */
  public Link daldatorAction(String daldatorAction) {
    this.daldatorAction = daldatorAction;
    return this;
  }

  /**
   * Define the action that is to be used by the JCMS JS plugin to deal with the current
   * link.
   * 
   * @param refreshUrl the value for the JCMS JS
   *          <code>data-daldator-ajax-refresh-url</code> attribute
   * @return this link (for fluent API).
   */
  public Link refreshURL(String refreshUrl) {
    this.refreshUrl = refreshUrl;
    // This also replaces any earlier daldatorAction with "ajax-refresh". Calling daldatorAction
    // afterwards replaces it again.
    daldatorAction(DALDATOR_ACTION_AJAX_REFRESH);
    return this;
  }

  /**
   * Retrieve the value of the refresh URL that is to be to be used by the JCMS JS plugin
   * to deal with the current link (if any).
   * 
   * @return the refresh Url to be used if the action applied to this link is an ajax
   *         refresh
   */
  public String getRefreshUrl() {
    return refreshUrl;
  }

  /**
   * Return true if this current link is to be handled by some Ajax mechanisms to be
   * reloaded in the current page, false otherwise.
   */
  private boolean isAjaxRefreshLink() {
    // A link counts as ajax refresh through any one of three sources: a refresh URL, the action,
    // or a CSS class.
    if (Util.notEmpty(getRefreshUrl())) {
      return true;
    }

    // For modal CSS, getDaldatorAction returns "modal", so this check cannot match on such a link.
    String daldatorAction = Util.getString(getDaldatorAction(), "");
    if (daldatorAction.equals(ESNHTMLConstants.DALDATOR_ACTION_AJAX_REFRESH)) {
      return true;
    }

    String css = Util.getString(getCss(), "");
    String cls = ESNHTMLConstants.DALDATOR_ACTION_AJAX_REFRESH;

    // This is a space-delimited match: "ajax-refresh" and "btn ajax-refresh" match, while "" does
    // not.
    return css.contains(" " + cls) || css.contains(cls + " ") || css.equals(cls);
  }

  /**
   * Add a HTML <code>rel</code> attribute.
   * 
   * @param rel HTML <code>rel</code> attribute to be put on the produced link
   * @return this link (for fluent API).
   */
  public Link rel(String rel) {
    this.rel = rel;
    return this;
  }

  /**
   * Retrieve the HTML <code>rel</code> attribute if any defined.
   * 
   * @return the HTML <code>rel</code> attribute if any defined.
   */
  public String getRel() {
    return rel;
  }

  /**
   * Add a HTML <code>role</code> attribute for this link.
   * <p>
   * For an accessibility purpose, this attribute value could be set to "button" but not
   * for link with a valid URL.
   * 
   * @param role HTML <code>role</code> attribute to be put on the produced link
   */
  public void role(String role) {
    // Not fluent. A null or empty role also makes getTabIndex return "".
    this.role = role;
  }

  /**
   * returns the HTML <code>role</code> attribute.
   * <p>
   * For an accessibility purpose, this attribute value may be set to "button" but not for
   * link with a valid URL.
   * <p>
   * <ul>
   * <li>If this link is a ajax refresh link -> {@link #BUTTON_ROLE}</li>
   * <li>If this link is a bootstrap modal link -> {@link #BUTTON_ROLE}</li>
   * </ul>
   * 
   * @return the HTML <code>role</code> attribute for this link.
   * @see Link#href(String)
   */
  public String getRole() {
    // These two checks apply regardless of href or role(null).
    if (isAjaxRefreshLink()) {
      return BUTTON_ROLE;
    }
    if (isModalLink()) {
      return BUTTON_ROLE;
    }
    return role;
  }

  /**
   * Return true if this link is a modal link for which JCMS is to build an Ajax action
   * (after a click), false otherwise.
   * <p>
   * A modal link corresponds to an explicit value (at least) of 'modal' CSS style
   * 
   * @return true if this link is a modal link, false otherwise
   */
  private boolean isModalLink() {
    final String css = getCss();
    // This is a space-delimited word match: "modal", "btn modal" and "modal fade" all count as
    // modal.
    return css.equals(CLASS_MODAL) || css.contains(" " + CLASS_MODAL) || css.contains(CLASS_MODAL + " ");
  }

  /**
   * retrieve the HTML <code>tabindex</code> attribute for this link (maybe
   * <code>0</code> by default when no explicit value has been set).
   * 
   * @return the HTML <code>tabindex</code> attribute for this link (maybe
   *         <code>0</code> by default when no explicit value has been set).
   */
  public String getTabIndex() {
    // With no role, tabindex is left out here. formatAllHTMLAttributes then writes 0 only if there
    // is also no href.
    if (Util.isEmpty(this.getRole())) {
      return "";
    } else if (isModalLink()) {
      // Modal links always get "0", whatever was passed to tabIndex(String).
      return TABINDEX_DEFAULT;
    }
    return Util.getString(tabIndex, TABINDEX_DEFAULT);
  }

  /**
   * Define the HTML <code>tabindex</code> attribute for this link.
   * <p>
   * It is only used when this link has a <code>role</code> and is not a modal link.
   * 
   * @param tabIndex the value to assign to the HTML <code>tabindex</code> of this link
   * @return this link (for fluent API).
   * @see #href(String)
   */
  public Link tabIndex(String tabIndex) {
    this.tabIndex = tabIndex;
    return this;
  }

  /**
   * Retrieve the HTML <code>target</code> attribute of this link (maybe null).
   * 
   * @return the HTML <code>target</code> attribute of this link (maybe null).
   * @see #target(String)
   */
  public String getTarget() {
    return target;
  }

  /**
   * Define the HTML <code>target</code> attribute of this link.
   * <p>
   * ex: <code>_blank</code>
   * 
   * @param target the value to be assigned to the HTML <code>target</code> attribute of
   *          this link.
   * @return this link (for fluent API).
   */
  public Link target(String target) {
    this.target = target;
    return this;
  }

  /**
   * Define the label to be assigned to link.
   * 
   * @param text the label of this link to be show to the user (as inner content of the
   *          <code>a</code> HTML tag
   * @return this link (for fluent API).
   */
  public Link text(String text) {
    this.text = text;
    return this;
  }

  /**
   * Retrieve the label of this link.
   * 
   * @return the label of this link (maybe null)
   */
  public String getText() {
    return text;
  }

  /**
   * Define the text to be show to the user as tooltip when pointing the mouse over this
   * link.
   * <p>
   * It corresponds to the HTML <code>title</code> attribute value.
   * 
   * @param title the value to be assigned to the HTML <code>title</code> attribute of
   *          this link (for fluent API).
   * @return this link (for fluent API).
   */
  public Link title(String title) {
    this.title = title;
    return this;
  }

  /**
   * Retrieve the title associated to this title.
   * 
   * @return the title associated to this link
   */
  public String getTitle() {
    return title;
  }

  /**
   * Add HTML <code>rel="noreferrer"</code> attribute.
   * 
   * @return this link (for fluent API).
   */
  public Link addRelNoReferrer() {
    String current = Util.getString(this.getRel(), "");
    if (Util.notEmpty(current)) {
      current += " ";
    }
    // The token is appended with a space: rel "nofollow" becomes "nofollow noreferrer". Calling
    // this twice repeats the token.
    return this.rel(current + REL_NOREFERRER);
  }

  /**
   * Add HTML <code>target="_blank"</code> attribute.
   * 
   * @return this link (for fluent API).
   */
  public Link addTargetBlank() {
    // Only the target is set; no rel value is added.
    return this.target(TARGET_BLANK);
  }

  //
  // DataAttributes
  //

  public Link dataAttribute(DataAttribute dataAttribute) {
    this.dataAttribute = dataAttribute;
    return this;
  }

  /**
   * Stored by reference. html() adds the computed attributes into this instance and replaces
   * entries with the same name.
   */
  public Link htmlAttributes(HTMLAttributes htmlAttributes) {
    this.htmlAttributes = htmlAttributes;
    return this;
  }

  public DataAttribute getDataAttribute() {
    if (dataAttribute == null) {
      dataAttribute = new DataAttribute();
    }
    return dataAttribute;
  }

  public HTMLAttributes getHtmlAttributes() {
    if (htmlAttributes == null) {
      htmlAttributes = new HTMLAttributes();
    }
    return htmlAttributes;
  }

  /**
   * Assign any parameters to the link that is to be passed over during the ajax refresh
   * call.
   * <p>
   * This typically corresponds to the <code>params</code> key of the
   * <code>data-daldator-options</code> attribute on the produced link.
   * <p>
   * Use only when the
   * <code>data-daldator-action=&quot;ajax-refresh&quot;</code> has been defined on the
   * current link.
   * 
   * @param key the key for which a custom value should be set
   * @param value the value corresponding to the specified key
   * @return this link (for fluent API).
   */
  public Link ajaxParam(String key, Object value) {
    // Values are later serialised by Jackson into the "params" option. Reusing a key replaces its
    // value.
    Map<String, Object> map = getAjaxParamsMap();
    map.put(key, value);
    return this;
  }

  //
  // Build methods
  //

  /**
   * Compute in a Json format the {@link ESNHTMLConstants#DATA_DALDATOR_OPTIONS_ATTR
   * data-daldator-options} to be put within the current link content and expected by the
   * JCMS JS plugin to be appended.
   * 
   * @return the JSON value of the <code>data-daldator-options</code> attribute to be set on
   *         the link (maybe null if such attribute is not required)
   */
  public String getDaldatorOptions() {
    // Null means the link is not an ajax refresh link. An empty string means it is, but there are
    // no options to send.
    if (!isAjaxRefreshLink()) {
      return null;
    }

    String daldatorParamsJsonValue = null;
    Map<String, Object> ajaxParamsMap = getAjaxParamsMap();
    StringBuilder daldatorOptionsSb = new StringBuilder();

    /*
     * Build the ajax options String to be passed down to JCMS JS plugin Mainly deal with
     * "params" option.
     */
    if (Util.notEmpty(ajaxParamsMap)) {
      // On a serialisation failure the error is logged and "params" is left out.
      try {
        ObjectMapper om = new ObjectMapper();
        daldatorParamsJsonValue = om.writeValueAsString(ajaxParamsMap);
      } catch (JsonProcessingException e) {
        LOGGER.error(e, e);
      }

      /* Add "noscroll" option if necessary */
      if (isAjaxNoScroll()) {
        // Reached only when the params map is non-empty.
        String noscrollJsonOption = MessageFormat.format("\"{0}\" : true", DALDATOR_AJAX_OPTION_NOSCROLL);
        daldatorOptionsSb.append(noscrollJsonOption);
      }

      /* Add "nohistory" option if necessary */
      if (isAjaxNoHistory()) {
        String nohistoryJsonOption = MessageFormat.format("\"{0}\" : true", DALDATOR_AJAX_OPTION_NOHISTORY);
        // Adds a comma only when noscroll was already written.
        if (Util.notEmpty(daldatorOptionsSb.toString())) {
          daldatorOptionsSb.append(", ");
        }
        daldatorOptionsSb.append(nohistoryJsonOption);
      }
    }

    // "params" always comes last. For example, noscroll with {"a":1} gives {"noscroll" : true,
    // "params" : {"a":1}}.
    if (Util.notEmpty(daldatorParamsJsonValue)) {
      /* there is other option */
      if (Util.notEmpty(daldatorOptionsSb.toString())) {
        daldatorOptionsSb.append(", ");
      }
      String paramsJsonOption = MessageFormat.format("\"{0}\" : {1}", DALDATOR_AJAX_OPTION_PARAMS, daldatorParamsJsonValue);
      daldatorOptionsSb.append(paramsJsonOption);
    }

    // no params set
    if (Util.isEmpty(daldatorOptionsSb.toString())) {
      // Reached when there are no params. noscroll and nohistory alone produce no options.
      return "";
    }

    // Wraps the comma-separated options into a single JSON object.
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    sb.append(daldatorOptionsSb);
    sb.append("}");
    return sb.toString();

  }

  /*
   * Retrieve the reference to the {@link #ajaxParameterMap Map of Ajax parameters} that
   * is to be used at execution of the ajax action after a click on the current link.
   * 
   * @return the Map of Ajax parameters to be used by this link.
   */
  private Map<String, Object> getAjaxParamsMap() {
    if (ajaxParameterMap == null) {
      // A HashMap, so the key order inside "params" is not fixed.
      ajaxParameterMap = new HashMap<>();
    }
    return ajaxParameterMap;
  }

  /**
   * Compute the HTML attributes to be added to the link.
   * <p>
   * Never append the <code>data-daldator-options</code> attribute when the current link is
   * not an ajax refresh link.
   * 
   * @return a new String value that represents all the attributes set with the current
   *         object with the format <em>key1="value1" key2="hasAttribute"
   *         ...</em> : sorted attributes by default and ready to be set in the
   *         <code>a</code> HTML tag.
   */
  private String formatAllHTMLAttributes() {

    /*
     * Deal with JCMS JS data prior to everything else for the data-daldator-options code
     * to keep things clear
     */

    /* Add a data-daldator-ajax-refresh-url attribute if any */
    if (isAjaxRefreshLink()) {
      String refreshUrl = getRefreshUrl();
      if (Util.notEmpty(refreshUrl)) {
        // A link that is ajax refresh only through its action or CSS gets no refresh-url
        // attribute.
        getDataAttribute().addData(DATA_DALDATOR_AJAX_REFRESH_URL_ATTR, refreshUrl);
      }
    }

    /* Add a data-daldator-options attribute if any */
    String daldatorOptions = getDaldatorOptions();
    if (Util.notEmpty(daldatorOptions)) {
      getDataAttribute().addData(DATA_DALDATOR_OPTIONS_ATTR, daldatorOptions);
    }

    /* Add a data-daldator-action attribute if any */
    String daldatorAction = getDaldatorAction();
    if (Util.notEmpty(daldatorAction)) {
      getDataAttribute().addData(DATA_DALDATOR_ACTION_ATTR, daldatorAction);
    }

    /* Compile all "data-xx" attributes i.e. add data attributes stuff */
    getHtmlAttributes().addAllAttributes(getDataAttribute().getDataAttributeMap());

    /* Add an aria-label attribute if any */
    String ariaLabel = getAriaLabel();
    if (Util.notEmpty(ariaLabel)) {
      getHtmlAttributes().addAttribute(ARIA_LABEL_HTML_ATTR, ariaLabel);
    }

    /* Add a href attribute if any */
    String href = getHref();
    // The attributes below replace any entry with the same name already in the HTMLAttributes
    // object.
    if (Util.notEmpty(href)) {
      getHtmlAttributes().addAttribute(ESNHTMLConstants.HREF_HTML_ATTR, href);
    }

    /* Add the rel attribute if any */
    String rel = getRel();
    if (Util.notEmpty(rel)) {
      getHtmlAttributes().addAttribute(ESNHTMLConstants.REL_HTML_ATTR, rel);
    }

    /* Add the role attribute if any */
    String role = getRole();
    if (Util.notEmpty(role)) {
      getHtmlAttributes().addAttribute(ESNHTMLConstants.ROLE_HTML_ATTR, role);
    }

    String tabIndex = getTabIndex();
    if (Util.notEmpty(tabIndex)) {
      // If tabindex is empty (no role) and there is also no href, 0 is written so the element
      // stays focusable.
      getHtmlAttributes().addAttribute(TABINDEX_HTML_ATTR, tabIndex);
    } else if (Util.isEmpty(getHref())) {
      // set the default tabIndex value when there is neither tabindex nor href
      getHtmlAttributes().addAttribute(TABINDEX_HTML_ATTR, 0);
    }

    /* Add the target attribute if any */
    String target = getTarget();
    if (Util.notEmpty(target)) {
      getHtmlAttributes().addAttribute(ESNHTMLConstants.TARGET_HTML_ATTR, target);
    }

    /* Add a title attribute if any */
    String title = getTitle();
    if (Util.notEmpty(title)) {
      getHtmlAttributes().addAttribute(ESNHTMLConstants.TITLE_HTML_ATTR, title);
    }

    /* Compile all CSS class to be used */
    String css = getCss();
    // A non-empty getCss() replaces a "class" entry supplied through htmlAttributes(...).
    if (Util.notEmpty(css)) {
      getHtmlAttributes().addAttribute(CLASS_HTML_ATTR, css);
    }

    /* Special management for onclick attribute when the current link is a modal or ajax refresh link */
    String onclick = getOnclick();
    if (Util.notEmpty(onclick)) {
      getHtmlAttributes().addAttribute(ONCLICK_HTML_ATTR, onclick);
    }

    /* Compile all attributes */
    HTMLAttributes attributes = getHtmlAttributes();
    StringBuilder sb = new StringBuilder();
    // Output follows the map's iteration order, not the order of the adds above. With the default
    // TreeMap, class comes before href, which comes before role.
    for (Map.Entry<String, Object> entry : attributes.map().entrySet()) {
      String name = entry.getKey();
      // Null values become "". Only values are encoded; names are written as given.
      String value = HttpUtil.encodeForHTMLAttribute(Util.getString(entry.getValue(), ""));
      if (sb.length() > 0) {
        sb.append(ATTR_SEP);
      }
      // Double quotes here, whereas HTMLAttributes.toString uses single quotes.
      String format = "{0}=\"{1}\"";
      sb.append(MessageFormat.format(format, name, value));
    }

    return sb.toString();

  }

  /**
   * Produce the HTML <code>a</code> tag based on the current setup of this link.
   * 
   * @return the HTML <code>a</code> tag based on the current setup of this link.
   */
  public String html() {
    StringBuilder sb = new StringBuilder();
    // The start tag is built first because it is the step that computes and stores all attributes.
    sb.append(getStartHtml());
    sb.append(getInnerHtml());
    sb.append(getEndHtml());
    return sb.toString();
  }

  /**
   * A single space between attributes, with none before the first one.
   */
  private static final String ATTR_SEP = " ";

  /* <a attributes...> */
  private String getStartHtml() {
    return MessageFormat.format("<a {0}>", formatAllHTMLAttributes());
  }

  /* icon and content between <a> and </a> */
  private String getInnerHtml() {
    StringBuilder innerHtml = new StringBuilder();

    /* Deal with icon */
    String icon = getIcon();
    if (Util.notEmpty(icon)) {
      // The icon always precedes the text or HTML content.
      innerHtml.append(ICON_MGR.getHtmlIcon(icon));
    }

    /*
     * Append explicit HTML content or text when defined. HTML content takes precedence
     * over text.
     */
    String html = getHtmlContent(), t = getText();
    if (Util.notEmpty(html)) {
      innerHtml.append(html);
    } else if (Util.notEmpty(t)) {
      innerHtml.append(HttpUtil.encodeForHTML(t));
    }

    return innerHtml.toString();
  }

  /* </a> */
  private String getEndHtml() {
    return "</a>";
  }

  //
  // Overriden
  //

  @Override
  public String toString() {
    // Lists every field through reflection, including the lazily created attribute holders.
    return new ReflectionToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE).toString();
  }

}
