package com.daldator.jcmsplugin.collaborativespace.portal.override;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Member;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcmsplugin.collaborativespace.portal.AbstractCollaborativeSpace;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class CSPortletOverrideUtils {
  private CSPortletOverrideUtils() {
    // hide constructor
  }

  public static final String EXTRA_DATA_PREFIX = "portletOverride_";

  private static final Logger LOGGER = Logger.getLogger(CSPortletOverrideUtils.class);

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final String CS_OVERRIDE_VALUES_EXTRA_INFO_KEY = "jcmsplugin.collaborativeSpace.portletOverrides.";

  /**
   * Store override settings on the collaborative space extra data
   * 
   * @param collaborativeSpace
   *          the collaborative space
   * @param portalElement
   *          the portal element
   * @param newData
   *          the override values
   * @param loggedMember
   *          the logged member
   * @return the controller status
   */
  @SuppressWarnings("unchecked")
  public static ControllerStatus saveCSPortletOverride(CollaborativeSpace collaborativeSpace,
      PortalElement portalElement, Map<String, Object> newData, Member loggedMember) {
    if (collaborativeSpace == null) {
      return new ControllerStatus("Please provide a collaborative space");
    }
    if (portalElement == null) {
      return new ControllerStatus("Please provide a portlet");
    }
    if (Util.isEmpty(newData)) {
      return new ControllerStatus("Please provide values");
    }
    if (Util.isEmpty(loggedMember)) {
      return new ControllerStatus("Anonymous member cannot perform this action");
    }

    CollaborativeSpace updateInstance = (CollaborativeSpace) collaborativeSpace.getUpdateInstance();
    HashMap<String, String> extraDataMap = updateInstance.getExtraDataMap();
    if (extraDataMap != null) {
      HashMap<String, String> updatedExtraDataMap = new HashMap<>(extraDataMap);
      updateInstance.setExtraDataMap(updatedExtraDataMap);
    }

    updateInstance.setExtraData(EXTRA_DATA_PREFIX + portalElement.getId(),
        csPortletOverrideMappingValuesToJson(newData));

    return updateInstance.checkAndPerformUpdate(loggedMember);
  }

  /**
   * Retrieve the portlet override values from json strings in the cs extra data
   * @param collaborativeSpace the collaborative space
   * @return override mapping values grouped by EXTRA_DATA_PREFIX
   */
  public static Map<String, Map<String, Object>> getCSPortletOverrideMap(CollaborativeSpace collaborativeSpace) {
    if (Util.isEmpty(collaborativeSpace)) {
      return null;
    }
    Map<String, Map<String, Object>> results = new HashMap<>();
    Channel channel = Channel.getChannel();
    HashMap<String, String> extraDataMap = collaborativeSpace.getExtraDataMap();
    if (Util.notEmpty(extraDataMap)) {
      for (String key : extraDataMap.keySet()) {
        if (key.startsWith(EXTRA_DATA_PREFIX)) {
          PortalElement currentPortlet = (PortalElement) channel
              .getPublication(StringUtils.substringAfter(key, EXTRA_DATA_PREFIX));
          if (currentPortlet == null) {
            continue;
          }
          Map<String, Object> values = jsonToCSPortletOverrideMappingValues(collaborativeSpace, currentPortlet,
              extraDataMap.get(key));
          results.put(key, values);
        }
      }
    }

    return Util.isEmpty(results) ? null : results;
  }

  /**
   * Map override values and convert them into a json string
   * 
   * @param overrideValues
   *          values
   * @return json
   */
  public static String csPortletOverrideMappingValuesToJson(Map<String, Object> overrideValues) {
    if (overrideValues == null) {
      return null;
    }
    MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    MAPPER.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    String json = "";
    try {
      json = MAPPER.writeValueAsString(overrideValues);
    } catch (JsonProcessingException e) {
      LOGGER.warn("Couldn't parse values", e);
    }
    return json;
  }

  /**
   * Convert json into a map
   * 
   * @param json
   *          json
   * @return override values
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> jsonToCSPortletOverrideMappingValues(CollaborativeSpace collaborativeSpace,
      PortalElement portalElement, String json) {
    Map<String, Object> result = getFromCache(collaborativeSpace, portalElement);
    if (result != null) {
      return result;
    }
    if (Util.isEmpty(json)) {
      return null;
    }

    try {
      result = MAPPER.readValue(json, Map.class);
    } catch (JsonProcessingException e) {
      LOGGER.warn("Couldn't transform json to CSPortletOverrideMapping", e);
    }
    addToCache(collaborativeSpace, portalElement, result);
    return result;
  }

  /**
   * Retrieve cached values
   * 
   * @param collaborativeSpace
   *          the cs
   * @param portalElement
   *          the portlet
   * @return the values
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> getFromCache(CollaborativeSpace collaborativeSpace, PortalElement portalElement) {
    if (!CSPortletOverrideManager.getInstance().isPortletOverrideCacheEnabled()) {
      return null;
    }
    return (Map<String, Object>) collaborativeSpace
        .getExtraInfo(CS_OVERRIDE_VALUES_EXTRA_INFO_KEY + portalElement.getId());
  }

  /**
   * Add content in cache
   * 
   * @param collaborativeSpace
   *          the cs
   * @param portalElement
   *          the portlet
   * @param result
   *          the values
   */
  private static void addToCache(CollaborativeSpace collaborativeSpace, PortalElement portalElement,
      Map<String, Object> result) {
    collaborativeSpace.setExtraInfo(CS_OVERRIDE_VALUES_EXTRA_INFO_KEY + portalElement.getId(), result);
  }

  /**
   * Invalidate a single override cache
   * @param collaborativeSpace the cs
   * @param portalElement the portlet
   */
  public static void invalidateCache(CollaborativeSpace collaborativeSpace, PortalElement portalElement) {
    collaborativeSpace.removeExtraInfo(CS_OVERRIDE_VALUES_EXTRA_INFO_KEY + portalElement.getId());
  }

  /**
   * Invalidate all override cache for the given cs
   * @param collaborativeSpace the cs
   */
  public static void invalidateAllCache(AbstractCollaborativeSpace collaborativeSpace) {
    if (collaborativeSpace == null) {
      return;
    }
    if (Util.isEmpty(collaborativeSpace.getExtraInfoMap())) {
      return;
    }
    if (Util.isEmpty(collaborativeSpace.getExtraInfoMap().keySet())) {
      return;
    }

    Iterator<String> iterator = collaborativeSpace.getExtraInfoMap().keySet().iterator();
    while(iterator.hasNext()) {
      String key = iterator.next();
      if (key.startsWith(CS_OVERRIDE_VALUES_EXTRA_INFO_KEY)) {
        iterator.remove();
      }
    }
  }

  /**
   * Return the override values of a specific portal element for a specific collaborative space
   * @param collaborativeSpace the cs
   * @param portalElement the portlet
   * @return {@link Map} the values
   */
  public static Map<String, Object> getCSPortletOVerrideValues(CollaborativeSpace collaborativeSpace,
      PortalElement portalElement) {
    if (collaborativeSpace == null) {
      return null;
    }
    return jsonToCSPortletOverrideMappingValues(collaborativeSpace, portalElement,
        collaborativeSpace.getExtraData(EXTRA_DATA_PREFIX + portalElement.getId()));

  }

  /**
   * Retrieve the fields to override for the given portlet
   * @param portalElement the portlet
   * @return list of field entries
   */
  public static List<TypeFieldEntry> getPortletTypeFieldEntries(PortalElement portalElement) {
    if (Util.isEmpty(portalElement)) {
      return Collections.emptyList();
    }
    Channel channel = Channel.getChannel();
    String editableFields = channel.getProperty(
        CSPortletOverrideConstants.EDITABLE_FIELDS_PROP_PREFIX + portalElement.getClass().getSimpleName(), "");

    String[] fieldsArray = Util.split(editableFields, " ");

    List<TypeFieldEntry> fields = new ArrayList<>();

    for (String field : fieldsArray) {
      TypeFieldEntry typeFieldEntry = channel.getTypeFieldEntry(portalElement.getClass(), field);
      if (typeFieldEntry != null) {
        fields.add(typeFieldEntry);
      }
    }

    return fields;
  }

  private static boolean hasOverridenCategories(TypeFieldEntry fieldEntry, Map<String, Object> overrideValues) {
    if (Util.isEmpty(overrideValues.get(CSPortletOverrideConstants.OVERRIDEN_CATEGORIES_KEY))) {
      return false;
    }
    return ((Map) overrideValues.get(CSPortletOverrideConstants.OVERRIDEN_CATEGORIES_KEY)).containsKey(fieldEntry.getName());
  }

  /**
   * Get the field value for the given publication
   * @param fieldEntry the field entry
   * @param portalElement the portlet
   * @return the field value
   */
  public static Object getFieldValue(TypeFieldEntry fieldEntry, PortalElement portalElement, CollaborativeSpace collaborativeSpace, Member loggedMember) {
    Map<String, Object> overrideValues = getCSPortletOVerrideValues(collaborativeSpace, portalElement);
    if (Util.isEmpty(overrideValues)) {
      return null;
    }

    boolean hasOverridenCategories = fieldEntry.isTypeCategory() && hasOverridenCategories(fieldEntry, overrideValues);
    if (!hasOverridenCategories) {
      if (Util.notEmpty(overrideValues.get(fieldEntry.getName()))) {
        return overrideValues.get(fieldEntry.getName());
      }
      try {
        if (fieldEntry.isTypeBoolean()) {
          return portalElement.getBooleanFieldValue(fieldEntry.getName());
        }
        if (fieldEntry.isTypeDouble()) {
          return portalElement.getDoubleFieldValue(fieldEntry.getName());
        }
        if (fieldEntry.isTypeLong()) {
          return portalElement.getLongFieldValue(fieldEntry.getName());
        }
        if (fieldEntry.isTypeString()) {
          return portalElement.getFieldValue(fieldEntry.getName());
        }
        if (fieldEntry.isTypeInt()) {
          return portalElement.getIntFieldValue(fieldEntry.getName());
        }
        if (fieldEntry.isTypeCategory()) {
          return portalElement.getCategoryFieldValue(fieldEntry.getName(), loggedMember);
        }
        return portalElement.getFieldValue(fieldEntry.getName());
      } catch (NoSuchFieldException e) {
        return null;
      }
    } else {
      Object overridenValues = overrideValues.get(CSPortletOverrideConstants.OVERRIDEN_CATEGORIES_KEY);
      return overridenValues == null ? null : ((Map) overridenValues).get(fieldEntry.getName());
    }
  }

}
