/*
 * Decides whether a member link's URL belongs to one of the configured whitelist channels, and is
 * applied as a stream filter over member-link wrappers. test lowercases and trims the URL,
 * requires an http or https scheme, then walks the whitelist in order and stops at the first entry
 * whose normalized domain followed by "/" occurs in the URL. On a match it builds a new channel
 * from that entry, gives it the link's original URL and a sort key, and stores it on the wrapper.
 * Callers read that result afterwards through getMatch.
 */
package com.daldator.jcmsplugin.esn.profile;

import com.daldator.jcms.Channel;
import com.daldator.jcmsplugin.esn.profile.ui.UIMemberLinkContactChannelWrapper;
import com.daldator.jcmsplugin.esn.profile.ui.UIMemberLinkPropertyContactChannel;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.List;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class MemberLinkContactChannelSelector implements Predicate<UIMemberLinkContactChannelWrapper> {
    public static final String REVISION = "$Revision$";
    
    private static final Logger LOGGER = Logger.getLogger(MemberLinkContactChannelSelector.class);

    private static final Channel CHANNEL = Channel.getChannel();
    private static final String COMPONENT = MemberLinkContactChannelSelector.class.getSimpleName();

    private static final String HTTP_PROTOCOL_PREFIX_REGEXP = "^http[s]{0,1}://.*";

    //
    // Fields 
    //
    private List<UIMemberLinkPropertyContactChannel> whiteList;

    //
    // Constructor
    // 
    
    /**
     * Filter argument whose domain (using {@link #validate(UIMemberLinkPropertyContactChannel, String)}) matches one of properties within
     * whiteList (whose domain can be retrieved using {@link UIMemberLinkPropertyContactChannel#getDomain()})
     * @param whiteList list of memberlink UI channels
     */
    public MemberLinkContactChannelSelector(List<UIMemberLinkPropertyContactChannel> whiteList) {
        // The list is kept as passed, and its order decides which entry wins when several domains
        // fit one URL.
        this.whiteList = whiteList;
    }
    
    //
    // Processing
    // 
    
    @Override
    public boolean test(UIMemberLinkContactChannelWrapper ml) {
        // A null wrapper is never selected and leaves nothing to match.
        if (ml == null) {
            return false;
        }

        String mUrl = ml.getLink().getUrl();
        if (Util.isEmpty(mUrl)) {
            return false;
        }

        String cleanUrl = Util.getString(mUrl, "").toLowerCase().trim();
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format("{0}url:    {1}", getLogPrefix(), cleanUrl));
        }
        
        // Links without an http or https scheme are rejected before any whitelist entry is tried.
        if (!cleanUrl.matches(HTTP_PROTOCOL_PREFIX_REGEXP)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(MessageFormat.format("{0}test -> false (not an http URL)", getLogPrefix(), cleanUrl));
            }
            return false;
        }

        boolean found = false;
        // Only the first valid entry is kept because of the break below, so later entries that
        // also match are ignored.
        for (UIMemberLinkPropertyContactChannel uiChannel : whiteList) {

            // Each entry's domain is normalized again on every call, so config changes apply
            // without rebuilding the selector.
            boolean isValid = validate(uiChannel, cleanUrl);
            if (!isValid) {
                continue;
            }
            
            // Create a NEW instance based on the white list entry,
            // patch and return the new one.
            UIMemberLinkPropertyContactChannel match = new UIMemberLinkPropertyContactChannel(uiChannel);
            // Keep track of the UI channel where match succeed 
            ml.setMatch(match);

            // Puts the original ML url so that the UI can display it as is
            match.setUrl(mUrl);

            // Stores a "sort key"
            String sortKey = ProfileUtil.getSortKey(cleanUrl);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(MessageFormat.format("{0}Using sortKey: {1}", getLogPrefix(), sortKey));
            }
            match.setSortKey(sortKey);

            found = true;
            break;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format("{0}test -> {1}", getLogPrefix(), found));
        }
        
        return found;
    }

    private boolean validate(UIMemberLinkPropertyContactChannel uiChannel, String url) {
        if (Util.isEmpty(url)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(MessageFormat.format("{0}validate: return false: memberLink url is empty", getLogPrefix()));
            }
            return false;
        }

        UIMemberLinkPropertyContactChannel temp = new UIMemberLinkPropertyContactChannel(uiChannel.getProperty(),
                                                                                         uiChannel.getContext());
        // A missing domain becomes an empty string, ends up as "/", and so is found in any URL
        // that passed the http check.
        String propDomain = Util.getString(temp.getDomain(), "");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format("{0}validate: domain: step1 raw property domain {1}", getLogPrefix(), propDomain));
        }

        propDomain = propDomain.toLowerCase().trim();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format("{0}validate: domain: step2 {1}", getLogPrefix(), propDomain));
        }

        // Stripping every trailing slash before adding one keeps "a.com", "a.com/" and "a.com///"
        // equivalent.
        propDomain = propDomain.replaceAll("[/]*$", "");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format("{0}validate: domain: step3 {1}", getLogPrefix(), propDomain));
        }

        propDomain += "/";
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format("{0}validate: domain: step4 final property domain to validate: {1}", getLogPrefix(), propDomain));
        }

        return (url.indexOf(propDomain) != -1);
    }

    //
    // Utilities 
    // 
    
    private static String getLogPrefix() {
        // The prefix is rebuilt from the current request on each call, so log lines carry that
        // request's identity.
        HttpServletRequest req = CHANNEL.getCurrentServletRequest();
        return ProfileDisplayHandler.getLoggerPrefix(req) + COMPONENT + ": ";
    }

}
