/*
 * Accepts only CollaborativeSpace data whose title in a chosen language equals a name taken from a
 * CreateSpaceHandler. The constructor fixes the name, the multilingual name map and the language
 * once, so each isSelected call compares against that snapshot.
 */
package com.daldator.jcmsplugin.collaborativespace.builder;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcmsplugin.collaborativespace.CreateSpaceHandler;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Selects only CollaborativeSpace data whose title in the requested language equals the resolved name. Every other
 * data type is rejected.
 */
public class CSTitleSelector implements DataSelector {

  private static final Logger logger = Logger.getLogger(CSTitleSelector.class);

  protected boolean exactMatch = false;
  
  private final String name;
  private final HashMap<?,?> nameML;
  private final String language;
  
  /**
   * The name starts as getAvailableName(). It is replaced from the multilingual map only when the
   * language differs from the channel language and that name is empty. For example, with a channel
   * language of "en", an available language of "fr" and an empty name, the name becomes
   * nameML.get("fr"). That value may be null, and a null name then never matches.
   */
  public CSTitleSelector(CreateSpaceHandler createSpace) {
    String availableName = createSpace.getAvailableName();
    nameML = createSpace.getAvailableNameML();
    language = createSpace.getAvailableLanguage();
    if (!Util.getString(language,"").equals(Channel.getChannel().getLanguage()) && Util.isEmpty(availableName)) {
      availableName = (String) nameML.get(language);
    }
    name = availableName;
  }

  @Override
  public boolean isSelected(Data d) {
    // Any data that is not a CollaborativeSpace is rejected before the cast below.
    if (!CollaborativeSpace.class.isInstance(d)) {
      return false;
    }

    CollaborativeSpace cs = (CollaborativeSpace) d;

    boolean isSelected;
    
    if (logger.isDebugEnabled()) {
      logger.debug("");
      logger.debug("Searching in \"" + language + "\":");
      logger.debug("\t\tname: " + name);
      logger.debug("\t\tnameML: " + nameML);
      logger.debug("\t\tIt.getTitle: " + cs.getTitle());
      logger.debug("\t\tIt.getTitle(" + language + "): " + cs.getTitle(language));
      logger.debug("\t\tIt.getTitleML: " + cs.getTitleML());
    }
    
    // Compares against getTitle(language), and the match is case-sensitive. A null
    // name never matches, because String.equals(null) is false.
    isSelected = cs.getTitle(language).equals(name);

    if (isSelected && logger.isDebugEnabled()) {
      logger.debug("\tFOUND !"); //$NON-NLS-1$
    }

    return isSelected;
  }

}
