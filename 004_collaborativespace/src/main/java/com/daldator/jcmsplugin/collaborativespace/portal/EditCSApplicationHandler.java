/*
 * Handles the form that edits a portlet application inside a collaborative space's portal. When an
 * update is requested, processAction checks integrity and that the logged member administers the
 * workspace. If the portlet belongs to the current workspace, the update goes to the wrapped
 * portlet edit handler; otherwise the submitted field, category, template and title values are
 * gathered into a map saved as this space's override. The getters that render the form read those
 * overrides back, so a portlet from another workspace shows the override's template and display
 * titles when one exists. The edited portlet and wrapped edit handler come in through setters and
 * must be set before any action or getter runs.
 */
package com.daldator.jcmsplugin.collaborativespace.portal;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.portlet.EditPortalElementHandler;
import com.daldator.jcms.portlet.EditPortletSkinableHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortletSkinable;
import com.daldator.jcmsplugin.collaborativespace.portal.override.CSPortletOverrideUtils;
import com.daldator.util.Util;

import generated.CollaborativeSpace;
import generated.EditAbstractPortletSkinableHandler;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class EditCSApplicationHandler extends EditCSPortletHandler {

  /**
   * Set from the request through its setter; only when true does processAction take the
   * application update path instead of the parent's handling.
   */
  private boolean                  opUpdateApplication;

  @Override
  protected void init() {
    initOverridenValues();
  }

  @Override
  public boolean processAction() throws IOException {
    if (validateUpdateApplication()) {
      // A portlet owned by the current workspace is updated through its own edit handler; a
      // portlet from another workspace is not, and only this space's override values are saved for
      // it.
      return isCurrentWorkspaceApplication() ? performUpdateApplication() : performUpdateApplicationOverride();
    }
    // Requests without the update flag, or failing validation, fall back to the parent's handling.
    return super.processAction();
  }

  private boolean performUpdateApplication() throws IOException {
    // Turns off the wrapped handler's redirect and marks the call as an update before validating,
    // so the outcome comes back as validate's return value.
    getEditPortletHandler().setNoRedirect(true);
    getEditPortletHandler().setOpUpdate(String.valueOf(true));
    return getEditPortletHandler().validate();
  }

  /**
   * Builds the override map: plain fields keyed by field name, category fields nested under
   * overridenCategories, plus templateFull and displayTitle. It returns true whatever the save
   * does.
   */
  private boolean performUpdateApplicationOverride() {
    Map<String, Object> values = new HashMap<>();
    Map<String, Object> categories = new HashMap<>();

    for (TypeFieldEntry fieldEntry : getPortletTypeFieldEntries()) {
      if (fieldEntry.isTypeCategory()) {
        categories.put(fieldEntry.getName(), resolveValue(fieldEntry));
      } else {
        values.put(fieldEntry.getName(), resolveValue(fieldEntry));
      }
    }

    // The overridenCategories entry is added only when at least one category field exists, so
    // portlets without category fields store none.
    if (Util.notEmpty(categories)) {
      values.put("overridenCategories", categories);
    }

    // Store the template only when the portlet has more than one template
    if (Util.getSize(getAvailableEditedPortlet().getTemplateEntrySet()) > 1) {
      // Falls back to the portlet's current full template when the request carries no template
      // parameter.
      values.put("templateFull", HttpUtil.getUntrustedStringParameter(getRequest(), "template", getAvailableEditedPortlet().getTemplate("full"))) ;
    }

    values.put("displayTitle", getMultilingualMap("displayTitle"));

    CSPortletOverrideUtils.saveCSPortletOverride(getCollaborativeSpace(), getAvailableEditedPortlet(), values, getLoggedMember());

    return true;
  }

  /**
   * The flag is checked first, then integrity, then admin rights. A failed integrity check sets a
   * warning message even for a non-admin, while a non-admin whose check passes just gets false
   * with no message.
   */
  private boolean validateUpdateApplication() {
    if (!isOpUpdateApplication()) {
      return false;
    }
    ControllerStatus status = getCheckIntegrityResult();
    if (status.hasFailed()) {
      setWarningMsg(status.getMessage(userLang));
      return false;
    }
    return getLoggedMember().isAdmin(getWorkspace());
  }

  public boolean showLanguageChooser() {
    return true;
  }

  /**
   * Builds a language to value map: the main value goes under the workspace language, then the
   * other-language values are added. For workspace "en" with main "Home" and fr "Accueil", the
   * result is {en=Home, fr=Accueil}. Because putAll runs second, an "en" entry in the second map
   * would replace "Home".
   */
  private Map<String, String> getMultilingualMap(String fieldName) {
    final String[] parameterValues = request.getParameterValues(fieldName);
    final TypeFieldEntry fieldEntry = channel.getTypeFieldEntry(getAvailableEditedPortlet().getClass(), fieldName);
    Map<String, String> i18nMap = new HashMap<>();

    String mainLanguageValue = getMultilingualMainValue(fieldEntry, parameterValues);

    i18nMap.put(workspace.getLanguage(), mainLanguageValue);
    Map<String, String> mlFieldValues = getMultilingualMLMap(fieldEntry, parameterValues);
    if (Util.notEmpty(mlFieldValues)) {
      i18nMap.putAll(mlFieldValues);
    }

    return i18nMap;
  }

  /**
   * For a portlet class named PortletFoo this gives
   * "types/PortletFoo/doPortletFooFormHandler.jsp".
   */
  public String getPortletEditFormHandlerPath() {
    Class<? extends PortalElement> portalElementClass = getAvailableEditedPortlet().getClass();
    String path = "types/" + portalElementClass.getSimpleName();
    return path + "/do" + portalElementClass.getSimpleName() + "FormHandler.jsp";
  }

  /**
   * For a portlet class named PortletFoo this gives "types/PortletFoo/doEditPortletFoo.jsp".
   */
  public String getPortletEditTemplatePath() {
    Class<? extends PortalElement> portalElementClass = getAvailableEditedPortlet().getClass();
    String path = "types/" + portalElementClass.getSimpleName();
    return path + "/doEdit" + portalElementClass.getSimpleName()  +".jsp";
  }

  public Set<TypeTemplateEntry> getTemplateSettings() {
    // Sorted by label in the user's language. The TreeSet keeps only the first of several entries
    // whose labels compare equal.
    Set<TypeTemplateEntry> res = new TreeSet<>(new TypeTemplateEntry.LabelComparator(userLang));
    res.addAll(getFullTemplateSet());
    return res;
  }

  public Collection<TypeTemplateEntry> getFullTemplateSet() {
    return channel.getTypeEntry(getAvailableEditedPortlet().getClass()).getTemplateUsageMap().get("full");
  }

  public TypeTemplateEntry getTemplateEntry() {
    // The override's template wins only for a portlet from another workspace whose override has a
    // non-empty templateFull; otherwise the portlet's own full template is used.
    if (overridenValues != null && !isCurrentWorkspaceApplication() && !Util.isEmpty(overridenValues.get("templateFull"))) {
      return channel.getTypeEntry(getAvailableEditedPortlet().getClass()).getTemplateEntry((String) overridenValues.get("templateFull"));
    }
    return getAvailableEditedPortlet().getTemplateEntry("full", false);
  }

  @Override
  public boolean isTemplateSelected(TypeTemplateEntry templateEntry) {
    // Compares by reference, not equals, so the argument must be the very instance
    // getTemplateEntry returns.
    return getTemplateEntry() == templateEntry;
  }

  @Override
  public boolean showTemplateField() {
    // The template chooser is shown only when the type has more than one full template.
    return getFullTemplateSet().size() > 1;
  }

  @Override
  public List<TypeFieldEntry> getPortletTypeFieldEntries() {
    return CSPortletOverrideUtils.getPortletTypeFieldEntries(getAvailableEditedPortlet());
  }

  @Override
  public Object getFieldValue(TypeFieldEntry fieldEntry) {
    return CSPortletOverrideUtils.getFieldValue(fieldEntry, getAvailableEditedPortlet(), getCollaborativeSpace(), getLoggedMember());
  }

  // This map only include multilingual Field that are editable by the Logged Member
  @Override
  public Map<String, String> getDisplayTitleML() {
    // Titles are resolved in order: the edit handler's titles for a portlet of the current
    // workspace, then the override's displayTitle, then the edit handler's titles again when no
    // override or no displayTitle exists.
    if (isCurrentWorkspaceApplication()) {
      return getAvailableEditedPortlet() instanceof PortletSkinable ? ((EditAbstractPortletSkinableHandler) (Object) getEditPortletHandler()).getAllAvailableDisplayTitleML() : getEditPortletHandler().getAllAvailableTitleML(); 
    }
    // Reads the override afresh here rather than using the overridenValues field.
    Map<String, Object> overridenValues = CSPortletOverrideUtils.getCSPortletOVerrideValues(getCollaborativeSpace(), getAvailableEditedPortlet());
    if (Util.isEmpty(overridenValues)) {
      return isSkinablePortlet() ? ((EditPortletSkinableHandler) getEditPortletHandler()).getAllAvailableDisplayTitleML() : getEditPortletHandler().getAllAvailableTitleML();
    }
    Object res = overridenValues.get("displayTitle");
    if (res == null) {
      return isSkinablePortlet() ? ((EditPortletSkinableHandler) getEditPortletHandler()).getAllAvailableDisplayTitleML() : getEditPortletHandler().getAllAvailableTitleML();
    }
    // performUpdateApplicationOverride stores displayTitle as the Map<String, String> built by
    // getMultilingualMap, which this unchecked cast relies on.
    return (Map<String, String>) res;
  }

  public boolean isOpUpdateApplication() {
    return opUpdateApplication;
  }

  public void setOpUpdateApplication(boolean opUpdateApplication) {
    this.opUpdateApplication = opUpdateApplication;
  }

  @Override
  public boolean isSkinablePortlet() {
    // Decided by the type of the wrapped edit handler, not of the edited portlet.
    return editPortletHandler instanceof EditPortletSkinableHandler;
  }

  @Override
  public PortalElement getAvailableEditedPortlet() {
    return editedPortlet;
  }

  public void setEditedPortlet(String editedPortlet) {
    this.editedPortlet = (PortalElement) channel.getPublication(editedPortlet);
  }

  @Override
  public CollaborativeSpace getCollaborativeSpace() {
    return (CollaborativeSpace) getWorkspace().getCollaborativeSpace();
  }

  @Override
  public EditPortalElementHandler getEditPortletHandler() {
    return editPortletHandler;
  }

  public void setEditPortletHandler(EditPortalElementHandler editPortletHandler) {
    this.editPortletHandler = editPortletHandler;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  @Override
  public String getTemplate() {
    return template;
  }

}
