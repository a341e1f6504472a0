package com.daldator.jcmsplugin.esn.ui;

import com.daldator.jcms.HttpUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * Tab item for a list of tabs.
 * <p>
 * Points to a JSP page with an {@link IJspUIContext} and will be display as one nav-tab.
 * </p>
 * <p>
 * The page will be shown while the request parameter {@link #getParamName()} will be equal to {@link #getParamValue()}.
 * </p>
 */
public class UITab extends AbstractPropertyUIListItem<IJspUIContext> implements IUIRefreshable {

	protected static final Logger LOGGER                             = Logger.getLogger(UITab.class);

	/** Default prefix for HTTP parameters used to switch tabs */
	protected static final String DEFAULT_TAB_HTTP_PARAM_PREFIX      = "esn-ui-tab-";

	public static final String    VALIDATION_JSP_PROP_SUFFIX         = "jsp-validate";

	private String       paramName;
	private String       url;
	private String       refreshUrl;

	/**
	 * Default constructor
	 * 
	 * @param id
	 *            the HTML id attribute
	 * @param context
	 *            the JSP context to be retrieved with get(key)
	 */
	public UITab(String id, IJspUIContext context) {
		super(id, context);
	}

	/**
	 * Copy constructor
	 * 
	 * @param uiTab
	 *            the UITab to be copied
	 */
	public UITab(UITab uiTab) {
		super(uiTab);
	}

	/**
	 * Check if this tab should be active
	 * 
	 * @param req
	 *            the current HTTP request
	 */
	public boolean isActive(HttpServletRequest req) {
		String paramName = getParamName();
		// Defaults to inactive. It is active only with a request, a non-empty param name, and a
		// request value equal to getParamValue().
		boolean active = false;
		if (req == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Cannot init active tab: request is null");
			}
		} else if (Util.isEmpty(paramName)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Cannot init active tab: tab param name is empty");
			}
		} else {
			// HttpUtil.getAlphaNumParameter is read with a default, so an absent parameter never
			// equals a tab value that differs from that default.
			String alphaNumParameter = HttpUtil.getAlphaNumParameter(req, paramName, "");
			active = getParamValue().equals(alphaNumParameter);
		}
		return active;
	}

	/**
	 * Retrieve the URL for the tab
	 * 
	 * @param req
	 *            the current HTTP request
	 */
	public String getUrl(HttpServletRequest req) {
		// A URL set through setUrl wins over the generated one. Leaving it null keeps the default.
		if (url != null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(MessageFormat.format("getUrl: custom URL: {0}", url));
			}
			return url;
		}
		// The default is the current URL with getParamName() set to getParamValue(), so following
		// it makes isActive(req) true for this tab.
		String defaultUrl = ServletUtil.getUrlWithUpdatedParam(req, getParamName(), getParamValue());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(MessageFormat.format("getUrl: default URL: {0}", defaultUrl));
		}
		return defaultUrl;
	}

	/**
	 * Provide the URL that can be use to refresh the UI item through an AJAX request with HTML as response.
	 * 
	 * @return The URL that can be used to refresh the UI item using an AJAX request expecting HTML as response or null.
	 */
	@Override
	public String getRefreshUrl() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(MessageFormat.format("getRefreshUrl: {0}", refreshUrl));
		}
		return refreshUrl;
	}

	/**
	 * Left null, getRefreshUrl() returns null.
	 */
	public void setRefreshUrl(String refreshUrl) {
	    this.refreshUrl = refreshUrl;
	}

	/**
	 * Check if we can include the JSP to validate tab
	 */
	public boolean canIncludeValidationJsp() {
		String validationJsp = getValidationJsp();
		if (LOGGER.isDebugEnabled()) { LOGGER.debug("Validating TAB: " + getProperty());}
		if (Util.notEmpty(validationJsp)) {
			boolean checkFileExists = true;
			if (LOGGER.isDebugEnabled()) { LOGGER.debug("Tab validation JSP: " + validationJsp);}			
			// checkFileExists is true, so a configured validation JSP must also be present on disk
			// for the tab to be includable.
			boolean canIncludeJsp = canIncludeJsp(validationJsp, getPropertyKey(VALIDATION_JSP_PROP_SUFFIX), checkFileExists);
			if (LOGGER.isDebugEnabled()) { LOGGER.debug("Tab validation JSP can be included? " + canIncludeJsp);}						
			return canIncludeJsp;
		}
		// No validation JSP configured means the tab cannot be validated through a JSP.
		return false;
	}

	/**
	 * Retrieve validation JSP page to be included.
	 * 
	 * @return the include path
	 */
	public String getValidationJsp() {
		// Reads the property suffixed "jsp-validate". Returns null when it is unset.
		return getPropertyValue(VALIDATION_JSP_PROP_SUFFIX, null);
	}

	/**
	 * Retrieve the default parameter value
	 * 
	 * @return the parameter value
	 */
	public String getParamValue() {
		// The id is used, with getProperty() as the Util.getString fallback.
		return Util.getString(this.getId(), this.getProperty());
	}

	/**
	 * Retrieve the parameter name to use when generate a new URL to show this tab.
	 * <p>
	 * If the parameter name was not set (see {@link #setParamName(String)}), a default value based on tab property will be returned.
	 * </p>
	 * 
	 * @return the request parameter name
	 */
	public String getParamName() {
		// Both null and empty fall back to the default, so setParamName("") restores it.
		if (Util.isEmpty(this.paramName)) {
			return getDefaultTabParamName(this.getProperty());
		} else {
			return this.paramName;
		}
	}

	/**
	 * Override the default parameter name
	 * <p>
	 * By default {@link #getParamName()} will return a parameter name based on tab {@link #getProperty()}.
	 * </p>
	 * 
	 * @param paramName
	 *            the new parameter name
	 */
	public void setParamName(String paramName) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(MessageFormat.format("setParamName: override tab''s parameter name by: {0}", paramName));
		}
		this.paramName = paramName;
	}

	/**
	 * Override the default URL
	 * <p>
	 * By default {@link #getUrl(HttpServletRequest)} will return the current page URL with updated parameter {@link #getParamName()} to {@link #getParamValue()}.
	 * </p>
	 * 
	 * @param url
	 *            the new tab URL
	 */
	public void setUrl(String url) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(MessageFormat.format("setUrl: override tab''s url by {0}", url));
		}
		this.url = url;
	}

	/**
	 * Retrieve the default HTTP tab parameter name for a tab with the given property
	 * <p>
	 * HTTP parameters name will be prefixed by {@link #DEFAULT_TAB_HTTP_PARAM_PREFIX}
	 * </p>
	 * 
	 * @param property
	 *            the tab property
	 * @return the tab parameter name
	 */
	private static String getDefaultTabParamName(String property) {
		// Property "files" gives "esn-ui-tab-files". A null property gives "esn-ui-tab-null"
		// through string concatenation.
		return DEFAULT_TAB_HTTP_PARAM_PREFIX + property;
	}

	@Override
	public String toString() {
		// UIToStringBuilder drops null fields, so an unset url, paramName or refreshUrl is left
		// out of the output.
		return new UIToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.appendSuper(super.toString())
				.append("validationJsp", getValidationJsp())
				.toString();
	}

}
