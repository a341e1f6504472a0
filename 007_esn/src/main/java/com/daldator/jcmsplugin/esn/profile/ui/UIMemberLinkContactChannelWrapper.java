package com.daldator.jcmsplugin.esn.profile.ui;

import com.daldator.jcmsplugin.esn.MemberLink;

/**
 * 
 * Simple temp component for filtering predicate
 *
 */
public class UIMemberLinkContactChannelWrapper {
    public static final String REVISION = "$Revision$";
    
    //
    // Fields 
    // 
    
    private MemberLink link;
    
    /**
     * Null until the selector accepts the link; it then holds a copy of the matching whitelist
     * entry.
     */
    private UIMemberLinkPropertyContactChannel match;
    
    //
    // Constructor
    //
    
    public UIMemberLinkContactChannelWrapper(MemberLink ml) {
        super();
        this.link = ml;
    }
    
    //
    // Getter/Setter 
    // 

    public MemberLink getLink() {
        return link;
    }

    /**
     * Tell that {@link #getLink()} did match {@code m}
     * 
     * @param m the matched config channel
     */
    public void setMatch(UIMemberLinkPropertyContactChannel m) {
        // Set by the selector; the handler's converter copies this value again.
        this.match = m;
    }

    public UIMemberLinkPropertyContactChannel getMatch() {
        return match;
    }
}
