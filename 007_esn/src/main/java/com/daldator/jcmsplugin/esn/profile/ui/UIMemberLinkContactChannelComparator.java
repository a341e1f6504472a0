/*
 * Orders member-link channels by the sort keys of their URLs, compared without case. When two keys
 * tie, the inherited comparison decides. Because the handler collects into a TreeSet with this
 * comparator, two channels for which both steps return 0 are treated as duplicates, and only one
 * is kept.
 */
package com.daldator.jcmsplugin.esn.profile.ui;

import com.daldator.jcmsplugin.esn.profile.ProfileUtil;
import com.daldator.jcmsplugin.esn.ui.UIListItemComparator;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class UIMemberLinkContactChannelComparator
    extends UIListItemComparator<ProfileUIInitContext, UIMemberLinkPropertyContactChannel> {

  public static final String REVISION = "$Revision: 111793 $";

  private static final Logger LOGGER = Logger.getLogger(UIMemberLinkContactChannelComparator.class);
  
  /**
   * Compare 2 channels by their URLs, removing the protocol part and the "www." prefix before comparisons,
   * then falls back to the default comparison.
   */
  @SuppressWarnings("nls")
  @Override
  public int compare(UIMemberLinkPropertyContactChannel o1, UIMemberLinkPropertyContactChannel o2) {
    // NULL checking 
    if (o1 == null) {
      // Nulls sort before any channel, and two nulls compare equal.
      return (o2 == null) ? 0 : -1;
    } else if (o2 == null) {
      return 1;
    }
    
    // Comparison against URLs 
    String u1 = o1.getUrl();
    String u2 = o2.getUrl();

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("compare url1.orig={0} url2.orig={1}", u1, u2));
    }

    String u1Cleaned = ProfileUtil.getSortKey(u1);
    String u2Cleaned = ProfileUtil.getSortKey(u2);

    int ret = u1Cleaned.compareToIgnoreCase(u2Cleaned);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("compare url1.cleaned={0} url2.cleaned={1} -> {2}", u1Cleaned, u2Cleaned, ret));
    }
    
    if (ret != 0) {
      return ret;
    }
    
    // Default 
    ret = super.compare(o1, o2);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("Default to super.compare -> {0}", ret));
    }
    return ret;
  }
}
