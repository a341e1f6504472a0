package com.daldator.jcmsplugin.esn.profile.ui;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcmsplugin.esn.ESNManager;
import com.daldator.jcmsplugin.esn.MemberLink;
import com.daldator.jcmsplugin.esn.profile.MemberLinkContactChannelSelector;
import com.daldator.jcmsplugin.esn.ui.AbstractPropertyUIList;
import com.daldator.jcmsplugin.esn.ui.IUIList;
import com.daldator.jcmsplugin.esn.ui.UIListItemComparator;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Builds the contact channels shown on one member's profile: property-configured channels first,
 * then member links that match the member-link whitelist.
 */
public class UIMemberContactChannelsHandler extends JcmsFormHandler {
  private static final Logger LOGGER = Logger.getLogger(UIMemberContactChannelsHandler.class);
  
  private static final ESNManager ESN_MGR = ESNManager.getInstance();
  
  private Member member;

  private List<IUIContactChannel> contactChannelList = null;
  
  // For {@link MemberLink#getUrl()} contact channels   
  private IUIList<ProfileUIInitContext, ProfileUIInitContext, UIMemberLinkPropertyContactChannel> memberLinkWhiteList = null;
  
  /**
   * Copies the match that the filter stored on each wrapper; it is valid only after
   * initContactChannels has run.
   */
  private Function<UIMemberLinkContactChannelWrapper, UIMemberLinkPropertyContactChannel> wrapperToUIConverter = null;

  private Predicate<? super UIMemberLinkContactChannelWrapper> memberLinkWhiteListFilter = null;
  
  private UIListItemComparator<ProfileUIInitContext,UIMemberLinkPropertyContactChannel> memberLinkChannelsComparator = new UIMemberLinkContactChannelComparator();
  
  //
  // Handler API 
  // 
  
  /**
   * Returns the contact channels as a list built according to the following steps below.
   * 
   * <ol>
   * <li>Step 1: Add all UI entries matching to the {@link #getPropertiesContactChannels() property driven holders}
   *     (i.e. these contact channels whose retrieval is based on their <code>jcmsplugin.esn.profile.full.contact.</code> property prefix)</li>
   * <li>Step 2: Add all UI entries matching the {@link #getMemberLinkContactChannels() memberlink based contact channels}
   *     (i.e. the member's links whose URL matches the memberLink white list), sorted</li>
   * </ol>
   * 
   * Note a <i>contact channel</i> conform to {@link IUIContactChannel} interface.
   * 
   * @return the list of UI contact channels to display in the property 
   *                template
   */
  public List<IUIContactChannel> getContactChannels() {
    // Computed once per handler instance; calling setMember after the first call does not rebuild
    // the list.
    if (contactChannelList == null) {
      contactChannelList = new ArrayList<>();
      // Merge the 2 sets
      contactChannelList.addAll(getPropertiesContactChannels());
      // Order matters: property channels come first, then the sorted member-link channels.
      contactChannelList.addAll(getMemberLinkContactChannels());
      
      if (LOGGER.isDebugEnabled()) {
        logCollection(MessageFormat.format("{0}{1} for {2}", getLogPrefix(), "getContactChannels", JcmsUtil.dataToString(getMember())), contactChannelList);
      }
    }
    
    return contactChannelList;
  }

  //
  // Processing 
  // 

  protected ProfileUIInitContext getUIInitContext() {
    // A new context is built on each call, reflecting the member fields at that time.
    ProfileUIInitContext uiInitContext = new ProfileUIInitContext(channel.getChannelProperties(),
                                                                  channel.getLanguageProperties(),
                                                                  getMember(),
                                                                  getLoggedMember());

    return uiInitContext;
  }

  private void initContactChannels() {
    // The whitelist, the converter and the filter are created together. A null whitelist is the
    // only signal that none of them exist yet.
    if (memberLinkWhiteList == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("{0}initContactChannels: start (for {1})", getLogPrefix(), JcmsUtil.dataToString(getMember())));
      }
      
      ProfileUIInitContext uiInitContext = getUIInitContext();
      
      //
      // Lazy loading of the white list
      // 
      
      memberLinkWhiteList = new AbstractPropertyUIList<ProfileUIInitContext, ProfileUIInitContext, UIMemberLinkPropertyContactChannel>("jcmsplugin.esn.profile.member-link-contact.",
                                                                                                                                        uiInitContext,
                                                                                                                                        uiInitContext) {
        @Override
        protected UIMemberLinkPropertyContactChannel getInstance(String property) {
          return new UIMemberLinkPropertyContactChannel(property, getContext());
        }
      };
      
      List<UIMemberLinkPropertyContactChannel> whiteList = memberLinkWhiteList.getItems();
      
      if (LOGGER.isDebugEnabled()) {
        logCollection(MessageFormat.format("{0}initContactChannels whitelist", getLogPrefix()), whiteList);
      }

      //
      // Init the filter for MemberLink (done once for all)
      // 
      
      // Convert the UI wrapper into a config channel
      wrapperToUIConverter = wrapper -> {
        UIMemberLinkPropertyContactChannel match = wrapper.getMatch();
        return new UIMemberLinkPropertyContactChannel(match);
      };

      // The filter holds the whitelist items as loaded now; later config changes are not seen by
      // this handler.
      memberLinkWhiteListFilter = new MemberLinkContactChannelSelector(whiteList);
    }
  }

  // This represents the first step of getContactChannels() methods. Returns all UI entries matching the 
  // properties starting with 'jcmsplugin.esn.profile.full.contact.'
  
  public Collection<UIContactChannel> getPropertiesContactChannels() {
    // Not cached, unlike getContactChannels; each call rebuilds the list from the properties.
    ProfileUIInitContext uiInitContext = getUIInitContext();
    
    AbstractPropertyUIList<ProfileUIInitContext, ProfileUIInitContext, UIContactChannel> contactChannelList = new AbstractPropertyUIList<ProfileUIInitContext, ProfileUIInitContext, UIContactChannel>("jcmsplugin.esn.profile.full.contact.",
                                                                                                                                                                                                           uiInitContext,
                                                                                                                                                                                                           uiInitContext) {
      @Override
      protected UIContactChannel getInstance(String property) {
        return new UIContactChannel(property, getContext());
      }
    };
    Collection<UIContactChannel> items = contactChannelList.getItems();
    
    if (LOGGER.isDebugEnabled()) {
      logCollection(MessageFormat.format("{0}{1} (for {2})", getLogPrefix(), "getPropertiesContactChannels", JcmsUtil.dataToString(getMember())), items);
    }

    return items;
  }
  
  /**
   * This represents the second step of {@link #getContactChannels()} methods. It returns all {@link MemberLink#getUrl() } based contact channels
   * that match the ones defined using the 
   * <code>jcmsplugin.esn.profile.member-link-contact.</code> property-based contact channels. 
   * 
   * @return the subset of filtered MemberLink (requiring valid URL and an existing JCMS contact channel config)
   */
  @SuppressWarnings("unchecked")
  public Collection<? extends IUIContactChannel> getMemberLinkContactChannels() {
    // Lazy initialization of the white list and its filter
    initContactChannels();
    
    final String logPrefix = getLogPrefix() + "getMemberLinkContactChannels: ";

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("{0}start", logPrefix));
    }

    //
    // Loads all URLs from the member
    // 
    
    List<MemberLink> memberLinks = ESN_MGR.getMemberLinkList(getMember());
    
    if (LOGGER.isDebugEnabled()) {
      logCollection(MessageFormat.format("{0}member''s list (raw) (for {1})", logPrefix, JcmsUtil.dataToString(getMember())), memberLinks);
    }

    // A null link list gives an empty result rather than an error.
    List<UIMemberLinkContactChannelWrapper> wrappers = Collections.emptyList();
    if (memberLinks != null) {
      wrappers = memberLinks.stream()
        .map(UIMemberLinkContactChannelWrapper::new)
        .collect(Collectors.toList());
    }
    
    // The filter sets each wrapper's match, which the converter reads, so the filter must run
    // before the map. Links with no match are dropped.
    Set<UIMemberLinkPropertyContactChannel> validatedMemberLinks = wrappers.stream()
      .filter(memberLinkWhiteListFilter)
      .map(wrapperToUIConverter)
      .collect(Collectors.toSet());

    if (LOGGER.isDebugEnabled()) {
      logCollection(MessageFormat.format("{0}member''s list (validated) (for {1})", logPrefix, JcmsUtil.dataToString(getMember())),
                    validatedMemberLinks);
    }

    //
    // Sorts it using the comparator 
    // 
    
    UIListItemComparator<ProfileUIInitContext,UIMemberLinkPropertyContactChannel> comp = memberLinkChannelsComparator;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("{0}using comparator: {1} (for {2})", logPrefix, comp, JcmsUtil.dataToString(getMember())));
    }
    
    // Never returns null
    Set<UIMemberLinkPropertyContactChannel> memberLinkChannelsList = validatedMemberLinks.stream()
        .collect(Collectors.toCollection(() -> new TreeSet<>(comp)));

    if (LOGGER.isDebugEnabled()) {
      logCollection(MessageFormat.format("{0}member''s list (validated, sorted) (for {1}", logPrefix, JcmsUtil.dataToString(getMember())),
                    memberLinkChannelsList);
    }

    return memberLinkChannelsList;
  }

  
  //
  // Getter/Setters 
  // 

  public Member getMember() {
    return member;
  }

  public void setMember(Member member) {
    this.member = member;
  }


  //
  // Utilities
  // 
  
  private String logPrefix;
  
  private String getLogPrefix() {
    if (logPrefix == null) {
      // Built on first use and reused, so every trace from this handler instance shares one id.
      String id = ServletUtil.generateUniqueDOMId(getRequest(), UIMemberContactChannelsHandler.class.getSimpleName());
      logPrefix = id + "[" + hashCode() + "] ";
    }
    
    return logPrefix;
  }

  /**
   * @param prefix a prefix to add to traces
   * @param c the list to traverse
   */
  protected static void logCollection(String prefix, Collection<?> c) {
    // Logs the size at debug level and each item at trace level, numbering items from 1. A null
    // collection is accepted.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("{0}: items count: {1}", prefix, Util.getSize(c)));
    }
    
    if (LOGGER.isTraceEnabled() && Util.notEmpty(c)) {
      int idx = 0;
      for (Object object : c) {
        idx += 1;
        LOGGER.trace(MessageFormat.format("\titem #{0}: {1}", idx, object));
      }
    }
  }
    
}
