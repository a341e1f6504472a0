/*
 * Jackson-bound description of one portlet placed on a smartphone portal, carrying its id, UI
 * mapping, CSS map, custom class and animation settings. Setting the id also looks the portlet up
 * in the current Channel and fills in the title and image. Deserialization therefore needs a
 * running channel and a current user language. Title and image have no setters, so setId is the
 * only way they get a value.
 */
package com.daldator.jcmsplugin.smartphone.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.daldator.jcms.Channel;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.portlet.PortletSkinable;
import com.daldator.util.Util;

import generated.PortletImage;

import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartPhonePortletMapping {
private String              id;
  private String              title;
  private String              image;

  private SmartPhonePortletUIMapping ui;
  private Map<String, String>     css;
  private String                  customClass;
  private String                  animation;
  private String                  animationDuration;
  /**
   * Primitive, so it reads as false when the JSON omits it.
   */
  private boolean                 animationRepeat;

  public String getId(){
    return id;
  }

  /**
   * If the id names an existing Portlet, its title, in the current user's language, and its
   * image are read from it right away; otherwise they stay unset.
   */
  public void setId(String id){
    Channel channel = Channel.getChannel();
    // When no Portlet has this id, only the id is stored, and title and image keep whatever they
    // already held.
    Portlet portlet = (Portlet) channel.getData(Portlet.class, id);
    if (portlet == null) {
      this.id = id;
      return;
    }
    this.title = portlet.getTitle(channel.getCurrentUserLang());

    // Set image
    String portletImage = portlet instanceof PortletSkinable ? ((PortletSkinable)portlet).getTemplateEntry("jmobile", false).getThumbnailPath() : "";
    // The skin's "jmobile" thumbnail is used only when it is non-empty and the portlet is not a
    // PortletImage. For example, a PortletImage that has a thumbnail still gets getDataImage(),
    // and so does a non-skinable portlet, whose thumbnail path is "".
    this.image = Util.isEmpty(portletImage) || portlet instanceof PortletImage ?
          portlet.getDataImage() : portletImage;
    
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public SmartPhonePortletUIMapping getUi() {
    return ui;
  }

  public void setUi(SmartPhonePortletUIMapping ui) {
    this.ui = ui;
  }

  public Map<String, String> getCss() {
    return css;
  }

  public void setCss(Map<String, String> css) {
    this.css = css;
  }


  public String getCustomClass() {
    return customClass;
  }

  public void setCustomClass(String customClass) {
    this.customClass = customClass;
  }

  public String getAnimation() {
    return animation;
  }

  public void setAnimation(String animation) {
    this.animation = animation;
  }

  public String getAnimationDuration() {
    return animationDuration;
  }

  public void setAnimationDuration(String animationDuration) {
    this.animationDuration = animationDuration;
  }

  public boolean isAnimationRepeat() {
    return animationRepeat;
  }

  public void setAnimationRepeat(boolean animationRepeat) {
    this.animationRepeat = animationRepeat;
  }

  public String getImage() {
    return image;
  }

  @Override
  public String toString() {
    // Only the id is printed, so two mappings that differ in UI, CSS or animation settings look
    // the same in logs.
    return new ToStringBuilder(this)
            .append("id", this.id)
            .toString();
  }
}
