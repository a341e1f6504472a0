package com.daldator.jcmsplugin.esn.ui;

import java.lang.reflect.Field;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * Customized ToStringBuilder for UI items.
 * <p>
 * Based on {@link ReflectionToStringBuilder}, with <code>null</code> fields excluded of string output.
 * </p>
 * 
 * @see ReflectionToStringBuilder
 */
public class UIToStringBuilder extends ReflectionToStringBuilder {

	protected static final Logger LOGGER = Logger.getLogger(UIToStringBuilder.class);
	public static final String REVISION = "$Revision: 112632 $";

	public UIToStringBuilder(Object object) {
		super(object);
	}

	public UIToStringBuilder(Object object, ToStringStyle style) {
		super(object, style);
	}

	@Override
	protected boolean accept(Field field) {
		// Fields accepted by super (static and transient fields are skipped)
		boolean accept = super.accept(field);
		if (!accept) {
			return accept;
		}
		// Fields that hold null on the target object are left out of the output.
		try {
			// Then skip null fields
			return field.get(getObject()) != null;
		} catch (IllegalAccessException illegalAccessException) {
			// A field that cannot be read is kept rather than hidden.
			return accept;
		}
	}

}
