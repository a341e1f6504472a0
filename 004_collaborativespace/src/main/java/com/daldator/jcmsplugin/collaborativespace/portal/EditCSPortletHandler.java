/*
 * Edits the values that a collaborative space overrides on a portlet. On the update UI operation,
 * init gathers request values (or the portlet's own values) into overridenValues. processAction
 * then checks them by applying them to the portlet's update instance and running its integrity
 * check, drops skin sections whose display toggle was switched off, and hands the map to
 * CSPortletOverrideUtils for storage. The skin getters used by the form take, in order, the parent
 * handler's non-empty value, the stored override, then the portlet's own value. The remaining
 * methods decide which tabs and fields appear and scope chooser controls to the current workspace.
 */
package com.daldator.jcmsplugin.collaborativespace.portal;

import com.google.common.primitives.Booleans;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.jportal.JPortalEditPortletUIHandler;
import com.daldator.jcms.portlet.EditPortletSkinableHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.taglib.settings.AbstractChooserSettings;
import com.daldator.jcms.taglib.settings.BasicSettings;
import com.daldator.jcms.taglib.settings.impl.GroupSettings;
import com.daldator.jcms.taglib.settings.impl.ImagePathSettings;
import com.daldator.jcms.taglib.settings.impl.MediaSettings;
import com.daldator.jcms.taglib.settings.impl.MemberSettings;
import com.daldator.jcms.taglib.settings.impl.PublicationSettings;
import com.daldator.jcmsplugin.collaborativespace.CSPortalPolicyFilter;
import com.daldator.jcmsplugin.collaborativespace.portal.override.CSPortletOverrideUtils;
import com.daldator.util.Util;

import generated.AbstractPortletSkinable;
import generated.CollaborativeSpace;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * This class is used to edit the values of a portlet that are overridden in a collaborative space
 */
public class EditCSPortletHandler extends JPortalEditPortletUIHandler {

  private static final Logger LOGGER = Logger.getLogger(CSPortalPolicyFilter.class);

  /**
   * Values entered for this space, keyed by portlet field name. Category fields are grouped in a
   * nested map under "overridenCategories", and skin settings use keys such as "templateBox",
   * "skin" and "displayTitle". Filled only on update UI by initOverridenValues, pruned in
   * processAction, then both checked against the portlet and saved.
   */
  protected Map<String, Object> overridenValues = new HashMap<>();

  protected boolean applicationEdit;

  /**
   * Only update UI fills the map. On other operations it stays empty, and processAction saves
   * nothing because validateUpdateUI returns false.
   */
  @Override
  protected void init() {
    // Only populate the overriden values on update UI
    if (isOpUpdateUI()) {
      initOverridenValues();
    }

    super.init();
  }

  /**
   * Field values come first, then skin-related values; both write into the same overridenValues
   * map.
   */
  protected void initOverridenValues() {
    initOverridenFields();
    initPortletSkinableFields();
  }

  private void initOverridenFields() {
    // Categories are collected apart so they are stored as one nested entry, which is added only
    // when it is not empty.
    Map<String, Object> overridenCategories = new HashMap<>();
    for (TypeFieldEntry overridenField : getPortletTypeFieldEntries()) {
      if (overridenField.isTypeCategory()) {
        overridenCategories.put(overridenField.getName(), resolveValue(overridenField));
      } else {
        overridenValues.put(overridenField.getName(), resolveValue(overridenField));
      }
    }
    if (Util.notEmpty(overridenCategories)) {
      overridenValues.put("overridenCategories", overridenCategories);
    }
  }

  private void initPortletSkinableFields() {
    // The template choice is recorded only when the portlet offers more than one template. With a
    // single template no "templateBox" key is written, and isTemplateSelected falls back to the
    // portlet's box template.
    if (Util.getSize(
        getAvailableEditedPortlet().getTemplateEntrySet()) > 1) {
      String template = HttpUtil.getUntrustedStringParameter(getRequest(), "template",
          getAvailableEditedPortlet().getTemplate("collaborativeSpace"));
      overridenValues.put("templateBox", template);
    }

    // The request skin wins; otherwise the name of the portlet's own skin entry for the
    // "collaborativeSpace" context is kept, so an unchanged form still records a skin.
    String skin = HttpUtil.getUntrustedStringParameter(getRequest(), "skin",
        getAvailableEditedPortlet().getSkinTemplateEntry("collaborativeSpace", false).getName());
    overridenValues.put("skin", skin);

    overridenValues.put("displayTitle", getMultilingualStringMap("displayTitle"));
    // These getters are the overridden ones below, so each value follows the parent, then stored
    // override, then portlet order rather than the raw request alone.
    overridenValues.put("skinHeaderIcon", getSkinHeaderIcon());
    overridenValues.put("skinHeaderIconColor", getSkinHeaderIconColor());

    overridenValues.put("skinHeaderButtonLabel", getMultilingualStringMap("skinHeaderButtonLabel"));
    overridenValues.put("skinHeaderButtonLink", getSkinHeaderButtonLink());

    overridenValues.put("skinHeaderSubText", getMultilingualStringMap("skinHeaderSubText"));

    overridenValues.put("skinFooterButtonLabel", getMultilingualStringMap("skinFooterButtonLabel"));
    overridenValues.put("skinFooterButtonLink", getSkinFooterButtonLink());
    overridenValues.put("skinFooterButtonAlign", getSkinFooterButtonAlign());
  }

  @Override
  public boolean processAction() throws IOException {
    // Saving happens only when validation passes. When it fails nothing is stored, yet
    // super.processAction still runs.
    if (validateUpdateUI()) {
      // A section is dropped only when its display toggle is off and the toggle was part of the
      // submitted form. Example: a form sending skinHeaderIconDisplay as off removes the icon and
      // colour keys; a form without that field keeps both.
      if (!isSkinHeaderIconDisplay() && !isFieldMissing("skinHeaderIconDisplay")) {
        overridenValues.remove("skinHeaderIcon");
        overridenValues.remove("skinHeaderIconColor");
      }
      if (!isSkinHeaderButtonDisplay() && !isFieldMissing("skinHeaderButtonDisplay")) {
        overridenValues.remove("skinHeaderButtonLabel");
        overridenValues.remove("skinHeaderButtonLink");
      }
      if (!isSkinHeaderSubTextDisplay() && !isFieldMissing("skinHeaderSubTextDisplay")) {
        overridenValues.remove("skinHeaderSubText");
      }
      if (!isSkinFooterButtonDisplay() && !isFieldMissing("skinFooterButtonDisplay")) {
        overridenValues.remove("skinFooterButtonLabel");
        overridenValues.remove("skinFooterButtonLink");
        overridenValues.remove("skinFooterButtonAlign");
      }

      // The pruned map is saved for this space, the edited portlet and the logged member. A failed
      // status returns false before the parent action runs.
      ControllerStatus status = CSPortletOverrideUtils.saveCSPortletOverride(this.getCollaborativeSpace(),
          this.getAvailableEditedPortlet(), overridenValues, getLoggedMember());
      if (status.hasFailed()) {
        return false;
      }
    }

    return super.processAction();
  }

  @Override
  protected boolean validateUpdateUI() {
    if (!isOpUpdateUI()) {
      return false;
    }

    // The overrides are tried on the portlet's update instance before parent validation, so an
    // invalid value blocks the save and shows a warning in the user's language.
    ControllerStatus status = getCheckIntegrityResult();
    if (status.hasFailed()) {
      setWarningMsg(status.getMessage(userLang));
      return false;
    }

    return super.validateUpdateUI();
  }

  public boolean isCurrentWorkspaceApplication() {
    // True when the edited portlet's workspace has the same id as the current workspace.
    return JcmsUtil.isSameId(getAvailableEditedPortlet().getWorkspace(), this.getWorkspace());
  }

  /**
   * Applies each override to the portlet's update instance, converting it to the type its field
   * setter expects, and returns that instance's integrity result. Keys with no field entry on the
   * portlet class are skipped. A field the instance rejects is logged and left out, so the check
   * runs on the remaining values.
   */
  protected ControllerStatus getCheckIntegrityResult() {
    PortalElement editPortalElement = (PortalElement) getAvailableEditedPortlet().getUpdateInstance();
    for (String fieldName : overridenValues.keySet()) {
      TypeFieldEntry field = channel.getTypeFieldEntry(getAvailableEditedPortlet().getClass(), fieldName);
      if (field == null) {
        continue;
      }

      try {
        // Multilingual values are set one language at a time from the language-keyed maps built by
        // getMultilingualStringMap or getMultilingualStringArrayMap.
        if (field.isFieldML() && field.isTypeString()) {
          Map<String, String> mlString = (Map<String, String>) overridenValues.get(fieldName);
          for (String lang : mlString.keySet()) {
            editPortalElement.setFieldValue(field.getName(), mlString.get(lang), lang);
          }
        } else if (field.isFieldML() && field.isTypeArray()) {
          Map<String, String[]> mlArray = (Map<String, String[]>) overridenValues.get(fieldName);
          for (String lang : mlArray.keySet()) {
            editPortalElement.setFieldValue(field.getName(), mlArray.get(lang), lang);
          }
        } else if (field.isTypeBooleanArray()) {
          // resolveValue returns boolean arrays as an Object[] of Booleans. Each element is
          // converted again, falling back to the field default or false, then unboxed into a
          // boolean[].
          Stream<Boolean> boolStream = Arrays.stream((Object[]) overridenValues.get(field.getName()))
          .map(object -> Util.toBoolean(object, Util.toBoolean(field.getDefaultValue(), false)));

          editPortalElement.setFieldValue(field.getName(), Booleans.toArray(boolStream.collect(Collectors.toList())));
        } else if (field.isTypeDateArray()) {
          editPortalElement.setFieldValue(field.getName(), (Date[]) overridenValues.get(field.getName()));
        } else if (field.isTypeArray()) {
          // Numeric arrays arrive as String[] from resolveValue and are parsed back here; for
          // example {"3","5"} on an int array field becomes int[]{3, 5}. Other array types
          // reaching this branch are not set.
          Stream<String> stringStream = Arrays.stream((String[]) overridenValues.get(field.getName()));
          if (field.isTypeDoubleArray()) {
            editPortalElement.setFieldValue(field.getName(),
                stringStream.mapToDouble(Double::parseDouble).toArray());
          } else if (field.isTypeIntArray()) {
            editPortalElement.setFieldValue(field.getName(),
                stringStream.mapToInt(Integer::parseInt).toArray());
          } else if (field.isTypeLongArray()) {
            editPortalElement.setFieldValue(field.getName(),
                stringStream.mapToLong(Long::parseLong).toArray());
          }
        } else if (field.isTypeData()) {
          // Data fields hold an id, which is looked up through the channel before being set.
          editPortalElement.setFieldValue(field.getName(),
              channel.getData((String) overridenValues.get(field.getName())));
        } else if (field.isTypeDouble()) {
          editPortalElement.setDoubleFieldValue(field.getName(), (Double) overridenValues.get(field.getName()));
        } else if (field.isTypeInt()) {
          editPortalElement.setIntFieldValue(field.getName(), (Integer) overridenValues.get(field.getName()));
        } else if (field.isTypeLong()) {
          editPortalElement.setLongFieldValue(field.getName(), (Long) overridenValues.get(field.getName()));
        } else if (field.isTypeBoolean()) {
          editPortalElement.setBooleanFieldValue(field.getName(), (Boolean) overridenValues.get(field.getName()));
        } else {
          editPortalElement.setFieldValue(field.getName(), overridenValues.get(field.getName()));
        }
      } catch (NoSuchFieldException e) {
        // One failing field does not stop the loop; the integrity check still runs with the
        // others.
        LOGGER.warn("Failed to handle " + fieldName, e);
      }
    }

    return editPortalElement.checkIntegrity();
  }

  /**
   * Builds a language-to-value map from the submitted parameter array. The main value goes under
   * the workspace language, and the other languages come from getMultilingualMLMap. Those are
   * added afterwards, so an entry for the workspace language there would replace the main value.
   */
  private Map<String, String> getMultilingualStringMap(String fieldName) {
    String[] tab = request.getParameterValues(fieldName);
    TypeFieldEntry fieldEntry = channel.getTypeFieldEntry(getAvailableEditedPortlet().getClass(), fieldName);

    Map<String, String> res = new HashMap<>();
    res.put(workspace.getLanguage(), getMultilingualMainValue(fieldEntry, tab));

    Map<String, String> mapML = getMultilingualMLMap(fieldEntry, tab);
    if (Util.notEmpty(mapML)) {
      res.putAll(mapML);
    }

    return res;
  }

  /**
   * Same layout as getMultilingualStringMap but for string-array fields, with one array per
   * language.
   */
  private Map<String, String[]> getMultilingualStringArrayMap(String fieldName) {
    String[] tab = request.getParameterValues(fieldName);
    TypeFieldEntry fieldEntry = channel.getTypeFieldEntry(getAvailableEditedPortlet().getClass(), fieldName);

    Map<String, String[]> res = new HashMap<>();

    res.put(workspace.getLanguage(),
        JcmsFormHandler.getMultilingualMainValueArray(fieldEntry,
            request.getParameterValues(fieldEntry.getName())));

    Map<String, String[]> mapMLArray = getMultilingualMLMapArray(fieldEntry, tab);
    if (Util.notEmpty(mapMLArray)) {
      res.putAll(mapMLArray);
    }

    return res;
  }

  /**
   * The stored "displayTitle" map is used first. When there is no override, or it lacks that key,
   * the portlet's titles come from the parent edit handler, which must be an
   * EditPortletSkinableHandler.
   */
  public Map<String, String> getDisplayTitleML() {
    Map<String, Object> settings = CSPortletOverrideUtils.getCSPortletOVerrideValues(this.getCollaborativeSpace(),
        this.getAvailableEditedPortlet());

    if (Util.isEmpty(settings)) {
      return ((EditPortletSkinableHandler) getEditPortletHandler()).getAllAvailableDisplayTitleML();
    }

    Object object = settings.get("displayTitle");
    if (object == null) {
      return ((EditPortletSkinableHandler) getEditPortletHandler()).getAllAvailableDisplayTitleML();
    }

    return (Map<String, String>) object;
  }

  /**
   * Same lookup as getDisplayTitleML: stored "skinHeaderButtonLabel" map first, otherwise the
   * portlet's labels from the parent edit handler.
   */
  public Map<String, String> getSkinHeaderButtonLabelML() {
    Map<String, Object> settings = CSPortletOverrideUtils.getCSPortletOVerrideValues(this.getCollaborativeSpace(),
        this.getAvailableEditedPortlet());

    if (Util.isEmpty(settings)) {
      return ((EditPortletSkinableHandler) getEditPortletHandler()).getAllAvailableSkinHeaderButtonLabelML();
    }

    Object object = settings.get("skinHeaderButtonLabel");
    if (object == null) {
      return ((EditPortletSkinableHandler) getEditPortletHandler()).getAllAvailableSkinHeaderButtonLabelML();
    }

    return (Map<String, String>) object;
  }

  /**
   * A non-empty value from the parent handler wins, then the stored "skinHeaderIcon" override,
   * then the portlet's icon. Each call reads the stored overrides again.
   */
  @Override
  public String getSkinHeaderIcon() {
    if (Util.notEmpty(super.getSkinHeaderIcon())) {
      return super.getSkinHeaderIcon();
    }

    Map<String, Object> settings = CSPortletOverrideUtils.getCSPortletOVerrideValues(this.getCollaborativeSpace(),
        this.getAvailableEditedPortlet());

    if (Util.isEmpty(settings)) {
      return ((EditPortletSkinableHandler) getEditPortletHandler()).getAvailableSkinHeaderIcon();
    }

    Object object = settings.get("skinHeaderIcon");
    if (object == null) {
      return ((EditPortletSkinableHandler) getEditPortletHandler()).getAvailableSkinHeaderIcon();
    }

    return (String) object;
  }

  /**
   * Same three-step order as getSkinHeaderIcon, using the "skinHeaderIconColor" key.
   */
  @Override
  public String getSkinHeaderIconColor() {
    if (Util.notEmpty(super.getSkinHeaderIconColor())) {
      return super.getSkinHeaderIconColor();
    }

    Map<String, Object> settings = CSPortletOverrideUtils.getCSPortletOVerrideValues(this.getCollaborativeSpace(),
        this.getAvailableEditedPortlet());

    if (Util.isEmpty(settings)) {
      return ((EditPortletSkinableHandler) getEditPortletHandler()).getAvailableSkinHeaderIconColor();
    }

    Object object = settings.get("skinHeaderIconColor");
    if (object == null) {
      return ((EditPortletSkinableHandler) getEditPortletHandler()).getAvailableSkinHeaderIconColor();
    }

    return (String) object;
  }

  /**
   * Same three-step order, using the "skinHeaderButtonLink" key.
   */
  @Override
  public String getSkinHeaderButtonLink() {
    if (Util.notEmpty(super.getSkinHeaderButtonLink())) {
      return super.getSkinHeaderButtonLink();
    }
    Map<String, Object> settings = CSPortletOverrideUtils.getCSPortletOVerrideValues(this.getCollaborativeSpace(),
        this.getAvailableEditedPortlet());

    if (Util.isEmpty(settings)) {
      return ((EditPortletSkinableHandler) getEditPortletHandler()).getAvailableSkinHeaderButtonLink();
    }

    Object object = settings.get("skinHeaderButtonLink");
    if (object == null) {
      return ((EditPortletSkinableHandler) getEditPortletHandler()).getAvailableSkinHeaderButtonLink();
    }

    return (String) object;
  }

  /**
   * Returns the stored "skinHeaderSubText" map, otherwise the portlet's sub-text maps from the
   * parent edit handler.
   */
  public Map<String, String> getSkinHeaderButtonSubTextML() {
    Map<String, Object> settings = CSPortletOverrideUtils.getCSPortletOVerrideValues(this.getCollaborativeSpace(),
        this.getAvailableEditedPortlet());

    if (Util.isEmpty(settings)) {
      return ((EditPortletSkinableHandler) getEditPortletHandler()).getAllAvailableSkinHeaderSubTextML();
    }

    Object object = settings.get("skinHeaderSubText");
    if (object == null) {
      return ((EditPortletSkinableHandler) getEditPortletHandler()).getAllAvailableSkinHeaderSubTextML();
    }

    return (Map<String, String>) object;
  }

  /**
   * Visible when Util.isMapFilled accepts the sub-text map resolved by
   * getSkinHeaderButtonSubTextML.
   */
  public boolean isFieldSkinHeaderSubTextVisible() {
    return Util.isMapFilled(getSkinHeaderButtonSubTextML());
  }

  /**
   * Stored "skinFooterButtonLabel" map first, otherwise the portlet's footer labels.
   */
  public Map<String, String> getSkinFooterButtonLabelML() {
    Map<String, Object> settings = CSPortletOverrideUtils.getCSPortletOVerrideValues(this.getCollaborativeSpace(),
        this.getAvailableEditedPortlet());

    if (Util.isEmpty(settings)) {
      return ((EditPortletSkinableHandler) getEditPortletHandler()).getAllAvailableSkinFooterButtonLabelML();
    }

    Object object = settings.get("skinFooterButtonLabel");
    if (object == null) {
      return ((EditPortletSkinableHandler) getEditPortletHandler()).getAllAvailableSkinFooterButtonLabelML();
    }

    return (Map<String, String>) object;
  }

  /**
   * Same three-step order as getSkinHeaderIcon, using the "skinFooterButtonLink" key.
   */
  @Override
  public String getSkinFooterButtonLink() {
    if (Util.notEmpty(super.getSkinFooterButtonLink())) {
      return super.getSkinFooterButtonLink();
    }
    Map<String, Object> settings = CSPortletOverrideUtils.getCSPortletOVerrideValues(this.getCollaborativeSpace(),
        this.getAvailableEditedPortlet());

    if (Util.isEmpty(settings)) {
      return ((EditPortletSkinableHandler) getEditPortletHandler()).getAvailableSkinFooterButtonLink();
    }

    Object object = settings.get("skinFooterButtonLink");
    if (object == null) {
      return ((EditPortletSkinableHandler) getEditPortletHandler()).getAvailableSkinFooterButtonLink();
    }

    return (String) object;
  }

  /**
   * Same three-step order, using the "skinFooterButtonAlign" key.
   */
  @Override
  public String getSkinFooterButtonAlign() {
    if (Util.notEmpty(super.getSkinFooterButtonAlign())) {
      return super.getSkinFooterButtonAlign();
    }

    Map<String, Object> settings = CSPortletOverrideUtils.getCSPortletOVerrideValues(this.getCollaborativeSpace(),
        this.getAvailableEditedPortlet());

    if (Util.isEmpty(settings)) {
      return ((EditPortletSkinableHandler) getEditPortletHandler()).getAvailableSkinFooterButtonAlign();
    }

    Object object = settings.get("skinFooterButtonAlign");
    if (object == null) {
      return ((EditPortletSkinableHandler) getEditPortletHandler()).getAvailableSkinFooterButtonAlign();
    }

    return (String) object;
  }


  protected boolean updatePortlet() {
    // The overridden values are saved in processAction
    return false;
  }

  /**
   * Turns one overridable field into the form it takes in overridenValues. Categories always come
   * from the request. Other fields use the portlet's own value when their parameter is absent,
   * with data fields reduced to their id. Submitted values are parsed by type, falling back to the
   * field's default value.
   */
  protected Object resolveValue(TypeFieldEntry field) {
    // Without a request parameter, use the value of the edited portlet (except for categories)
    if (!HttpUtil.hasParameter(getRequest(), field.getName()) && !field.isTypeCategory()) {
      try {
        if (field.isTypeBoolean()) {
          return getAvailableEditedPortlet().getBooleanFieldValue(field.getName());
        } else if (field.isTypeInt()) {
          return getAvailableEditedPortlet().getIntFieldValue(field.getName());
        } else if (field.isTypeLong()) {
          return getAvailableEditedPortlet().getLongFieldValue(field.getName());
        } else if (field.isTypeDouble()) {
          return getAvailableEditedPortlet().getDoubleFieldValue(field.getName());
        } else if (field.isTypeInt()) {
          return getAvailableEditedPortlet().getIntFieldValue(field.getName());
        } else if (field.isTypeCategory()) {
          return getAvailableEditedPortlet().getCategoryFieldValue(field.getName(), getLoggedMember());
        } else if (field.isTypeData()) {
          return JcmsUtil.getId((Data) getAvailableEditedPortlet().getFieldValue(field.getName()));
        } else {
          return getAvailableEditedPortlet().getFieldValue(field.getName());
        }
      } catch (NoSuchFieldException e) {
        LOGGER.warn("Cannot find field " + field.getName(), e);
      }
    }

    // Each submitted id the channel does not know becomes a null entry, so positions are kept; for
    // example {"c1","zz"} with only c1 existing gives [c1, null]. When no ids are submitted, the
    // result is null.
    if (field.isTypeCategory() && field.isTypeArray()) {
      String[] categoriesIds = Util.trim(request.getParameterValues(field.getName()));
      if (Util.isEmpty(categoriesIds)) {
        return null;
      }
      // For multiple categories
      return Arrays.stream(categoriesIds).map(categoryId -> {
        if (channel.getCategory(categoryId) != null) {
          return categoryId;
        }
        return null;
      }).collect(Collectors.toList());
    } else if (field.isTypeCategory()) {
      // For a single category
      return HttpUtil.getDataIdParameter(request, field.getName());
    } else if (field.isTypeData()) {
      return HttpUtil.getDataIdParameter(request, field.getName());
    } else if (field.isTypeString()) {
      // Multilingual strings become a language map. Plain strings are sanitized for the field,
      // with the field default as fallback.
      if (field.isFieldML()) {
        return getMultilingualStringMap(field.getName());
      } else {
        return JcmsFormHandler.sanitize(field,
            HttpUtil.getUntrustedStringParameter(getRequest(), field.getName(), field.getDefaultValue()));
      }
    } else if (field.isTypeBoolean()) {
      // Boolean and numeric parameters fall back to the field default, and to false or 0 when that
      // default cannot be converted.
      return HttpUtil.getBooleanParameter(getRequest(), field.getName(),
          Util.toBoolean(field.getDefaultValue(), false));
    } else if (field.isTypeInt()) {
      return HttpUtil.getIntParameter(getRequest(), field.getName(), Util.toInt(field.getDefaultValue(), 0));
    } else if (field.isTypeLong()) {
      return HttpUtil.getLongParameter(getRequest(), field.getName(), Util.toLong(field.getDefaultValue(), 0));
    } else if (field.isTypeDouble()) {
      return HttpUtil.getDoubleParameter(getRequest(), field.getName(),
          Util.toLong(field.getDefaultValue(), 0));
    } else if (field.isTypeDate()) {
      // Dates are read in the user's language, with null as fallback.
      return HttpUtil.getDateParameter(getRequest(), field.getName(), getUserLang(), null);
    } else if (field.isTypeArray()) {
      String[] values = Util.trim(request.getParameterValues(field.getName()));
      if (field.isTypeStringArray()) {
        if (field.isFieldML()) {
          return getMultilingualStringArrayMap(field.getName());
        }
        return JcmsFormHandler.sanitize(field, values);
      } else if (field.isTypeBooleanArray()) {
        // Empty entries stay null and are removed. Other entries are true only for "true" after
        // trimming; for example {"true", "", "yes"} gives [true, false].
        Boolean[] ret = new Boolean[values.length];
        for (int i = 0; i < values.length; i++) {
          if (!Util.isEmpty(values[i])) {
            ret[i] = values[i].trim().equals("true");
          }
        }
        return removeNullArrayValues(ret);
      } else if (field.isTypeIntArray()) {
        // Each entry is parsed as an integer, then turned back into a string, which
        // getCheckIntegrityResult parses again; for example {" 7", ""} gives {"7"}. A non-numeric
        // entry throws NumberFormatException.
        Integer[] ret = new Integer[values.length];
        for (int i = 0; i < values.length; i++) {
          if (!Util.isEmpty(values[i])) {
            ret[i] = Integer.parseInt(values[i].trim());
          }
        }
        return Arrays.stream(removeNullArrayValues(ret)).map(Object::toString).toArray(String[]::new);

      } else if (field.isTypeLongArray()) {
        Long[] ret = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
          if (!Util.isEmpty(values[i])) {
            ret[i] = Long.parseLong(values[i].trim());
          }
        }
        return Arrays.stream(removeNullArrayValues(ret)).map(Object::toString).toArray(String[]::new);

      } else if (field.isTypeDoubleArray()) {
        // Empty entries, and entries that Util.parseDouble turns into null, are dropped; the rest
        // are kept as strings.
        Double[] ret = new Double[values.length];
        for (int i = 0; i < values.length; i++) {
          if (!Util.isEmpty(values[i])) {
            Double tmpVal = Util.parseDouble(values[i]);
            if (tmpVal != null) {
              ret[i] = tmpVal;
            }
          }
        }
        return Arrays.stream(removeNullArrayValues(ret)).map(Object::toString).toArray(String[]::new);
      } else if (field.isTypeDateArray()) {
        // The channel's format is cloned before setLenient(false), so the channel's own formatter
        // keeps its settings. Strict parsing rejects dates that would otherwise roll over.
        // Unparseable entries are logged and left null, and unlike the other arrays these nulls
        // are not removed.
        SimpleDateFormat iso = (SimpleDateFormat) channel.getDateTimeFormat(this.userLang).clone();
        iso.setLenient(false);

        Date[] ret = new Date[values.length];
        for (int i = 0; i < values.length; i++) {
          if (!Util.isEmpty(values[i])) {
            try {
              ret[i] = iso.parse(values[i].trim());
            } catch (ParseException e) {
              LOGGER.warn("Cannot parse date " + values[i], e);
            }
          }
        }

        return ret;
      }
      // Other array types keep the trimmed raw strings.
      return Util.trim(request.getParameterValues(field.getName()));
    }

    // Cannot handle the value
    return null;
  }

  /**
   * Takes the field's control settings, sets their name to the field name, and limits media,
   * image, publication, member, group and chooser settings to the current workspace. It changes
   * the settings object returned by getControlSettings.
   */
  public BasicSettings getTypeFieldEntrySettings(TypeFieldEntry fieldEntry) {
    BasicSettings bSettings = (BasicSettings) fieldEntry.getControlSettings();
    bSettings.name(fieldEntry.getName());

    if (bSettings instanceof MediaSettings) {
      ((MediaSettings) bSettings).workspace(this.getWorkspace());
    } else if (bSettings instanceof ImagePathSettings) {
      ((ImagePathSettings) bSettings).workspace(this.getWorkspace());
    } else if (bSettings instanceof PublicationSettings) {
      ((PublicationSettings) bSettings).workspace(this.getWorkspace());
    } else if (bSettings instanceof MemberSettings) {
      ((MemberSettings) bSettings).workspace(this.getWorkspace());
    } else if (bSettings instanceof GroupSettings) {
      ((GroupSettings) bSettings).workspace(this.getWorkspace());
    } else if (bSettings instanceof AbstractChooserSettings) {
      ((AbstractChooserSettings) bSettings).workspace(this.getWorkspace());
    }

    return bSettings;
  }

  /**
   * Sub-text can be switched off only when the portlet has none of its own, neither multilingual
   * nor plain.
   */
  public boolean isFieldSkinHeaderSubTextDeactivatable() {
    AbstractPortletSkinable applicationPortlet = (AbstractPortletSkinable) this.getAvailableEditedPortlet();

    return Util.isEmpty(applicationPortlet.getSkinHeaderSubTextML())
        && Util.isEmpty(applicationPortlet.getSkinHeaderSubText());
  }

  /**
   * The header button can be switched off only when the portlet has no label, multilingual label
   * or link of its own.
   */
  public boolean isFieldSkinHeaderButtonDeactivatable() {
    AbstractPortletSkinable applicationPortlet = (AbstractPortletSkinable) this.getAvailableEditedPortlet();
    return Util.isEmpty(applicationPortlet.getSkinHeaderButtonLabel())
        && Util.isEmpty(applicationPortlet.getSkinHeaderButtonLabelML())
        && Util.isEmpty(applicationPortlet.getSkinHeaderButtonLink());
  }

  /**
   * Same rule as the header button, for the footer button label, multilingual label and link.
   */
  public boolean isFieldSkinFooterButtonDeactivatable() {
    AbstractPortletSkinable applicationPortlet = (AbstractPortletSkinable) this.getAvailableEditedPortlet();

    return Util.isEmpty(applicationPortlet.getSkinFooterButtonLabel())
        && Util.isEmpty(applicationPortlet.getSkinFooterButtonLabelML())
        && Util.isEmpty(applicationPortlet.getSkinFooterButtonLink());
  }

  /**
   * The header icon can be switched off only when the portlet has no icon of its own.
   */
  public boolean isFieldSkinHeaderIconDeactivatable() {
    AbstractPortletSkinable applicationPortlet = (AbstractPortletSkinable) this.getAvailableEditedPortlet();

    return Util.isEmpty(applicationPortlet.getSkinHeaderIcon());
  }

  /**
   * Drops null entries. The result is always an Object[], which is why boolean arrays reach
   * getCheckIntegrityResult as Object[].
   */
  private Object[] removeNullArrayValues(Object[] arry) {
    return Arrays.stream(arry).filter(Objects::nonNull).toArray(Object[]::new);
  }

  /**
   * The portlet's own title map, or null when the portlet is not skinable.
   */
  public HashMap<String, String> getDisplayTitle() {
    if (isSkinablePortlet()) {
      return ((AbstractPortletSkinable) this.getAvailableEditedPortlet()).getDisplayTitleML();
    }
    return null;
  }

  /**
   * Without a stored skin override, the parent decides. With one, the request skin, or else the
   * stored skin, is compared by name.
   */
  @Override
  public boolean isSkinSelected(TypeTemplateEntry templateEntry) {
    Map<String, Object> values = CSPortletOverrideUtils.getCSPortletOVerrideValues(this.getCollaborativeSpace(),
        this.editedPortlet);

    if (Util.isEmpty(values)) {
      return super.isSkinSelected(templateEntry);
    }

    if (Util.isEmpty((String) values.get("skin"))) {
      return super.isSkinSelected(templateEntry);
    }

    String skinName = HttpUtil.hasParameter(getRequest(), "skin") ? getSkin() : (String) values.get("skin");
    // An empty name, such as an empty "skin" parameter, falls back to the portlet's
    // collaborativeSpace skin. Example: with "dark" stored and no request parameter, only the
    // entry named "dark" is selected.
    TypeTemplateEntry currentSkin = Util.notEmpty(skinName) ? channel.getTypeEntry(
        AbstractPortletSkinable.class).getTemplateEntry(skinName)
        : this.getAvailableEditedPortlet().getSkinTemplateEntry("collaborativeSpace", false);

    return currentSkin.getName().equals(templateEntry.getName());
  }

  /**
   * The template tab appears only when more than one box template exists.
   */
  public boolean showTemplateTab() {
    return Util.getSize(getBoxTemplateSet()) > 1;
  }

  /**
   * A portlet of this workspace needs only JPortal edit rights. One from another workspace also
   * needs at least one overridable field.
   */
  public boolean showSettingsTab() {
    if (isCurrentWorkspaceApplication()) {
      return CSJPortalUtils.canEditJPortal(this.workspace, this.loggedMember);
    }
    if (Util.isEmpty(getPortletTypeFieldEntries())) {
      return false;
    }
    return CSJPortalUtils.canEditJPortal(this.workspace, this.loggedMember);
  }

  /**
   * The stored "templateBox" name is compared with the entry. Without one, the portlet's "box"
   * template decides.
   */
  public boolean isTemplateSelected(TypeTemplateEntry templateEntry) {
    Map<String, Object> values = CSPortletOverrideUtils.getCSPortletOVerrideValues(this.getCollaborativeSpace(),
        this.editedPortlet);

    if (Util.isEmpty(values)) {
      return this.isBoxTemplateSelected(templateEntry);
    }

    Object untrustedTemplate = values.get("templateBox");
    if (Util.isEmpty(untrustedTemplate)) {
      return this.isBoxTemplateSelected(templateEntry);
    }

    return templateEntry.getName().equals(untrustedTemplate);
  }

  public boolean isBoxTemplateSelected(TypeTemplateEntry templateEntry) {
    return this.getAvailableEditedPortlet().getTemplateEntry("box", false).getName().equals(templateEntry.getName());
  }

  public List<TypeFieldEntry> getPortletTypeFieldEntries() {
    return CSPortletOverrideUtils.getPortletTypeFieldEntries(this.getAvailableEditedPortlet());
  }

  /**
   * Submitted values win over stored ones: all values for array fields, the first value otherwise.
   * Without a parameter, CSPortletOverrideUtils supplies the value for this space and member.
   */
  public Object getFieldValue(TypeFieldEntry fieldEntry) {
    if (HttpUtil.hasParameter(this.getRequest(), fieldEntry.getName())) {
      if (fieldEntry.isTypeArray()) {
        return this.request.getParameterValues(fieldEntry.getName());
      }
      return this.request.getParameter(fieldEntry.getName());
    }

    return CSPortletOverrideUtils.getFieldValue(fieldEntry, this.getAvailableEditedPortlet(),
        this.getCollaborativeSpace(), this.getLoggedMember());
  }

  /**
   * The portlet's template for the "collaborativeSpace" context, or null when it is not skinable.
   */
  public String getTemplate() {
    if (isSkinablePortlet()) {
      return ((AbstractPortletSkinable) this.getAvailableEditedPortlet()).getTemplate("collaborativeSpace");
    }
    return null;
  }

  /**
   * The skin, display title and template fields share one rule: a skinable portlet and JPortal
   * edit rights in this workspace.
   */
  public boolean showSkinField() {
    return isSkinablePortlet() && this.canWorkOnCollaborativeSpaceJPortal();
  }

  public boolean showDisplayTitleField() {
    return isSkinablePortlet() && this.canWorkOnCollaborativeSpaceJPortal();
  }

  public boolean showTemplateField() {
    return isSkinablePortlet() && this.canWorkOnCollaborativeSpaceJPortal();
  }

  public boolean canWorkOnCollaborativeSpaceJPortal() {
    return CSJPortalUtils.canEditJPortal(this.getWorkspace(), this.getLoggedMember());
  }

  public CollaborativeSpace getCollaborativeSpace() {
    return (CollaborativeSpace) this.getWorkspace().getCollaborativeSpace();
  }

  /**
   * A submitted skin goes through the parent handler. Otherwise the portlet's "collaborativeSpace"
   * skin is used, or null for a portlet that is not skinable.
   */
  @Override
  public String getSkin() {
    if (HttpUtil.hasParameter(getRequest(), "skin")) {
      return super.getSkin();
    }

    if (isSkinablePortlet()) {
      return ((AbstractPortletSkinable) this.getAvailableEditedPortlet()).getSkin("collaborativeSpace");
    }
    return null;
  }
}
