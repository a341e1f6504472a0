// Stand-in for the host's JPortalEditPortletUIHandler (not in the repo): the JPortal editor's form changing how
// a portlet is shown (skin, template, display title, skin header/footer): the edited portlet (editedPortlet) and
// the form of its type (editPortletHandler), updated on opUpdateUI.
package com.daldator.jcms.jportal;

import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.portlet.EditPortalElementHandler;
import com.daldator.jcms.portlet.EditPortletSkinableHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.util.Util;

import generated.AbstractPortletSkinable;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPortalEditPortletUIHandler extends JcmsFormHandler {

  protected PortalElement editedPortlet;
  protected EditPortalElementHandler editPortletHandler;
  protected String template;
  protected String skin;
  protected boolean opUpdateUI;
  protected AbstractJPortal jportal;

  public void setEditedPortlet(String id) {
    editedPortlet = channel.getData(PortalElement.class, id);
    editPortletHandler = editedPortlet instanceof AbstractPortletSkinable ? new EditPortletSkinableHandler() : new EditPortalElementHandler();
    editPortletHandler.setId(id);
  }

  public PortalElement getAvailableEditedPortlet() {
    return editedPortlet;
  }

  public EditPortalElementHandler getEditPortletHandler() {
    return editPortletHandler;
  }

  public boolean isSkinablePortlet() {
    return editedPortlet instanceof AbstractPortletSkinable;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  public void setSkin(String skin) {
    this.skin = skin;
  }

  public String getSkin() {
    return skin != null || !isSkinablePortlet() ? skin : ((AbstractPortletSkinable) editedPortlet).getSkin();
  }

  public boolean isSkinSelected(TypeTemplateEntry entry) {
    return entry != null && entry.getName().equals(getSkin());
  }

  public void setOpUpdateUI(String v) {
    opUpdateUI = v != null;
  }

  public boolean isOpUpdateUI() {
    return opUpdateUI;
  }

  @Override
  public boolean processAction() throws IOException {
    if (validateUpdateUI()) {
      return performUpdateUI();
    }
    return false;
  }

  /** The JPortal the editor shows the portlet in (page parameter jportal). */
  public void setJportal(String id) {
    jportal = channel.getData(AbstractJPortal.class, id);
  }

  /** Only a member who may work on the JPortal shown (else on the edited portlet) changes how it is shown. */
  protected boolean validateUpdateUI() {
    return opUpdateUI && editedPortlet != null && loggedMember != null && loggedMember.canWorkOn(jportal != null ? jportal : editedPortlet);
  }

  /** Whether the update writes the portlet itself (a subclass keeping the values elsewhere says no). */
  protected boolean updatePortlet() {
    return true;
  }

  /** The skin and template chosen go to the portlet's update instance, checked then written. */
  protected boolean performUpdateUI() {
    if (!updatePortlet()) {
      return true;
    }
    PortalElement copy = (PortalElement) editedPortlet.getUpdateInstance();
    if (skin != null && copy instanceof AbstractPortletSkinable) {
      ((AbstractPortletSkinable) copy).setSkin(skin);
    }
    if (template != null) {
      copy.setTemplates(new String[] { "box." + template });
    }
    return processStatus(copy.checkAndPerformUpdate(loggedMember));
  }

  /** The templates of the edited portlet's box usage. */
  public Set<TypeTemplateEntry> getBoxTemplateSet() {
    Set<TypeTemplateEntry> set = editedPortlet == null ? null : channel.getTypeEntry(editedPortlet.getClass()).getTemplateEntrySet("box");
    return set == null ? new LinkedHashSet<TypeTemplateEntry>() : set;
  }

  public String getSkinHeaderIcon() {
    return EditPortletSkinableHandler.getSkinableField(editedPortlet, "skinHeaderIcon");
  }

  public String getSkinHeaderIconColor() {
    return EditPortletSkinableHandler.getSkinableField(editedPortlet, "skinHeaderIconColor");
  }

  public String getSkinHeaderButtonLink() {
    return EditPortletSkinableHandler.getSkinableField(editedPortlet, "skinHeaderButtonLink");
  }

  public String getSkinFooterButtonLink() {
    return EditPortletSkinableHandler.getSkinableField(editedPortlet, "skinFooterButtonLink");
  }

  public String getSkinFooterButtonAlign() {
    return EditPortletSkinableHandler.getSkinableField(editedPortlet, "skinFooterButtonAlign");
  }

  public boolean isSkinHeaderIconDisplay() {
    return Util.notEmpty(getSkinHeaderIcon());
  }

  public boolean isSkinHeaderSubTextDisplay() {
    return Util.notEmpty(EditPortletSkinableHandler.getSkinableField(editedPortlet, "skinHeaderSubText"));
  }

  public boolean isSkinHeaderButtonDisplay() {
    return Util.notEmpty(EditPortletSkinableHandler.getSkinableField(editedPortlet, "skinHeaderButtonLabel"));
  }

  public boolean isSkinFooterButtonDisplay() {
    return Util.notEmpty(EditPortletSkinableHandler.getSkinableField(editedPortlet, "skinFooterButtonLabel"));
  }

  /** The posted values of an array field by language (one array a language). */
  public java.util.HashMap<String, String[]> getMultilingualMLMapArray(TypeFieldEntry entry, String[] values) {
    java.util.HashMap<String, String[]> map = new java.util.HashMap<String, String[]>();
    getMultilingualMLMap(entry, values).forEach((lang, value) -> map.put(lang, new String[] { value }));
    return map;
  }
}
