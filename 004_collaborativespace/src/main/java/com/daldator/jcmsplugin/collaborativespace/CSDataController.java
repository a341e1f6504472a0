package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.portal.CollaborativeSpaceSyncMode;
import com.daldator.util.Util;

import generated.CollaborativeSpace;
import generated.JPortal;
import generated.PortletSelection;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * {@link Data} controller checking the portletAbility prohibited in the
 * {@link CollaborativeSpace} structure.
 */
public class CSDataController extends BasicDataController {
  
  private static final Logger LOGGER = Logger.getLogger(CSDataController.class);

  /**
   * This prop message is used to warn the user that an access type is incompatible with a signup type in the
   * {@link #checkAccessSignupCompatibility(CollaborativeSpace)} method
   */
  public static final String INCOMPATIBLE_ACCESS_SIGNUP_PROP = "jcmsplugin.collaborativespace.data-controller.msg.incompatible-access-signup";

  /**
   * This prop message is used to warn the user that there is no portlet selection in the
   * {@link #checkPortletSelection(CollaborativeSpace)} method
   */
  public static final String PORTLET_SELECTION_PROP = "jcmsplugin.collaborativespace.data-controller.msg.no-portlet-selection";

  /**
   * This prop message is used to warn the user that there a portlet ability is forbidden in the
   * {@link #checkAbilityCompatibility(CollaborativeSpace)} method
   */
  public static final String INVALID_ABILITY_PROP = "jcmsplugin.collaborativespace.data-controller.msg.invalid-ability";

  /**
   * The list of portlet ability prohibited in a {@link CollaborativeSpace}
   */
  private final String[] INVALID_ABILITIES = { CSConstants.APPLICATION_ABILITY, CSConstants.DASHBOARD_ABILITY };

  /**
   * Alert prop if the {@link CollaborativeSpace} root category is wrong
   */
  protected static final String PORTLET_INVALID_CAT_PROP = "jcmsplugin.collaborativespace.data-controller.msg.invalid-cat";

  /**
   * Alert prop if the {@link CollaborativeSpace} root category is missing
   */
  protected static final String PORTLET_MISSING_ROOTCAT_PROP = "jcmsplugin.collaborativespace.data-controller.msg.invalid-cat";

  /**
   * Boolean prop enabling the validation of {@link CollaborativeSpace} categories depending on their typology
   */
  protected static final String CATEGORIES_VALIDATION_ENABLED_PROP = "jcmsplugin.collaborativespace.data-controller.categories-validation.enabled";

  /**
   * Alert prop if the {@link CollaborativeSpace} model typology is wrong
   */
  protected static final String MODEL_WRONG_TYPOLOGY_PROP = "jcmsplugin.collaborativespace.data-controller.msg.wrong-model-typology";

  /**
   * Alert prop if the {@link CollaborativeSpace} model is missing
   */
  protected static final String MODEL_MISSING_PROP = "jcmsplugin.collaborativespace.data-controller.msg.missing-model";

  /**
   * Alert prop if the {@link CollaborativeSpace} model workspace is not a model
   */
  protected static final String WORKSPACE_NOT_MODEL_PROP = "jcmsplugin.collaborativespace.data-controller.msg.workspace-not-model";
  /**
   * Param used to delete the associated {@link JPortal}
   */
  private static final String DELETE_ASSOCIATED_JPORTAL = "DELETE_ASSOCIATED_JPORTAL";

  // //////////////////////////////////////////////////////////////////////////////////
  // /////////////// Integrity check on the whole {@link Data}
  // //////////////////////////////////////////////////////////////////////////////////

  @Override
  public ControllerStatus checkIntegrity(Data data) {
    // Other data types always pass. The checks run in a fixed order and the first failure is
    // returned, so only one message is shown at a time.
    if (!(data instanceof CollaborativeSpace)) {
      return ControllerStatus.OK;
    }
    ControllerStatus status;

    status = checkAbilityCompatibility((CollaborativeSpace) data);
    if (!status.isOK()) {
      return status;
    }

    status = checkAccessSignupCompatibility((CollaborativeSpace) data);
    if (!status.isOK()) {
      return status;
    }

    status = checkCategorization((CollaborativeSpace) data);
    if (!status.isOK()) {
      return status;
    }

    return ControllerStatus.OK;
  }

  // //////////////////////////////////////////////////////////////////////////////////
  // /////////////// Write check - used in edition
  // //////////////////////////////////////////////////////////////////////////////////

  @Override
  public ControllerStatus checkWrite(Data data, int writeOperation, Member member, boolean manageLock, Map params) {
    // Base checks come first. Their failure, or any non-space data, returns their status
    // unchanged.
    ControllerStatus status = super.checkWrite(data, writeOperation, member, manageLock, params);
    if (status.hasFailed() || !(data instanceof CollaborativeSpace)) {
      return status;
    }

    CollaborativeSpace collaborativeSpace = (CollaborativeSpace) data;

    // Operation 1 is refused when a synced space's model changed. For operation 2 the workspace's
    // delete check replaces the base status entirely.
    if (writeOperation == 1 && !checkSameSyncModel(collaborativeSpace, params)) {
      ControllerStatus errorStatus = new ControllerStatus();
      errorStatus.setProp("jcmsplugin.collaborativespace.msg.cannot-change-sync-model");
      return errorStatus;
    }
    else if (writeOperation == 2) {
      Workspace ws = collaborativeSpace.getWorkspace();
      return ws.checkDelete(member, params);
    }
    
    return status;
  }

  private boolean checkSameSyncModel(CollaborativeSpace collaborativeSpace, Map params) {
    // Returns false only when the space has a model, is synced on data or categories, and the
    // previous copy in "Data.previous" points to a different model.
    Workspace referenceModel = collaborativeSpace.getModel();
    if(referenceModel == null) {
      return true;
    }

    boolean isSynced = collaborativeSpace.isSynced(CollaborativeSpaceSyncMode.DATA) || collaborativeSpace.isSynced(CollaborativeSpaceSyncMode.CATEGORIES);
    if(!isSynced) {
      return true;
    }
    
    CollaborativeSpace copy = (CollaborativeSpace) params.get("Data.previous");
    if(copy == null) {
      return true;
    }
    
    // Models are compared by identity, not by id.
    return copy.getModel() == referenceModel;
  }
  
  @Override
  public void beforeWrite(Data data, int writeOperation, Member member, Map params) {
    if (data == null || !(data instanceof CollaborativeSpace)) {
      return;
    }

    // Header image updates and deletions run only on the main leader. They happen before the base
    // beforeWrite.
    if (channel.isMainLeader()) {
      if (writeOperation == 1) {
        CSManager.getInstance().updateHeaderImageRights((CollaborativeSpace) data);
      }
      if (writeOperation == 2) {
        CSManager.getInstance().deleteHeaderImage((CollaborativeSpace) data);
      }
    }

    super.beforeWrite(data, writeOperation, member, params);
  }

  @Override
  public void afterWrite(Data data, int writeOperation, Member member, Map params) {
    if (data == null || !(data instanceof CollaborativeSpace)) {
      return;
    }

    // A JPortal is deleted only if one was put in the params under this key. The delete runs as
    // the default admin, before the base afterWrite.
    JPortal jPortal = (JPortal) params.get(DELETE_ASSOCIATED_JPORTAL);
    if (jPortal != null) {
      jPortal.checkAndPerformDelete(channel.getDefaultAdmin());
    }

    super.afterWrite(data, writeOperation, member, params);
  }

  // //////////////////////////////////////////////////////////////////////////////////
  // /////////////// Checkers
  // //////////////////////////////////////////////////////////////////////////////////

  /**
   * This checker verifies that the collaborative space has none of the {@link #INVALID_ABILITIES}
   */
  protected ControllerStatus checkAbilityCompatibility(CollaborativeSpace cs) {
    // Retrieve portlet abilities
    String[] abilities = cs.getAbilities();
    // A space with no abilities has nothing forbidden.
    if (Util.isEmpty(abilities)) {
      return ControllerStatus.OK;
    }
    List<String> abilityList = Arrays.asList(abilities);

    // Check validity of all ability
    for (String invalidAbility : INVALID_ABILITIES) {
      // The first forbidden ability found stops the check. Its label uses the current user
      // language, or the channel language when that is empty.
      if (abilityList.contains(invalidAbility)) {
        String userLang = channel.getCurrentUserLang();
        userLang = Util.notEmpty(userLang) ? userLang : channel.getLanguage();
        ControllerStatus status = new ControllerStatus();
        status.setProp(INVALID_ABILITY_PROP, JcmsUtil.glp(userLang, invalidAbility));
        return status;
      }
    }
    return ControllerStatus.OK;
  }

  /**
   * This checker verifies that the Access and the Signup type are valid
   */
  protected ControllerStatus checkAccessSignupCompatibility(CollaborativeSpace cs) {
    if (CSManager.getInstance().isAccessSignupCompatible(cs.getAccessPolicy(), cs.getSignupPolicy())) {
      return ControllerStatus.OK;
    }
    ControllerStatus status = new ControllerStatus();
    status.setProp(INCOMPATIBLE_ACCESS_SIGNUP_PROP);
    return status;
  }

  /**
   * This checker verifies that there is at least one {@link PortletSelection} child
   */
  @SuppressWarnings("unused")
  protected ControllerStatus checkPortletSelection(CollaborativeSpace cs) {
    PortalElement[] children = cs.getChildren();
    // Null children are treated like an empty list, so the check fails.
    if (children != null) {
      for (PortalElement child : children) {
        if (child instanceof PortletSelection) {
          return ControllerStatus.OK;
        }
      }
    }
    String userLang = channel.getCurrentUserLang();
    String liLabel = JcmsUtil.glp(userLang, "ui.editportlet.children");
    String typeLabel = channel.getTypeEntry(PortletSelection.class).getLabel(userLang);
    ControllerStatus status = new ControllerStatus();
    status.setProp(PORTLET_SELECTION_PROP, liLabel, typeLabel);
    return status;
  }
  
  /**
   * This checker verifies that there is at least one valid root category and that all other categories are typology categories
   */
  protected static ControllerStatus checkCategorization(CollaborativeSpace cs) {
    Channel channel = Channel.getChannel();
    // Validation is on unless the property is explicitly false.
    if(!channel.getBooleanProperty(CATEGORIES_VALIDATION_ENABLED_PROP, true)) {
      return ControllerStatus.OK;
    }
    boolean hasValidRootCategory = false;
    
    Set<Category> categorySet = cs.getCategorySet();
    if (categorySet == null) {
      // A null set is treated as empty, which then fails for a missing root category.
      categorySet = Collections.EMPTY_SET;
    }
    for (Category category : categorySet) {
      if (category == null) {
        continue;
      }
      
      // Once the root category has matched, every other category must be a typology category.
      // Before the match, a non-root category must also be one.
      if (!hasValidRootCategory && isValidRootCategory(cs, category)) {
        hasValidRootCategory = true; 
      } 
      else if (!isValidTypoCategory(cs, category)) {
        String userLang = Channel.getChannel().getCurrentUserLang();
        userLang = Util.getString(userLang, channel.getLanguage());
        ControllerStatus status = new ControllerStatus();
        status.setProp(PORTLET_INVALID_CAT_PROP, cs.getTitle(userLang), category.getName(userLang));
        return status;
      }
    }
    
    if (!hasValidRootCategory) {
      ControllerStatus status = new ControllerStatus();
      // This key holds the same string as PORTLET_INVALID_CAT_PROP, so both failures show the same
      // message.
      status.setProp(PORTLET_MISSING_ROOTCAT_PROP);
      return status;
    }
    return ControllerStatus.OK;
  }
  
  private static boolean isValidRootCategory(CollaborativeSpace cs, Category category) {
    // The root category is valid if it matches CS root category
    if (JcmsUtil.isSameId(CSManager.getInstance().getRootCategory(cs), category)) {
      // The guard skips building the formatted message when debug logging is off.
      if(LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("isValidRootCategory: true <- cat is CS root category (CS {0}): {1}", JcmsUtil.dataToString(cs), JcmsUtil.dataToString(category)));
      }
      return true;
    }
    if(LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("isValidRootCategory: false <- cat is not CS root category (CS {0}): {1}", JcmsUtil.dataToString(cs), JcmsUtil.dataToString(category)));
    }
    return false;
  }

  private static boolean isValidTypoCategory(CollaborativeSpace cs, Category category) {
    // Without a typology root, no category counts as typology, so any category other than the root
    // fails.
    if (CSManager.getInstance().getTypologyRoot() == null) {
      return false;
    }
    
    if (CSManager.getInstance().isTypology(category, false)) {
      if(LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("isValidCategory: true <- cat is a typology (CS {0}): {1}", JcmsUtil.dataToString(cs), JcmsUtil.dataToString(category)));
      }
      return true;
    }
    return false;
  }

}
