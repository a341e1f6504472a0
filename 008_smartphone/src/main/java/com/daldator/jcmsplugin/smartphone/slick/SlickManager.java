package com.daldator.jcmsplugin.smartphone.slick;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.log4j.Logger;

/**
 * Service managing Slick
 */
public class SlickManager {

   private static SlickManager _INSTANCE = null;

   private static final Logger LOGGER = Logger.getLogger(SlickManager.class);

   /**
    * Name of the attribute containing the Slick configuration as a
    * String (typically a JSON string)
    */
   public static final String SLICK_CONFIGURATION_ATTRIBUTE = "slick-config";

   private SlickManager() {
   }

   public static SlickManager getInstance() {
      if (_INSTANCE == null) {
         _INSTANCE = new SlickManager();
      }

      return _INSTANCE;
   }

   /**
    * Converts the given configuration to the JSON string representing Slick
    * configuration, leaving out unset options
    * 
    * @param configuration the configuration to convert
    * @return the given configuration in the form of a JSON string, or null if it cannot be serialized
    */
   public String getJsonSlickConfiguration(SlickConfiguration configuration) {
      // A fresh mapper is built on every call, so the inclusion setting below affects only this
      // conversion.
      ObjectMapper mapper = new ObjectMapper();
      // NON_NULL is what drops unset options. A configuration with only speed set to 300
      // serializes to {"speed":300}.
      mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
      try {
         return mapper.writeValueAsString(configuration);
      } catch (JsonProcessingException e) {
         // Only the message is logged, at debug level, and the caller receives null instead of a
         // JSON string.
         LOGGER.debug(e.getMessage());
         return null;
      }
   }

}
