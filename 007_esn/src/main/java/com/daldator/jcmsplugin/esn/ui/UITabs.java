package com.daldator.jcmsplugin.esn.ui;

import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Generic implementation for UI Tab system.
 * <p>
 * An {@link UITabs} instance manages a list of {@link UITab}. These tabs are shown as navigation tabs with JSP include.
 * </p>
 * <p>
 * When initializing the tabs system you have to use {@link #refresh(HttpServletRequest)} and perform JSP includes firstly on active tab {@link #isActive(UITab, HttpServletRequest)} and after other tabs.
 * </p>
 * <p>
 * When the tabs system is displayed, the request attribute <code>esn-tabs-show-tab-${property}</code> can be set with the tab <code>property</code> to show the target inside a specific tab. This feature is re-usable from the given {@link #showTabTarget(HttpServletRequest, UITab)} method.
 * </p>
 * @param <C>
 *      context inside tab validation JSP can access from an uiContext data.
 */
public class UITabs<C extends IJspUIContext> extends AbstractPropertyUIList<C, IJspUIContext, UITab> {

	protected static final Logger LOGGER = Logger.getLogger(UITabs.class);

	/** Request attribute name prefix used to show a target in a tab */
	public static final String SHOW_TAB_REQUEST_ATTR_PREFIX = "esn-tabs-show-tab-";
	/** Request attribute name used to store active UITab */
	public static final String TAB_REQUEST_ATTR             = "esn-tab";

	/**
	 * Only refresh(req) sets this flag, and only ever to true.
	 */
	private boolean            isAnyActive                  = false;

	/**
	 * Default constructor to create tab system
	 * @param id
     *          tab system DOM ID
	 * @param context
     *          context used to load tab validation JSP.
	 * @param itemContext
     *          context forwarded to used to load items (tabs).
	 * @see AbstractPropertyUIList#AbstractPropertyUIList(String, IUIContext, IUIContext)
	 */
	public UITabs(String id, C context, IJspUIContext itemContext) {
		super(id, context, itemContext);
	}

	/**
	 * Copy constructor
	 * 
	 * @param uiTabs
	 *            the UITabs to be copied
	 */
	public UITabs(UITabs<C> uiTabs) {
		super(uiTabs);
	}

	@Override
	protected UITab getInstance(String property) {
		return new UITab(property, getItemContext());
	}

	/**
	 * Refresh the tabs from the current HTTP request.
	 * <p>
	 * Check tab validation JSP to eval enable state ({@link IUIEnabled#isEnabled(HttpServletRequest)}) and init active tab ({@link UITab#isActive(HttpServletRequest)}).
	 * </p>
	 * <p>
	 * <strong>This method must be used</strong> on page initialization.
	 * </p>
	 *
	 * @param req
	 *            The current HTTP request
	 */
	public void refresh(HttpServletRequest req) {
		List<UITab> uiTabs = getItems();
		// Without items there is nothing to filter, and isAnyActive keeps its value.
		if (uiTabs == null) {
			return;
		}
		
		Predicate<UITab> enabledPredicate = uiTab -> uiTab.isEnabled(req);
		// Builds a new list of enabled tabs. setItems then drops disabled tabs from this instance
		// for good.
		List<UITab> filteredUiTabs = Stream.of(uiTabs.toArray(new UITab[0]))
						            .filter(enabledPredicate)
						            .collect(Collectors.toList());
		
		setItems(filteredUiTabs);
		
		// A field is used because a lambda cannot assign a local. The |= keeps the flag true once
		// any tab matched, and every tab is still evaluated.
		Consumer<UITab> checkActiveConsumer = p -> { isAnyActive |= p.isActive(req);};
		
		// Only enabled tabs are checked, so a disabled tab named in the request never sets
		// isAnyActive, and the first enabled tab becomes the default.
		filteredUiTabs.stream().forEach(checkActiveConsumer);	
	}

	/**
	 * Retrieve the active tab from HTTP request.
	 * <p>
	 * Active tab can be set with {@link #TAB_REQUEST_ATTR} as an attribute from request initialization.
	 * </p>
	 * @param req
	 * 			  the current HTTP request
	 * @return active UITab
	 */
	public UITab getActiveTab(HttpServletRequest req) {
		if (req == null) {
			return null;
		}
		String tabReguestAttrName = TAB_REQUEST_ATTR;
		// An absent attribute gives null. Any non-UITab value makes the cast throw
		// ClassCastException.
		Object tabRequestAttrValue = req.getAttribute(tabReguestAttrName);
		UITab tab =  (UITab)tabRequestAttrValue;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(MessageFormat.format("getActiveTab: retrieved tab attr: {0}={1}", tabReguestAttrName, tabRequestAttrValue));
		}
		return tab;
	}

	/**
	 * Check if the given tab is the initially active tab according to HTTP request
	 * 
	 * @param uiTab
	 *            the UITab to be tested
	 * @param req
	 *            the current HTTP request
	 */
	public boolean isActive(UITab uiTab, HttpServletRequest req) {
		if (uiTab == null) {
			return false;
		}
		boolean active = uiTab.isActive(req);
		// The first tab is active by default only when no tab matched the request. This relies on
		// refresh(req) having run first.
		if (!this.isAnyActive() && !active && this.isFirst(uiTab)) {
			active = true;
		}
		return active;
	}

	/**
	 * Check if one of tabs is active according to the HTTP request associated to this UI tabs
	 * 
	 * @return <code>true</code> if one tab is active
	 */
	public boolean isAnyActive() {
		return this.isAnyActive;
	}

	/**
	 * Check if the given tab is the first tab
	 * 
	 * @param uiTab
	 *            the UITab to check
	 */
	public boolean isFirst(UITab uiTab) {
		if (uiTab == null) {
			return false;
		}

		// getItems() must be non-null here, since iterator() is called on it directly.
		Iterator<UITab> uiTabs = this.getItems().iterator();
		// if the first element is our exact tab return true
		if (uiTabs.hasNext()) {
			UITab firstTab = uiTabs.next();
			// Tabs are compared by property, so a copy with the same property also counts as
			// first.
			if (firstTab.getProperty().equals(uiTab.getProperty())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if target should be displayed in the given tab.
	 * <p>
	 * Try to retrieve the request attribute <code>esn-tabs-show-tab-</code> followed by the tabs property to check if target can be forwarded to include in this tab.
	 * </p>
	 * <p>
	 * Also check the request attribute <code>esn.showXXX</code> (where XXX is equal to {@link UITab#getId()}.
	 * <p>
	 * <strong>This method must be used</strong> when doing dynamic include to render result inside the corresponding tab.
	 * </p>
	 * @param req
	 *            the current HTTP request
	 * @param uiTab
	 *            the target tab
	 * @return true if target should be forwarded to include in the given uiTab
	 */
	public boolean showTabTarget(HttpServletRequest req, UITab uiTab) {
		if (req == null || uiTab == null) {
			// no show target detected here
			return false;
		}
		// The attribute name uses this tab system's property, and its value names a tab property.
		// For example, "esn-tabs-show-tab-profile" = "activity" shows the target in the tab with
		// property "activity".
		String showTabAttrName = SHOW_TAB_REQUEST_ATTR_PREFIX + this.getProperty();
		String showTabAttrValue = Util.toString(req.getAttribute(showTabAttrName), "");
		boolean shown = Util.notEmpty(showTabAttrValue) && uiTab.getProperty().equals(showTabAttrValue);
		if (shown) {
			return shown;
		}
		
		// The fallback attribute is read with Util.toBoolean, defaulting to false when absent.
		String showUiAttrName = "esn.show" + Util.recapitalize(uiTab.getId());
		return Util.toBoolean(req.getAttribute(showUiAttrName), false);
	}

}
