/*
 * Holds display settings for a header (layout flags, position and colours) as a plain bean that
 * Jackson maps to and from JSON through its getters and setters. Every value except condensed is a
 * free-form string, with no checks on its format.
 */
package com.daldator.jcmsplugin.collaborativespace.ui.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * NON_NULL leaves unset string fields out of the JSON, but condensed is a primitive boolean, so it
 * is always written, as false when never set.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class CsHeaderSettings {
	
	boolean condensed;
	String repeat;
	String mirror;
	String headerPosX;
	String headerPosY;
	String bgColor;
	String titleColor;
	String tabsBgColor;
	String tabsColor;
	String tabsOpacity;
	
	/**
	 * Jackson needs this no-arg constructor to create the object before it calls the setters when
	 * reading JSON.
	 */
	public CsHeaderSettings () {
		
	}
	
	@JsonProperty("condensed")
	public boolean getCondensed() {
		return this.condensed;
	}
	
	public void setCondensed(boolean condensed) {
		this.condensed = condensed;
	}
	
	/**
	 * With no annotation, Jackson takes the key from the getter name, giving "repeat" here and
	 * "mirror" below.
	 */
	public String getRepeat() {
		return this.repeat;
	}
	
	public void setRepeat(String repeat) {
		this.repeat = repeat;
	}
	
	public String getMirror() {
		return this.mirror;
	}
	
	public void setMirror(String mirror) {
		this.mirror = mirror;
	}
	
	/**
	 * Writes the key as posX rather than headerPosX, and posY below follows the same pattern.
	 */
	@JsonProperty("posX")
	public String getHeaderPosX() {
		return this.headerPosX;
	}
	
	public void setHeaderPosX(String headerPosX) {
		this.headerPosX = headerPosX;
	}
	
	@JsonProperty("posY")
	public String getHeaderPosY() {
		return this.headerPosY;
	}
	
	public void setHeaderPosY(String headerPosY) {
		this.headerPosY = headerPosY;
	}
	
	@JsonProperty("bgColor")
	public String getBgColor() {
		return this.bgColor;
	}
	
	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}
	
	@JsonProperty("titleColor")
	public String getTitleColor() {
		return this.titleColor;
	}
	
	public void setTitleColor(String titleColor) {
		this.titleColor = titleColor;
	}
	
	@JsonProperty("tabsBgColor")
	public String getTabsBgColor() {
		return this.tabsBgColor;
	}
	
	public void setTabsBgColor(String tabsBgColor) {
		this.tabsBgColor = tabsBgColor;
	}
	
	@JsonProperty("tabsColor")
	public String getTabsColor() {
		return this.tabsColor;
	}
	
	public void setTabsColor(String tabsColor) {
		this.tabsColor = tabsColor;
	}
	
	@JsonProperty("tabsOpacity")
	public String getTabsOpacity() {
		return this.tabsOpacity;
	}
	
	public void setTabsOpacity(String tabsOpacity) {
		this.tabsOpacity = tabsOpacity;
	}
}
