package com.daldator.jcmsplugin.esn.ui;

/**
 * Constants interface dedicated to ESN HTML components.
 * <p>
 * It provides all the possible values for HTML attributes commonly involved in
 * building the HTML for an ESN component (for example {@link Link link}).
 * 
 * @version $Revision$
 */
public interface ESNHTMLConstants {

  //
  // HTML attributes
  //

  /** The <code>aria-label</code> HTML attribute name. */
  String ARIA_LABEL_HTML_ATTR = "aria-label";

  /** The <code>aria-level</code> HTML attribute name. */
  String ARIA_LEVEL_HTML_ATTR = "aria-level";

  /** The <code>class</code> HTML attribute name. */
  String CLASS_HTML_ATTR = "class";

  /** Common CSS <code>class</code> value to build a modal link (Bootstrap modal) */
  String CLASS_MODAL = "modal";

  /** The <code>onclick</code> HTML attribute name. */
  String ONCLICK_HTML_ATTR = "onclick";

  /**
   * The <code>onclick</code> common HTML attribute value that prevents the
   * default click action.
   */
  String ONCLICK_RETURN_FALSE = "return false;";

  /** The <code>href</code> HTML attribute name. */
  String HREF_HTML_ATTR = "href";

  /** The <code>rel</code> HTML attribute name. */
  String REL_HTML_ATTR = "rel";

  /** The <code>rel="noreferrer"</code> HTML attribute value. */
  String REL_NOREFERRER = "noreferrer";

  /** The <code>tabindex</code> HTML attribute name. */
  String TABINDEX_HTML_ATTR = "tabindex";

  /** The default value for the <code>tabindex</code> HTML attribute(<code>"0"</code>). */
  String TABINDEX_DEFAULT = "0";

  /** The <code>target</code> HTML attribute name. */
  String TARGET_HTML_ATTR = "target";

  /** The <code>target="_blank"</code> HTML attribute value. */
  String TARGET_BLANK = "_blank";

  /** The <code>title</code> HTML attribute name. */
  String TITLE_HTML_ATTR = "title";

  /** The <code>role</code> HTML attribute name. */
  String ROLE_HTML_ATTR = "role";

  /** The <code>role="button"</code> HTML attribute value. */
  String BUTTON_ROLE = RoleAttribute.BUTTON.getValue();

  /** The <code>role="heading"</code> HTML attribute value. */
  String HEADING_ROLE = RoleAttribute.HEADING.getValue();

  /** The <code>role="list"</code> HTML attribute value. */
  String LIST_ROLE = RoleAttribute.LIST.getValue();

  /** The <code>role="listitem"</code> HTML attribute value. */
  String LISTITEM_ROLE = RoleAttribute.LISTITEM.getValue();

  /** The <code>role="presentation"</code> HTML attribute value. */
  String PRESENTATION_ROLE = RoleAttribute.PRESENTATION.getValue();

  /** The <code>role="separator"</code> HTML attribute value. */
  String SEPARATOR_ROLE = RoleAttribute.SEPARATOR.getValue();

  /** The <code>role="tab"</code> HTML attribute value. */
  String TAB_ROLE = RoleAttribute.TAB.getValue();

  /** The <code>role="tablist"</code> HTML attribute value. */
  String TABLIST_ROLE = RoleAttribute.TABLIST.getValue();

  //
  // Common data attributes, familiar to the JCMS core webapp.
  //

  /** The common <code>data-toggle</code> attribute name. */
  String DATA_TOGGLE_ATTR = "toggle";

  /** The common JCMS dropdown data toggle value (<code>dropdown</code>). */
  String DATA_TOGGLE_DROPDOWN = "dropdown";

  /** The JCMS JS <code>data-daldator-action</code> attribute name. */
  String DATA_DALDATOR_ACTION_ATTR = "daldator-action";

  /** The JCMS JS <code>data-daldator-ajax-refresh-url</code> attribute name. */
  String DATA_DALDATOR_AJAX_REFRESH_URL_ATTR = "daldator-ajax-refresh-url";

  /**
   * The JCMS JS <code>data-daldator-options</code> attribute name, used to refresh
   * some UI item when loading a page through ajax.
   */
  String DATA_DALDATOR_OPTIONS_ATTR = "daldator-options";

  /**
   * The JCMS JS
   * <code>data-daldator-action=&quot;ajax-refresh&quot;</code> attribute value to
   * refresh some UI item when loading a page through ajax.
   */
  String DALDATOR_ACTION_AJAX_REFRESH = "ajax-refresh";

  /**
   * The JCMS JS <code>data-daldator-action="modal"</code> attribute value.
   */
  String DALDATOR_ACTION_MODAL = "modal";

  /**
   * The JCMS JS <code>data-daldator-action="toggle:hide"</code> attribute value.
   */
  String DALDATOR_ACTION_TOGGLE_HIDE = "toggle:hide";

  /**
   * The JSON content for the JCMS JS <code>data-daldator-options</code> attribute
   * for which not to scroll after refreshing ("noscroll" : true)
   */
  String DALDATOR_AJAX_OPTION_NOSCROLL = "noscroll";

  /**
   * The JSON content for the JCMS JS <code>data-daldator-options</code> attribute
   * for which not to use history after refreshing ("nohistory" : true)
   */
  String DALDATOR_AJAX_OPTION_NOHISTORY = "nohistory";

  /**
   * The JSON content for the JCMS JS <code>data-daldator-options</code> attribute
   * for which to pass additional HTTP parameters to the refresh URL ("params" :
   * object)
   */
  String DALDATOR_AJAX_OPTION_PARAMS = "params";

}
