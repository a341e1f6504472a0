/*
 * Narrows the inherited collaborative-space selection to spaces found among a typology category's
 * CollaborativeSpace publications. These are fetched once for the given member when the selector
 * is built.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;

import generated.CollaborativeSpace;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Selects the collaborative spaces classified in a given typology category.
 * 
 */
public class CSTypologySelector extends CSCollaborativeSpaceSelector {

    private static final Logger LOGGER = Logger.getLogger(CSTypologySelector.class);

    private Set<? extends Publication> pubSet = null;

    public CSTypologySelector(Category typology, Member mbr) {
        super(mbr);
        if (typology != null) {
            pubSet = typology.getPublicationSet(CollaborativeSpace.class, mbr);
        }
    }

    @Override
    public boolean isSelected(Data data) {

        // check if data is valid
        if (!isValid(data)) {
            return false;
        }

        // pubSet stays null when no typology was given, so every item that passes isValid is
        // selected.
        CollaborativeSpace space = getCollaborativeSpace(data);

        // filter by typology
        if (pubSet != null && !pubSet.contains(space)) {
            return false;
        }

        return true;
    }

}
