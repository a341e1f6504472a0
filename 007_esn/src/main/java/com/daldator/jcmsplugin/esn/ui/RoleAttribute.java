package com.daldator.jcmsplugin.esn.ui;

/**
 * RoleAttribute allows to define custom built-in Role attribute values.
 * <p>
 * Role attributes can be useful to give more context and semantic for assistive technologies users (e.g. screen readers).
 * </p>
 */
public enum RoleAttribute {

	BUTTON("button"), HEADING("heading"), LIST("list"), LISTITEM("listitem"), PRESENTATION("presentation"), SEPARATOR("separator"), TAB("tab"), TABLIST("tablist");

	private String value;

	private RoleAttribute(String value) {
		this.value = value;
	}

	/**
	 * Returns the attribute value
	 * 
	 * @return attribute value
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * Check for equality between this Role Attribute and a String value.
	 * 
	 * @param value
	 *            the String value to compare with this enum
	 * @return <code>true</code> if the given String has the same representation as this enum
	 */
	public boolean equalsIgnoreCase(String value) {
		return this.value.equalsIgnoreCase(value);
	}

	/**
	 * Returns the RoleAttribute whose value matches the given key, ignoring case. Returns <code>null</code> otherwise.
	 * 
	 * @param key
	 *            the name of a Role Attribute
	 * @return the corresponding {@link RoleAttribute} or null
	 */
	public static RoleAttribute getFromKey(String key) {
		for (RoleAttribute roleAttr : values()) {
			// Matches against the role value, not the enum name, ignoring case, so "button" and
			// "BUTTON" both give BUTTON. A null key never matches, so it returns null.
			if (roleAttr.equalsIgnoreCase(key)) {
				return roleAttr;
			}
		}
		return null;
	}

	/**
	 * Returns the RoleAttribute matching the given value. Returns <code>null</code> otherwise.
	 * 
	 * @param value
	 *            the value of a Role Attribute
	 * @return the corresponding {@link RoleAttribute} or null
	 */
	public static RoleAttribute getFromValue(String value) {
		for (RoleAttribute re : values()) {
			// Unlike getFromKey this is case-sensitive: "Button" returns null. A null value also
			// returns null.
			if (re.getValue().equals(value)) {
				return re;
			}
		}
		return null;
	}
}
