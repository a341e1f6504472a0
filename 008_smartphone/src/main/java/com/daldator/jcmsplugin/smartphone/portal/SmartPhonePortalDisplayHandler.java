/*
 * Chooses which SmartPhonePortal a page shows and supplies that portal's mapping, JavaScript and
 * CSS. Request setters may give a portal id, a preview portal and a structure. When no portal was
 * set, init falls back first to the preview portal and then to the logged member's home portal.
 * Every call to the manager or utils gets a preview flag that is true when previewPortal is
 * non-null. A set structure replaces the portal's own JS and CSS, and also its mapping for members
 * who can work on the portal.
 */
package com.daldator.jcmsplugin.smartphone.portal;

import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcmsplugin.smartphone.SmartPhoneCtxMenuManager;
import com.daldator.jcmsplugin.smartphone.json.SmartPhonePortalMapping;
import com.daldator.util.Util;

import generated.SmartPhonePortal;

import java.util.Set;

/**
 * <p>Handler for Portal Display in SmartPhone Plugin.
 */
public class SmartPhonePortalDisplayHandler extends JcmsFormHandler {

  protected SmartPhonePortal mobilePortal;
  private SmartPhonePortal previewPortal = null;
  private SmartPhonePortalStructure structure;

  public SmartPhonePortalDisplayHandler() {
    super();
  }

  public void setMobilePortal(String pid) {
    // The cast throws ClassCastException if the id names a publication of another type.
    mobilePortal = (SmartPhonePortal) channel.getPublication(pid);
  }

  @Override
  protected void init() {
    if (Util.isEmpty(getAvailableMobilePortal())) {
      // The preview portal takes priority. With a portal id unset and a preview set, the preview
      // is displayed. With neither set, the home portal is displayed.
      mobilePortal = getAvailablePreviewPortal() != null ? previewPortal : SmartPhonePortalManager.getInstance().getHomePortal(getLoggedMember());
    }
    super.init();
  }

  public boolean canReadPortal() {
    // The portal is dereferenced with no null check, so callers rely on init having resolved one.
    return getAvailableMobilePortal().canBeReadBy(getLoggedMember());
  }

  public SmartPhonePortal getAvailableMobilePortal() {
    return mobilePortal;
  }

  public Set<SmartPhoneCtxMenuManager.CtxMenuItem> getCtxMenuItems() {
    return SmartPhoneCtxMenuManager.getInstance().getPortalCtxMenuItems();
  }


  // Use the structure mapping when a structure is set and editable, otherwise the portal mapping
  public SmartPhonePortalMapping getMobilePortalMapping() {

    // Anonymous visitors (null loggedMember) always get the stored mapping, even when a structure
    // is set.
    if (structure != null && loggedMember != null && loggedMember.canWorkOn(getAvailableMobilePortal())) {
      return SmartPhonePortalUtils.jsonToPortalMapping(structure.getJsonStructure());
    }

    // The second argument is true only when a preview portal was set.
    return SmartPhonePortalManager.getInstance().getPortalMapping(getAvailableMobilePortal(), getAvailablePreviewPortal() != null);
  }

  public String getSmartPhonePortalJs() {
    if (Util.notEmpty(structure)) {
      return SmartPhonePortalUtils.getSmartPhonePortalStructureJS(structure);
    }

    return SmartPhonePortalUtils.getSmartPhonePortalJs(mobilePortal, previewPortal != null);
  }

  public String getSmartPhonePortalCss() {
    if (Util.notEmpty(structure)) {
      return SmartPhonePortalUtils.getSmartPhonePortalStructureCss(structure);
    }

    return SmartPhonePortalUtils.getSmartPhonePortalCss(mobilePortal, previewPortal != null);
  }

  public SmartPhonePortalStructure getAvailableStructure() {
    return structure;
  }

  @SuppressWarnings("unused")
  public void setStructure(String structureVid) {
    // The vid is resolved through the manager, not looked up directly on the channel.
    this.structure = SmartPhonePortalManager.getInstance().getPortalStructure(structureVid);
  }

  public SmartPhonePortal getAvailablePreviewPortal() {
    return previewPortal;
  }

  @SuppressWarnings("unused")
  public void setPreviewPortal(String previewPortalVid) {
    this.previewPortal = (SmartPhonePortal) channel.getPublication(previewPortalVid);
  }

}
