/*
 * Keeps a collaborative space, its workspace and a category it is filed under in step, so that a
 * change to the title, multilingual title or language of one is copied onto the others. checkWrite
 * runs the chain as a simulation through checkUpdate and can veto the write with the result.
 * afterWrite runs the same chain for real through checkAndPerformUpdate. Inputs objects read the
 * new values from the changed data, and synchronizer objects apply them to each target.
 * Thread-local flags stop a second chain from starting on the same thread while one is running.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Synchronizes field : title, titleML and mainLanguage.
 * <br>
 * <b>Synced data</b><br>
 * 
 * <pre>
 *  |-L1-L2-L3- categories
 *  |       Slave-C
 * -|-| ,-- publications
 *  | |-| 
 *  | | Slave-PUB
 *  | | 
 * Slave-CS
 *  |
 * Slave-WS
 * </pre>
 * 
 * L1/L2/L3 are levels in the Typology
 * <br>
 * C is a category with CS.mainLanguage set (or channel.mainLanguage)
 * <br>
 * PUB is a publication with CS.mainLanguage set (or channel.mainLanguage)
 * <br>
 * CS is a CollaborativeSpace  
 * <br>
 * WS is a Workspace  
 * 
 */
public class CSSlaveDataController extends BasicDataController {

  private static final Logger                LOGGER                         = Logger.getLogger(CSSlaveDataController.class);

  /***
   * Controller context flag to bypass this CSSlaveDataController
   */
  public static final String                 CTXT_BYPASS_SLAVE_CONTROL      = "CollaborativeSpace.CSSlaveDataController.bypass-control";

  /**
   * Property key for the status returned when a slave update fails; the failing update's own
   * message, in the current user's language, is its argument.
   */
  protected static final String              SUB_STATUS_PROP                = "jcmsplugin.collaborativespace.data-controller.msg.sub-status";

  // Thread local control of recursion
  private static final ThreadLocal<Boolean>  threadSlaveAfterWriteFlag      = new ThreadLocal<Boolean>();
  /**
   * Simulated runs from checkWrite and real runs from afterWrite use separate flags, picked by
   * getFlag, so a chain of one kind does not suppress a chain of the other kind on the same
   * thread.
   */
  private static final ThreadLocal<Boolean>  threadSlaveCheckWriteFlag      = new ThreadLocal<Boolean>();

  @Override
  public ControllerStatus checkWrite(Data data, int mode, Member loggedMember, boolean simulation, Map ctxt) {

    // Only process operation 1
    if (mode != 1) {
      return super.checkWrite(data, mode, loggedMember, simulation, ctxt);
    }

    // Skip by context flag
    if (ctxt != null && ctxt.containsKey(CTXT_BYPASS_SLAVE_CONTROL)) {
      return super.checkWrite(data, mode, loggedMember, simulation, ctxt);
    }

    // Try to get previous instance of data (from the "Data.previous" context entry)
    Data previousInstance = ctxt != null ? (Data) ctxt.get("Data.previous") : null;

    // Get the persistent instance if previous one not set
    if (previousInstance == null) {
      previousInstance = channel.getData(data.getId());
    }

    // Unlike the early exits above, this path and the nothing-to-sync path below return without
    // calling super.checkWrite.
    if (toBeSynced(data, previousInstance)) {
      return checkAndPerformSlaveRouter(data, true, loggedMember);
    }

    // Nothing to sync
    return ControllerStatus.OK;
  }

  /**
   * Returns true only when a compared field changed, and false when no previous instance is found.
   * Strings are compared with null mapped to "", so a title going from null to "" counts as
   * unchanged. Multilingual maps go through Util.isSameContent. Any type other than the three
   * below is never synced.
   */
  private boolean toBeSynced(Data data, Data previousData) {

    if (previousData == null) {
      return false;
    }

    boolean hasToUpdate = false;

    if (data instanceof CollaborativeSpace) {
      CollaborativeSpace cs     = (CollaborativeSpace) data;
      CollaborativeSpace csPrec = (CollaborativeSpace) previousData;

      hasToUpdate =    !Util.getString(csPrec.getTitle(), "").equals(Util.getString(cs.getTitle(), ""))
                    || !Util.isSameContent(csPrec.getTitleML(), cs.getTitleML())
                    || !Util.getString(csPrec.getMainLanguage(), "").equals(Util.getString(cs.getMainLanguage(), ""));
    } else if (data instanceof Workspace) {
      Workspace ws     = (Workspace) data;
      Workspace wsPrec = (Workspace) previousData;
      hasToUpdate =    !Util.getString(wsPrec.getTitle(), "").equals(Util.getString(ws.getTitle(), ""))
                    || !Util.isSameContent(wsPrec.getTitleML(), ws.getTitleML())
                    || !Util.getString(wsPrec.getLanguage(), "").equals(Util.getString(ws.getLanguage(), ""));
    } else if (data instanceof Category) {
      Category cat     = (Category) data;
      Category catPrec = (Category) previousData;
      // Categories have no language field, so only name and nameML are compared.
      hasToUpdate =    !Util.getString(catPrec.getName(), "").equals(Util.getString(cat.getName(), ""))
                    || !Util.isSameContent(catPrec.getNameML(), cat.getNameML());
    }

    return hasToUpdate;
  }

  /**
   * Modes 0 and 1 run the real chain, but the status returned by checkAndPerformSlaveRouter is
   * neither returned nor logged here.
   */
  @Override
  public void afterWrite(Data data, int mode, Member loggedMember, Map ctxt) {

    // Only process operations 0 and 1
    if ((0 != mode) && (1 != mode)) {
      return;
    }

    // Skip by context flag
    if (ctxt != null && ctxt.containsKey(CTXT_BYPASS_SLAVE_CONTROL)) {
      return;
    }

    // Skip on creation
    if (ctxt != null && ctxt.containsKey("jcmsplugin.collaborativespace.create")) {
      return;
    }
    // Skip when called from the workspace wizard
    if (ctxt != null && ctxt.containsKey("com.daldator.jcms.workspace.WizardContext.CONTEXT_WIZARD")) {
      return;
    }

    // Try to get previous instance of data (from the "Data.previous" context entry)
    Data previousInstance = ctxt != null ? (Data) ctxt.get("Data.previous") : null;

    // Get the persistent instance if previous one not set
    if (previousInstance == null) {
      previousInstance = channel.getData(data.getId());
    }

    if (toBeSynced(data, previousInstance)) {
      checkAndPerformSlaveRouter(data, false, loggedMember);
    }
  }

  /**
   * Dispatches on runtime type with Workspace tested first; any other type gets OK with no sync.
   */
  private ControllerStatus checkAndPerformSlaveRouter(Data data, boolean simulation, Member loggedMember) {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("checkAndPerformSlaveRouter: " + JcmsUtil.dataToString(data));
    }

    if (data instanceof Workspace) {
      return checkAndPerformSlaveWS((Workspace) data, simulation, loggedMember);
    } else if (data instanceof CollaborativeSpace) {
      return checkAndPerformSlaveCS((CollaborativeSpace) data, simulation, loggedMember);
    } else if (data instanceof Category) {
      return checkAndPerformSlaveCat((Category) data, simulation, loggedMember);
    }

    return ControllerStatus.OK;
  }

  private ControllerStatus checkAndPerformSlaveWS(Workspace ws, boolean simulation, Member loggedMember) {
    // Only collaborative space workspaces which are not models are synced
    if (!ws.isCollaborativeSpace() || ws.isModel()) {
      return ControllerStatus.OK;
    }

    WorkspaceSlaveInputs wsSync = new WorkspaceSlaveInputs(ws);
    return internalCheckAndPerformSlave(ws, wsSync, simulation, loggedMember);
  }

  private ControllerStatus checkAndPerformSlaveCS(CollaborativeSpace cs, boolean simulation, Member loggedMember) {
    // A space whose workspace is a model is left alone, matching the model rule for workspaces.
    if (cs.getWorkspace().isModel()) {
      return ControllerStatus.OK;
    }
    CollaborativeSpaceSlaveInputs csSync = new CollaborativeSpaceSlaveInputs(cs);
    return internalCheckAndPerformSlave(cs, csSync, simulation, loggedMember);
  }

  private ControllerStatus checkAndPerformSlaveCat(Category cat, boolean simulation, Member loggedMember) {

    // Typology categories, as decided by CSManager, and a null category are never synced.
    if (cat == null || CSManager.getInstance().isTypology(cat)) {
      return ControllerStatus.OK;
    }

    // A category is synced only when a collaborative space is among its publications. If there are
    // several, only the one Util.getFirst returns is used, and its main language becomes the
    // inputs' language.
    Set<CollaborativeSpace> cslSet = Util.interSet(Channel.getChannel().getDataSet(CollaborativeSpace.class), cat.getPublicationSet());
    if (Util.isEmpty(cslSet)) {
      return ControllerStatus.OK;
    }

    CollaborativeSpace cs = Util.getFirst(cslSet);
    if (cs.getWorkspace().isModel()) {
      return ControllerStatus.OK;
    }

    // Inputs instance allow to retrieve inputs 
    CategorySlaveInputs categorySlaveInputs = new CategorySlaveInputs(cat, cs.getMainLanguage());
    return internalCheckAndPerformSlave(cat, categorySlaveInputs, simulation, loggedMember);
  }

  /**
   * Applies the inputs' values to one target of type T. getNewTitle picks the title, setTitle and
   * setTitleML write onto the update instance, and checkAndPerformSlave drives the check or the
   * write.
   */
  static interface Synchronizer<T extends Data> {
    public void setTitle(T data, String title);

    public void setTitleML(T data, HashMap<String, String> titleML);

    public ControllerStatus checkAndPerformSlave(boolean simulation);

    public String getNewTitle(SlaveInputs inputs);
  }

  /**
   * Marks synchronizers whose target also has a language; DefaultSynchronizer detects it with
   * instanceof and calls setLang.
   */
  static interface LangedData<T extends Data> {
    public void setLang(T data, String lang);
  }

  /**
   * Holds the target, the inputs and the member the update is checked or performed as. Subclasses
   * supply the field setters and may replace the title choice.
   */
  static abstract class DefaultSynchronizer<T extends Data> implements Synchronizer<T> {

    private static final Logger LOGGER = Logger.getLogger(DefaultSynchronizer.class);

    // Inputs used to retrieved data to save
    private Member      opAuthor;
    private T           data;
    private SlaveInputs inputs;

    DefaultSynchronizer(SlaveInputs inputs, T data, Member opAuthor) {
      this.inputs   = inputs;
      this.data     = data;
      this.opAuthor = opAuthor;
    }
    
    protected T getData() {
      return data;
    }

    public Member getOpAuthor() {
      return opAuthor;
    }

    public ControllerStatus checkAndPerformSlave(boolean simulation) {
      T data = getData();
      // A null target, as when no collaborative space was found for a category, gives OK with no
      // update.
      if (data == null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("checkAndPerformSlave: data is null!");
        }
        return ControllerStatus.OK;
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("checkAndPerformSlave: prepare updating data: " + JcmsUtil.dataToString(data));
      }

      // Do update on a duplicate instance
      Data updateInstance = data.getUpdateInstance();

      setTitle((T) updateInstance, getNewTitle(inputs));
      setTitleML((T) updateInstance, inputs.getTitleML());

      if (this instanceof LangedData) {
        LangedData langedData = (LangedData) this;
        // An empty main language falls back to the channel language. For example, a workspace
        // synced from a space with no main language gets the channel's language.
        String newLang = Util.getString(inputs.getMainLanguage(), Channel.getChannel().getLanguage());
        langedData.setLang(updateInstance, newLang);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(MessageFormat.format("checkAndPerformSlave: Set lang \"{0}\" on: {1}", newLang, JcmsUtil.dataToString(data)));
        }
      } 
      
      
      ControllerStatus status;
      // A simulation only checks the update as opAuthor; otherwise the update is checked and
      // stored in one call.
      if (simulation) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("checkAndPerformSlave: simulation on. Only check update of: " + JcmsUtil.dataToString(data));
        }
        status = updateInstance.checkUpdate(opAuthor);
      } else {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("checkAndPerformSlave: simulation off. Check AND perform update of: " + JcmsUtil.dataToString(data));
        }
        status = updateInstance.checkAndPerformUpdate(opAuthor);
      }

      return status;
    }
    
    @Override
    public String getNewTitle(SlaveInputs inputs) {
      return inputs.getTitle();
    }

  }

  /**
   * Syncs a publication target, here the collaborative space itself, including its main language.
   */
  static class PublicationSynchronizer<P extends Publication> extends DefaultSynchronizer<P> implements LangedData<P> {
    
    PublicationSynchronizer(P   data, DefaultSlaveInputs inputs, Member opAuthor) {
      super(inputs, data, opAuthor);
    }

    @Override
    public void setTitle(P data, String title) {
      data.setTitle(title);
    }

    @Override
    public void setTitleML(P data, HashMap<String, String> titleML) {
      data.setTitleML(titleML);
    }

    @Override
    public void setLang(P data, String lang) {
      data.setMainLanguage(lang);
    }
    
  }
  
  /**
   * Writes title, titleML and language onto the workspace, with the title chosen by
   * getFallbackTitle.
   */
  static class WorkspaceSynchronizer extends DefaultSynchronizer<Workspace>  implements LangedData<Workspace>{

    WorkspaceSynchronizer(Workspace data, DefaultSlaveInputs inputs, Member opAuthor) {
      super(inputs, data, opAuthor);
    }

    @Override
    public void setTitle(Workspace ws, String title) {
      ws.setTitle(title);
    }

    @Override
    public void setTitleML(Workspace ws, HashMap<String, String> titleML) {
      ws.setTitleML(titleML);
    }

    @Override
    public String getNewTitle(SlaveInputs inputs) {
      return getFallbackTitle(inputs);
    }

    @Override
    public void setLang(Workspace data, String lang) {
      data.setLanguage(lang);
    }
  }
  
  /**
   * Categories get only name and nameML, because this class does not implement LangedData.
   */
  static class CategorySynchronizer extends DefaultSynchronizer<Category> {

    CategorySynchronizer(Category data, DefaultSlaveInputs inputs, Member opAuthor) {
      super(inputs, data, opAuthor);
    }

    @Override
    public void setTitle(Category data, String title) {
      data.setName(title);
    }

    @Override
    public void setTitleML(Category data, HashMap<String, String> titleML) {
      data.setNameML(titleML);
    }

    @Override
    public String getNewTitle(SlaveInputs inputs) {
      return getFallbackTitle(inputs);
    }
  }

  /**
   * Read side of a sync, holding the values taken from the data that changed.
   */
  static interface SlaveInputs {
    public String getTitle();

    public HashMap<String, String> getTitleML();
    
    public String getMainLanguage();

  }

  /**
   * Non-static, so instances are built from the controller's instance methods. The main language
   * is fixed at construction, while subclasses read title and titleML from their source data on
   * each call.
   */
  abstract class DefaultSlaveInputs implements SlaveInputs {
    
    // Default inputs
    private String      mainLanguage;
    
    DefaultSlaveInputs(Data data, String mainLanguage) {
      this.mainLanguage = mainLanguage;
    }
    
    boolean isChannelML() {
      return Channel.getChannel().isMultilingual();
    }
    
    @Override
    public String getMainLanguage() {
      return mainLanguage;
    }
    
    /**
     * Debug text that lists only non-null values, plus the channel's multilingual flag.
     */
    @Override public String toString() {
      StringBuilder sb = new StringBuilder();
      
      sb.append(this.getClass().getSimpleName()).append(" [");
      
      String title = getTitle();
      if (title != null) {
        sb.append("title=").append(title).append(", ");
      }
      HashMap<String, String> titleML = getTitleML(); 
      if (titleML != null) {
        sb.append("titleML=").append(titleML).append(", ");
      }
      
      String mainLang = getMainLanguage();
      if (getMainLanguage() != null) {
        sb.append("mainLanguage=").append(mainLang).append(", ");
      }
      sb.append("isChannelML=").append(isChannelML()).append("]");
      return sb.toString();
    }
  }

  class WorkspaceSlaveInputs extends DefaultSlaveInputs {
    private Workspace data;

    WorkspaceSlaveInputs(Workspace data) {
      // The workspace's own language serves as the main language.
      super(data, data.getLanguage());
      this.data = data;
    }

    public String getTitle() {
      return data.getTitle();
    }

    public HashMap<String, String> getTitleML() {
      return data.getTitleML();
    }

  }

  class CollaborativeSpaceSlaveInputs extends DefaultSlaveInputs {
    private CollaborativeSpace data;

    CollaborativeSpaceSlaveInputs(CollaborativeSpace data) {
      super(data, data.getMainLanguage());
      this.data = data;
    }
    
    public String getTitle() {
      return data.getTitle();
    }

    public HashMap<String, String> getTitleML() {
      return data.getTitleML();
    }
  }

  class CategorySlaveInputs extends DefaultSlaveInputs {
    
    private Category data;

    /**
     * The main language is passed in from the owning collaborative space, since a category has
     * none of its own.
     */
    CategorySlaveInputs(Category data, String mainLanguage) {
      super(data, mainLanguage);
      this.data = data;
    }
    
    public String getTitle() {
      return data.getName();
    }

    public HashMap<String, String> getTitleML() {
      return data.getNameML();
    }
  }

  /**
   * Returns the plain title unless it is empty and a titleML map exists. In that case, when the
   * main language (the channel language if empty) differs from the channel language and titleML
   * has a non-empty entry for it, that entry is used. Example: title "", titleML {fr=Projet}, main
   * language fr and channel language en give "Projet"; with main language en the empty title is
   * returned.
   */
  private static String getFallbackTitle(SlaveInputs inputs) {
    if (inputs == null) {
      throw new IllegalArgumentException("inputs must not be null");
    }
    String title = inputs.getTitle();
    HashMap<String, String> titleML = inputs.getTitleML();

    if (Util.notEmpty(title) || titleML == null) {
     return title;
    }
    
    String mainLanguage = inputs.getMainLanguage();
    mainLanguage = Util.isEmpty(mainLanguage) ? Channel.getChannel().getLanguage() : mainLanguage;
    // Is the main language the channel language ?
    boolean setResolvedTitleForMainLang = (mainLanguage.equals(Channel.getChannel().getLanguage()));
    
    // Main language differs from the channel one and has a title in titleML
    setResolvedTitleForMainLang = !setResolvedTitleForMainLang && Util.notEmpty(titleML.get(mainLanguage));
    
    if (!setResolvedTitleForMainLang) {
      return title;
    }

    // Use the title of the main language
    title = titleML.get(mainLanguage);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("fix title (vs mainLanguage): \"" + title + "\". Previous title was: \"" + inputs.getTitle() + "\"");
    }
    
    return title;
  }

  /**
   * While the flag for this mode is set, a nested call on the same thread returns OK without
   * syncing. The flag is removed in finally so that an exception does not leave it set for the
   * thread's later work.
   */
  private static ControllerStatus internalCheckAndPerformSlave(Data data, DefaultSlaveInputs inputs, boolean simulation, Member loggedMember) {

    // Get the recursion thread flag
    ThreadLocal<Boolean> threadLocalFlag = getFlag(simulation);

    // Safer to manage recursion with this ThreadLocal flag
    boolean noRecursion = !Util.toBoolean(threadLocalFlag.get(), false);
    if (!noRecursion) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("internalCheckAndPerformSlave: Skip (flag=on)");
      }
      return ControllerStatus.OK;
    }

    threadLocalFlag.set(Boolean.TRUE);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Slaving " + JcmsUtil.dataToString(data) + " with inputs: " + inputs + " (simulation=" + simulation + ", opAuthor: " + JcmsUtil.dataToString(loggedMember)
          + ")");
    }

    ControllerStatus status = ControllerStatus.OK;

    try {
      // Chains by source type: a category goes to its space and then the workspace; a space goes
      // to the workspace and then its root category; a workspace goes to its space and then the
      // root category.
      if (data instanceof Category) {
        status = checkAndPerformSlaveFromCategory(getCS((Category) data), inputs, loggedMember, simulation);
      }

      if (data instanceof CollaborativeSpace) {
        status = internalCheckAndPerformUpdateFromCollaborativeSpace((CollaborativeSpace) data, inputs, loggedMember, simulation);
      }

      if (data instanceof Workspace) {
        status = internalCheckAndPerformUpdateFromWorkspace((Workspace) data, inputs, simulation, loggedMember);
      }

    } finally {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.trace("internalCheckAndPerformSlave: Reset flag: " + JcmsUtil.dataToString(data));
      }
      threadLocalFlag.remove();
    }

    return status;
  }

  private static ControllerStatus internalCheckAndPerformUpdateFromWorkspace(Workspace ws, DefaultSlaveInputs inputs, boolean simulation, Member loggedMember) {
    CSManager csManager = CSManager.getInstance();
    CollaborativeSpace cs = csManager.getCollaborativeSpace(ws);
    PublicationSynchronizer<CollaborativeSpace> csSync = new PublicationSynchronizer<CollaborativeSpace>(cs, inputs, loggedMember);
    ControllerStatus status = checkAndPerformSlave(csSync, simulation);
    
    // The root category is updated only if the space update succeeded; the workspace is the source
    // and is not rewritten.
    if (status == null || status.isOK()) {
      Category rootCat = csManager.getRootCategory(cs);
      status = internalCheckAndPerformUpdateFromCategory(rootCat, ws, inputs, loggedMember, simulation);
    }
    
    return status;
  }

  /**
   * Stops at the first failing step; the category is the source and is not rewritten.
   */
  private static ControllerStatus checkAndPerformSlaveFromCategory(CollaborativeSpace cs, DefaultSlaveInputs inputs, Member loggedMember, boolean simulation) {

    PublicationSynchronizer<CollaborativeSpace> csSync = new PublicationSynchronizer<CollaborativeSpace>(cs, inputs, loggedMember);

    ControllerStatus status = checkAndPerformSlave(csSync, simulation);
    if (status == null || status.hasFailed()) {
      return status;
    }

    // Let's go one level up
    return internalCheckUpdateWorkspace(cs, inputs, loggedMember, simulation);
  }

  private static ControllerStatus internalCheckAndPerformUpdateFromCollaborativeSpace(CollaborativeSpace cs, DefaultSlaveInputs inputs, Member loggedMember, boolean simulation) {
    CSManager      csManager = CSManager.getInstance();

    // The workspace is updated first, and the root category only if that succeeds.
    ControllerStatus status = internalCheckUpdateWorkspace(cs, inputs, loggedMember, simulation);
    
    if (status == null || status.isOK()) {
      Category rootCat = csManager.getRootCategory(cs);
      status = internalCheckAndPerformUpdateFromCategory(rootCat, cs.getWorkspace(), inputs, loggedMember, simulation);
    }
    
    return status;
  }

  private static ControllerStatus internalCheckUpdateWorkspace(CollaborativeSpace cs, DefaultSlaveInputs inputs, Member loggedMember, boolean simulation) {
    WorkspaceSynchronizer wsSync = new WorkspaceSynchronizer(cs.getWorkspace(), inputs, loggedMember);
    ControllerStatus status = checkAndPerformSlave(wsSync, simulation);
    
    // A failure is retried as the channel's default admin only when the logged member can manage
    // this space's settings. The retry replaces the status only if it succeeds; otherwise the
    // first failure is returned.
    if (status != null && status.hasFailed() && CSManager.getInstance().canManageCSSettings(loggedMember, cs.getWorkspace())) {
      
      // When authorized, retry as default admin
      wsSync = new WorkspaceSynchronizer(cs.getWorkspace(), inputs, Channel.getChannel().getDefaultAdmin());
      ControllerStatus checkAsDefaultAdminStatus = checkAndPerformSlave(wsSync, simulation);
      if (checkAsDefaultAdminStatus != null && checkAsDefaultAdminStatus.isOK()) {
        status = checkAsDefaultAdminStatus;
      }
    }
    
    return status;
  }

  private static ControllerStatus internalCheckAndPerformUpdateFromCategory(Category cat, Workspace ws, DefaultSlaveInputs inputs, Member loggedMember, boolean simulation) {

    CategorySynchronizer catSync = new CategorySynchronizer(cat, inputs, loggedMember);
    ControllerStatus status = checkAndPerformSlave(catSync, simulation);
    
    // Same retry rule as for the workspace, with the permission checked against the given
    // workspace.
    if (status != null && status.hasFailed() && CSManager.getInstance().canManageCSSettings(loggedMember, ws)) {
      
      // When authorized, retry as default admin
      catSync = new CategorySynchronizer(cat, inputs, Channel.getChannel().getDefaultAdmin());
      ControllerStatus checkAsDefaultAdminStatus = checkAndPerformSlave(catSync, simulation);
      if (checkAsDefaultAdminStatus != null && checkAsDefaultAdminStatus.isOK()) {
        status = checkAsDefaultAdminStatus;
      }
    }
    return status;
  }

  /**
   * Wraps any failure in a new status carrying SUB_STATUS_PROP and the inner message. Success
   * always returns the shared ControllerStatus.OK rather than the synchronizer's own status.
   */
  private static ControllerStatus checkAndPerformSlave(Synchronizer<? extends Data> sync, boolean simulation) {
    ControllerStatus status = sync.checkAndPerformSlave(simulation);
    if (status.hasFailed()) {
      ControllerStatus csStatus = new ControllerStatus();
      csStatus.setProp(SUB_STATUS_PROP, status.getMessage(Channel.getChannel().getCurrentUserLang()));
      return csStatus;
    }
    return ControllerStatus.OK;
  }

  /**
   * Returns the first collaborative space among the category's publications, or null when there is
   * none.
   */
  private static CollaborativeSpace getCS(Category cat) {
    Set<CollaborativeSpace> cslSet = Util.interSet(Channel.getChannel().getDataSet(CollaborativeSpace.class), cat.getPublicationSet());
    if (Util.isEmpty(cslSet)) {
      return null;
    }
    return Util.getFirst(cslSet);
  }

  /**
   * true selects the checkWrite flag and false the afterWrite flag.
   */
  private static ThreadLocal<Boolean> getFlag(boolean simulation) {
    if (simulation) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Simulation detected: using checkWrite thread flag");
      }
      return threadSlaveCheckWriteFlag;
    } else {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Simulation NOT detected: using afterWrite thread flag");
      }
      return threadSlaveAfterWriteFlag;
    }
  }
}
