/*
 * Decides whether a JSP can be included, builds dotted property keys, and picks the property
 * resolver and path resolution by the "daldator.junit" system property. canIncludeJsp rejects
 * empty paths and, when existence is required, checks the file that getRealPath resolves.
 */
package com.daldator.jcmsplugin.esn.ui;

import com.daldator.jcms.Channel;
import com.daldator.util.Util;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * UIUtil provides some util methods
 *
 */
public class UIUtil {

	protected static final Logger LOGGER = Logger.getLogger(UIUtil.class);

	/**
	 * This form always requires the file to exist.
	 */
	public static boolean canIncludeJsp(String jsp, String propertyName) {
		return canIncludeJsp(jsp, propertyName, true);
	}

	public static boolean canIncludeJsp(String jsp, String propertyName, boolean mustExist) {
		String jspPath = jsp;
		if (Util.isEmpty(jsp)) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("cannot include JSP: JSP path is empty'" + jspPath + "' (property '" + propertyName + "')");
			}
			return false;
		}

		// A missing file is logged as a warning, not trace.
		if (mustExist) {
			File jspFile = new File(getRealPath(jsp));
			boolean exists = jspFile.exists();
			if (!exists) {
				LOGGER.warn("cannot include JSP: file not found '" + jspFile.getAbsolutePath() + "' (property '" + propertyName + "')");
			}
			return exists;
		} else {
			return true;
		}
	}
	
	/**
	 * Little helper to generate property key
	 */
	public static String getProperty(String basKey, String suffix) {
		// Example: ("tab", "jsp-validate") gives "tab.jsp-validate"; an empty suffix returns the
		// base key unchanged.
		if (Util.isEmpty(suffix)) {
			return basKey;
		} else {
			return basKey + "." + suffix;
		}
	}
	
	protected static PropertyResolver getPropertyResolver(IJspUIContext uiContext) {
		if (isJunit()) {
			return new JUnitPropertyResolver(uiContext);
		} else {
			return new JcmsPropertyResolver();
		}
	}
	
	protected static boolean isJunit() {
		// The system property "daldator.junit" set to true switches both the property resolver and
		// the path resolution.
		return Util.toBoolean(System.getProperty("daldator.junit"), false);
	}
	
	protected static String getRealPath(String jsp) {
		// Under the junit flag the path is checked relative to the working directory.
		return isJunit() ? jsp : Channel.getChannel().getRealPath(jsp);
	}
}
