/*
 * Builds a profile's tabs, and lets a tab sit at a different position when the profile's member is
 * a contact. For contacts, getInstance reads the tab's "index.contact" sub-property and, when it
 * is set, replaces the tab's normal index with it.
 */
package com.daldator.jcmsplugin.esn.profile.ui;

import com.daldator.jcms.Member;
import com.daldator.jcmsplugin.esn.ui.UITab;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * ESN specific implementation of UI Tabs.
 * 
 */
public class UITabs extends com.daldator.jcmsplugin.esn.ui.UITabs<ProfileUIInitContext> {

  public final static String REVISION = "$Revision: 111769 $";

  private static final Logger LOGGER = Logger.getLogger(UITabs.class);

  private static final String INDEX_CONTACT_SUFFIX_PROP = "contact";

  public UITabs(String property, ProfileUIInitContext context) {
    super(property, context, context);
  }

  @Override
  protected UITab getInstance(String property) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("{0}start", logPrefix("getInstance")));
    }
    UITab instance = new UITab(property, getContext());
    // A null member is treated like a non-contact, so the tab keeps its default index.
    Member member = getContext().getMember();

    /*
     * Tab placement can be changed for contacts
     */
    if (member != null && member.isContact()) {
      // The old index is only kept for the trace message below.
      int oldIdx = instance.getIndex();
      /*
       * Grab tab's index value for Contacts.
       */
      String suffix = "index." + INDEX_CONTACT_SUFFIX_PROP;
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("{0}contact case: override property with suffix: {1}", logPrefix("getInstance"), suffix));
      }
      // -1 marks the property as absent; the tab then keeps its existing index.
      int index = instance.getIntegerProperty(suffix, -1);
      if(index != -1){
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(MessageFormat.format("{0}contact case: override index from {1} to {2}", logPrefix("getInstance"), oldIdx, index));
        }
        instance.setIndex(index);
      }
    }
    return instance;
  }
  
}
