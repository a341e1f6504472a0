/*
 * One entry of the member-link whitelist, and also the match result that the selector creates from
 * such an entry. Its domain value is what the selector normalizes and searches for in a member's
 * URL. The label prefers a configured name, and the JSP falls back to a shared member-link
 * template. Copies carry the matched URL set on them.
 */
package com.daldator.jcmsplugin.esn.profile.ui;

import com.daldator.jcmsplugin.esn.ui.UIToStringBuilder;
import com.daldator.util.Util;

import org.apache.log4j.Logger;

// MemberLink-based bean (rendered with template `jcms.resource.include.esn.profile.full.contact-channel.memberLink` by default) 
// is both configured and instantiated using jcmsplugin.esn.profile.member-link-contact.
// property prefix
public class UIMemberLinkPropertyContactChannel

extends UIContactChannel {

  @SuppressWarnings("unused") public static final String REVISION = "$Revision: 111999 $";

  private static final Logger LOGGER = Logger.getLogger(UIMemberLinkPropertyContactChannel.class);

  // SUFFIXES

  public static final String DOMAIN_PROP_SUFFIX = "domain";

  public static final String NAME_PROP_SUFFIX = "name";

  public static final String MEMBER_LINK_CONTACT_CHANNEL_TEMPLATE_PROP = "jcms.resource.include.esn.profile.full.contact-channel.memberLink";

  public UIMemberLinkPropertyContactChannel(String property, ProfileUIInitContext context)
      throws IllegalArgumentException {
    super(property, context);
  }

  public UIMemberLinkPropertyContactChannel(UIMemberLinkPropertyContactChannel uiContactChannel) {
    super(uiContactChannel);
    // The URL is set again after the inherited copy constructor has already copied it; the value
    // is unchanged.
    setUrl(uiContactChannel.getUrl());
  }

  public String getDomain() {
    // Returned raw; the selector does the lowercasing and slash normalization.
    return getPropertyValue(DOMAIN_PROP_SUFFIX);
  }

  @Override
  public String getJsp() {
    // With null as default, a missing "jsp" value triggers the template fallback below.
    String jsp = getPropertyValue("jsp", null);
    if (Util.isEmpty(jsp)) {
      // Fall back to the generic member link template
      return getProperty(MEMBER_LINK_CONTACT_CHANNEL_TEMPLATE_PROP, jsp);
    }

    return jsp;
  }

  @Override
  public String getLabel(String lang) {
    // A configured name replaces the inherited label for every language; otherwise the inherited
    // per-language label is used.
    return Util.getString(getPropertyValue(NAME_PROP_SUFFIX), super.getLabel(lang));
  }

  @SuppressWarnings({ "nls" })
  @Override
  public boolean canInclude() {
    // Exact-class check, so this type is always included even though its parent checks only for
    // its own class.
    if (getClass().equals(UIMemberLinkPropertyContactChannel.class)) {
      return true;
    }
    return super.canInclude();
  }

  // toString()
  @Override
  public String toString() {
    UIToStringBuilder sb = new UIToStringBuilder(this);
    // Adds only the label here, because the inherited toString already lists the image and URL.
    sb.appendSuper(super.toString())
        .append("label(english)", getLabel("en"));
    
    return sb.toString();
  }

}
