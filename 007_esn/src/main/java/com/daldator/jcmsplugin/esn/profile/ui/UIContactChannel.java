/*
 * Generic property-driven contact channel. Its image comes from a property value, its URL is held
 * in a field that callers set, and its member and member profile come from the context and the ESN
 * manager. Member-link channels extend it and reuse the URL field and the copy constructor.
 */
package com.daldator.jcmsplugin.esn.profile.ui;

import com.daldator.jcms.Member;
import com.daldator.jcmsplugin.esn.ESNManager;
import com.daldator.jcmsplugin.esn.ui.AbstractPropertyUIListItem;
import com.daldator.jcmsplugin.esn.ui.UIToStringBuilder;

import generated.MemberProfile;

import org.apache.log4j.Logger;

// Generic class that matches properties name 
public class UIContactChannel


extends AbstractPropertyUIListItem<ProfileUIInitContext>
    implements IUIContactChannel {

  @SuppressWarnings("unused") public static final String REVISION = "$Revision: 111999 $";

  private static final Logger LOGGER = Logger.getLogger(UIContactChannel.class);

  // SUFFIXES

  public static final String IMAGE_PROP_SUFFIX = "image";

  // Fields

  private String url = "Must be implemented in subclass";

  // Constructor/init

  public UIContactChannel(String property, ProfileUIInitContext context)
      throws IllegalArgumentException {
    super(property, context);
  }

  // Copy constructor

  public UIContactChannel(UIContactChannel uiContactChannel) {
    super(uiContactChannel);
    // Copying the URL field makes a copy show the same link as its source.
    setUrl(uiContactChannel.getUrl());
  }

  //
  // Getters and setters
  //

  public String getImage() {
    return getPropertyValue(IMAGE_PROP_SUFFIX);
  }

  public String getUrl() {
    return this.url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public Member getMember() {
    return getContext().getMember();
  }

  public MemberProfile getMemberProfile() {
    // The profile is looked up through the manager on every call, not cached.
    return ESNManager.getInstance().getMemberProfile(getMember());
  }

  @Override
  public boolean canInclude() {
    // Only instances of exactly this class are always included; subclasses fall back to the
    // inherited rule unless they override it.
    if (getClass().equals(UIContactChannel.class)) {
      return true;
    }
    return super.canInclude();
  }

  // toString()
  @Override
  public String toString() {
    UIToStringBuilder sb = new UIToStringBuilder(this);
    // The English label is part of the output, so toString depends on the label properties being
    // readable.
    sb.appendSuper(super.toString())
        .append("label(english)", getLabel("en"))
        .append("image", getImage())
        .append("url", getUrl());
    return sb.toString();
  }

}
