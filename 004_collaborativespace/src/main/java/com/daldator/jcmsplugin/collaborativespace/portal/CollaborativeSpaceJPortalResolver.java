/*
 * Finds or builds the JPortal that serves as a collaborative space's dashboard. resolve first asks
 * getJPortal, which gives the model's portal for dashboard-synced spaces and the space's own
 * portal otherwise. Only if that is null does it take a per-space lock, check again, then reuse
 * the first JPortal published in the space's workspace or create a new one. Creation turns the
 * pre-migration dashboard into a mapping: children and their bindings give the visible portal
 * elements for each column key apps1, apps2 and so on. These become one full-width main block
 * holding a column block per non-empty column, with each portlet in its own full-width block.
 */
package com.daldator.jcmsplugin.collaborativespace.portal;

import com.google.common.util.concurrent.Striped;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.jportal.AbstractJPortal;
import com.daldator.jcms.jportal.JPortalManager;
import com.daldator.jcms.jportal.JPortalUtils;
import com.daldator.jcms.jportal.json.JBlockMapping;
import com.daldator.jcms.jportal.json.JBlockOptionsMapping;
import com.daldator.jcms.jportal.json.JBlockUIMapping;
import com.daldator.jcms.jportal.json.JPortalMapping;
import com.daldator.jcms.jportal.json.JPortalUIMapping;
import com.daldator.jcms.jportal.json.JPortletMapping;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.util.Util;

import generated.CollaborativeSpace;
import generated.JPortal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * This resolver allows to manage the migration for Collaborative spaces
 */
public class CollaborativeSpaceJPortalResolver {
  private static final Logger LOGGER = Logger.getLogger(CollaborativeSpaceJPortalResolver.class);
  /**
   * Width of the grid the blocks are laid on. The main block and each portlet block take all of
   * it, and columns share it.
   */
  private static final int              MAX_BLOCK_GRID_SIZE    = 12;

  private CollaborativeSpace collaborativeSpace;
  /**
   * Author used for the portal creation, the structure save and the publication; set to the
   * channel's default admin at construction.
   */
  private Member             author;

  /**
   * Locks keyed by space id and shared by every resolver instance, so two threads resolving the
   * same space do not both create a portal. Ids that hash to the same one of the 1024 stripes
   * share a lock.
   */
  private static final Striped<Lock> csJPortalresolverStriped = Striped.lazyWeakLock( 1024 );

  public CollaborativeSpaceJPortalResolver(final CollaborativeSpace collaborativeSpace) {
    this.collaborativeSpace = collaborativeSpace;
    this.author             = Channel.getChannel().getDefaultAdmin();
  }

  /**
   * Returns null when the lock is not obtained within 10 seconds or the wait is interrupted.
   */
  public AbstractJPortal resolve() {
    AbstractJPortal jportal = getJPortal();
    if (jportal != null) {
      return jportal;
    }
    Lock csJPortalLock = csJPortalresolverStriped.get( this.collaborativeSpace.getId() );
    try {
      if (csJPortalLock.tryLock(10, TimeUnit.SECONDS)) {
        try {
          // Checked again under the lock, because another thread may have stored a portal while
          // this one waited.
          jportal = getJPortal();
          if (jportal != null) {
            return jportal;
          }
          // A JPortal already published in the workspace is reused and linked to the space. The
          // link is saved only when the channel allows data writes, yet the portal is returned
          // either way.
          JPortal jportalFromSameWorkspace = retrieveFirstJPortalFromWorkspace(this.collaborativeSpace.getWorkspace());
          if (jportalFromSameWorkspace != null) {
            CollaborativeSpace updateCs = (CollaborativeSpace) this.collaborativeSpace.getUpdateInstance();
            updateCs.setJportal(jportalFromSameWorkspace);

            if (Channel.getChannel().isDataWriteEnabled()) {
              updateCs.performUpdate(Channel.getChannel().getDefaultAdmin(), 
                              Util.getHashMap("CollaborativeSpace.CSSlaveDataController.bypass-control", true));
            }

            return jportalFromSameWorkspace;
          }
          return createJPortalFromCollaborativeSpace();
        } finally {
          // Released in finally so a failed creation does not leave the stripe locked for other
          // spaces sharing it.
          csJPortalLock.unlock();
        }

      }
    } catch (InterruptedException e) {
      return null;
    }
    return null;
  }

  private AbstractJPortal getJPortal() {
    // For a dashboard-synced space the model's portal is used even when the space holds its own.
    if (this.collaborativeSpace.isDashboardSynced()) {
      // Model jportal is used
      return retrieveCollaborativeSpaceModelJPortal();
    } else if (this.collaborativeSpace.getJportal() != null) {
      // jportal is already retrieved
      return this.collaborativeSpace.getJportal();
    }

    return null;
  }

  /**
   * Retrieve the first jportal found in a workspace
   */
  private JPortal retrieveFirstJPortalFromWorkspace(Workspace companyWorkspace) {
    try {
      // Channel.getClass resolves the JPortal class by name, and the first publication of that
      // class in the workspace is taken. A ClassNotFoundException is logged and gives null.
      return (JPortal) Util.getFirst(companyWorkspace.getPublicationSet(Channel.getChannel().getClass(JPortal.class.getName())));
    } catch (ClassNotFoundException e) {
      LOGGER.debug(e.getMessage());
      return null;
    }
  }

  /**
   * Returns null when the space has no model or its model holds no collaborative space. Otherwise
   * it resolves the model's portal first if the model has none.
   */
  private AbstractJPortal retrieveCollaborativeSpaceModelJPortal() {

    if (this.collaborativeSpace.getModel() == null) {
      return null;
    }
    Workspace           modelWs           = this.collaborativeSpace.getModel();
    CollaborativeSpace  modelCollaborativeSpace = CSManager.getInstance().getCollaborativeSpace(modelWs);
    if (modelCollaborativeSpace == null) {
      return null;
    }

    // A model without a portal goes through a new resolver, so the model gets its portal reused or
    // created under its own lock before this space uses it.
    if(modelCollaborativeSpace.getJportal() == null) {
      return new CollaborativeSpaceJPortalResolver(modelCollaborativeSpace).resolve();
    }

    return modelCollaborativeSpace.getJportal();
  }

  /**
   * Order matters here. The portal is created and its structure saved, then the transaction is
   * committed so the portal is persisted before the space is updated to point at it. Publishing
   * follows and is committed too. Any exception, or a structure save that is not OK, is logged at
   * debug level and yields null.
   */
  private JPortal createJPortalFromCollaborativeSpace() {
    try {
      JPortal jportal = new JPortal();
      jportal.setAuthor(Channel.getChannel().getDefaultAdmin());
      jportal.setTitle(this.collaborativeSpace.getTitle());
      jportal.setWorkspace(this.collaborativeSpace.getWorkspace());
  
      jportal.performCreate(this.author);
      // The mapping is null when no column of the old dashboard holds visible elements;
      // saveJPortalStructure receives it as is.
      JPortalMapping csJPortalMapping = csPortalToJPortalMapping(this.collaborativeSpace);
      ControllerStatus saveJPortalStructure = JPortalManager.getInstance().saveJPortalStructure(jportal, csJPortalMapping,
          this.author);
  
      HibernateUtil.commitTransaction();
      // A new transaction is begun right after each commit so later work runs inside an open one.
      HibernateUtil.beginTransaction();
      LOGGER.debug("START CS JPORTAL UDPATE");
      if (saveJPortalStructure.isOK()) {
        CollaborativeSpace updateCs = (CollaborativeSpace) this.collaborativeSpace.getUpdateInstance();
        updateCs.setJportal(jportal);

        updateCs.performUpdate(Channel.getChannel().getDefaultAdmin(), Util.getHashMap("CollaborativeSpace.CSSlaveDataController.bypass-control", true));

        Map<String, Object> publishParams = new HashMap<>();
        JPortalManager.getInstance().publishJPortal(jportal,
                                                    this.collaborativeSpace.getTitle(),
                                                    this.author,
                                                    publishParams,
                                                    0,
                                                    null,
                                                    new Date(),
                                                    this.collaborativeSpace.getTitle(),
                                                    null);
        HibernateUtil.commitTransaction();
        HibernateUtil.beginTransaction();
        return jportal;
      }
      LOGGER.debug(saveJPortalStructure.getMessage(this.author.getLanguage()));
      LOGGER.debug("END CS JPORTAL UPDATE");
    } catch (Exception e) {
      LOGGER.debug(e.getMessage());
    }
    return null;

  }

  /**
   * Transform the CS portlet structure to JPortalMapping.
   */
  private JPortalMapping csPortalToJPortalMapping(CollaborativeSpace collaborativeSpace) {
    LOGGER.debug("#csPortalToJPortalMapping of CS: " + collaborativeSpace.getId() + ", " + collaborativeSpace.getTitle());
    return buildJPortalMapping(getColumnsAndPortalElements(collaborativeSpace));
  }

  /**
   * The main block spans the full grid and enables portlet selection. Its block list starts empty
   * and gets its columns from createColumns.
   */
  private JBlockMapping createMainBlock() {
    JBlockMapping mainBlock = new JBlockMapping();
    JBlockUIMapping mainUi = new JBlockUIMapping();

    mainUi.setGridSizeMd(MAX_BLOCK_GRID_SIZE);

    JBlockOptionsMapping options = new JBlockOptionsMapping();
    options.setPortletSelection(true);

    mainBlock.setOptions(options);
    mainBlock.setUi(mainUi);
    mainBlock.setId(JPortalUtils.generateRandomBlockID());
    mainBlock.setJBlocks(new ArrayList<>());
    mainBlock.setJBlocks(new ArrayList<>());
    return mainBlock;
  }

  /**
   * Returns null for an empty column map. Otherwise the portal has a single top-level block, the
   * main block, and a fluid container UI without gutters. The main block is filled in place by
   * createColumns after it is already in the list.
   */
  private JPortalMapping buildJPortalMapping(Map<Integer, List<PortalElement>> columnIndexToPortalElements) {

    if(Util.isEmpty(columnIndexToPortalElements)) {
      LOGGER.debug("Columns & portal elements is empty");
      return null;
    }

    // Create main JBlockMapping
    JBlockMapping mainBlock = createMainBlock();

    LOGGER.debug(mainBlock);

    JPortalMapping portalMapping = new JPortalMapping();
    portalMapping.setjBlocks(new ArrayList<>(Arrays.asList(mainBlock)));
    createColumns(columnIndexToPortalElements, mainBlock);

    JPortalUIMapping mainUIBlock = new JPortalUIMapping();
    mainUIBlock.setContainer("container-fluid no-gutter");
    portalMapping.setUi(mainUIBlock);
    LOGGER.debug(portalMapping);
    return portalMapping;
  }

  private void createColumns(Map<Integer, List<PortalElement>> columnIndexToPortalElements,
                             JBlockMapping mainBlock) {
    int                     columnCount = columnIndexToPortalElements.size();
    // Every column gets the same width: the integer quotient of 12 by the number of map entries,
    // counting entries whose list is empty. Example: entries for columns 2 and 3 with column 3
    // empty give a width of 12/2 = 6.
    int columnGridSize = (int) Math.floor(MAX_BLOCK_GRID_SIZE / columnCount);

    // Indexes run from 1 to the largest key. An index with no entry or an empty list adds no
    // column block, so in the example above only column 2 is added, 6 wide.
    for (int columnIndex = 1; columnIndex <= Collections.max(columnIndexToPortalElements.keySet()); columnIndex++) {

      JBlockMapping column = new JBlockMapping();

      column.setJBlocks(new ArrayList<>());

      JBlockUIMapping columnUi = new JBlockUIMapping();
      columnUi.setGridSizeMd(columnGridSize);

      column.setUi(columnUi);

      column.setId(JPortalUtils.generateRandomBlockID());

      List<PortalElement> portalElementList = columnIndexToPortalElements.get(Integer.valueOf(columnIndex));

      if (Util.isEmpty(portalElementList)) {
        continue;
      }

      // Create portal element
      for (PortalElement portalElement : portalElementList) {
        LOGGER.debug(portalElement);
        // Each portlet sits in its own full-width block that refers to the portal element by id
        // and title.
        JBlockMapping elementBlock = new JBlockMapping();
        JPortletMapping portletConf = new JPortletMapping();
        portletConf.setId(portalElement.getId());
        portletConf.setTitle(portalElement.getTitle());
        elementBlock.setJportlet(portletConf);

        elementBlock.setId(JPortalUtils.generateRandomBlockID());
        elementBlock.setUi(getDefaultJBlockUIMapping());

        column.getJBlocks().add(elementBlock);
      }
      mainBlock.getJBlocks().add(column);
    }

    // The remainder of 12 by the entry count becomes an empty filler column that takes up what the
    // equal columns leave over. Example: 5 entries give columns of 2 and a filler of 2, since
    // 5*2+2 = 12. With 1, 2, 3, 4 or 6 entries the remainder is 0 and no filler is added.
    int extraGridSize= MAX_BLOCK_GRID_SIZE % columnCount;

    if(extraGridSize > 0) {
      // In case of the main block size not a muliple column grid size
      JBlockMapping diffBlockColumn = new JBlockMapping();
      diffBlockColumn.setJBlocks(new ArrayList<>());
      diffBlockColumn.setId(JPortalUtils.generateRandomBlockID());

      JBlockUIMapping diffColumnUi = new JBlockUIMapping();
      diffColumnUi.setGridSizeMd(extraGridSize);
      diffBlockColumn.setUi(diffColumnUi);

      mainBlock.getJBlocks().add(diffBlockColumn);
    }
  }

  private JBlockUIMapping getDefaultJBlockUIMapping() {
    JBlockUIMapping blockUi = new JBlockUIMapping();
    blockUi.setGridSizeMd(MAX_BLOCK_GRID_SIZE);

    return blockUi;
  }

  /**
   * Returns columns and theirs associate portal elements
   */
  private Map<Integer, List<PortalElement>> getColumnsAndPortalElements(CollaborativeSpace collaborativeSpace) {
    // Stays null until the first column with visible elements, so leading empty columns get no
    // entry while later empty ones are stored with their null or empty list. Example: of 3
    // columns, only column 2 holding elements gives keys 2 and 3. With no column holding elements
    // the result is null.
    Map<Integer, List<PortalElement>> columnIndexToPortalElementList = null;

    for (int columnIndex = 1; columnIndex <= collaborativeSpace.getDashboardColumnCount(); columnIndex++) {

      // For each column retrieve portal elements
      List<PortalElement> portalElementList = getPortalElements("apps"+columnIndex, collaborativeSpace);

      if (Util.isEmpty(portalElementList) && columnIndexToPortalElementList == null) {
        continue;
      }

      if (Util.notEmpty(portalElementList) && columnIndexToPortalElementList == null) {
        columnIndexToPortalElementList = new HashMap<>();
      }

      columnIndexToPortalElementList.put(Integer.valueOf(columnIndex), portalElementList);
    }

    return columnIndexToPortalElementList;
  }

  /**
   * Retrieve portal element for a columnd key
   */
  private List<PortalElement> getPortalElements(String columnKey, CollaborativeSpace collaborativeSpace) {
    List<?> children = getChildrenList(new String[] { columnKey }, collaborativeSpace);

    if (Util.isEmpty(children)) {
      return null;
    }
    PortalElement[] asArray = children
                                      .toArray(new PortalElement[0]);

    // Null entries and elements not in a visible state are dropped, so the returned list can be
    // empty but not null.
    return Arrays.stream(asArray)
                 .filter(Objects::nonNull)
                 .filter(pe -> pe.isInVisibleState())
                 .collect(Collectors.toList());
  }

  /**
   * Call Portal.getChildrenListMap()
   */
  private List<?> getChildrenList(String[] obKeys, CollaborativeSpace collaborativeSpace) {
    // No pre-migration children yields an empty list, and a null from Util.getChildrenListMap
    // yields null.
    LinkedHashMap<String, String> childrenBinding = getCachedBindingMap(collaborativeSpace);
    if (childrenBinding == null) {
      return Collections.emptyList();
    }

    List<String> childrenListMap = Util.getChildrenListMap(childrenBinding, obKeys);
    if (childrenListMap == null) {
      return null;
    }
    // The collected ids are loaded as data objects through the channel.
    return Channel.getChannel().getDataList(childrenListMap.toArray(new String[0]), false, null);
  }

  /**
   * Get the cached binding map
   */
  private LinkedHashMap<String, String> getCachedBindingMap(CollaborativeSpace collaborativeSpace) {
    // The map is rebuilt from the space's children and bindings on each call.
    return performChildrenBindings(collaborativeSpace.getChildrenBeforeJPortalMigration(),
                                   collaborativeSpace.getChildrenBindings(),
                                   new LinkedHashMap<String, String>(),
                                   new LinkedHashMap<String, String>());
  }

  /**
   * Perform the children binding
   * 
   * @param children          the list of children to bind
   * @param bindings          the array of corresponding bindings
   * @param bindingListMap    not used
   * @param childrenKeyToBinding    not used
   * @return the linked hash map <obkey, list<children key>>
   */
  private LinkedHashMap<String, String> performChildrenBindings(PortalElement[] children, String[] bindings,
      LinkedHashMap<String, String> bindingListMap, LinkedHashMap<String, String> childrenKeyToBinding) {
    LinkedHashMap<String, String> bindingListMap2 = new LinkedHashMap<>();
    LinkedHashMap<String, String> bindingListMap3 = new LinkedHashMap<>();

    if (Util.isEmpty(children)) {
      return null;
    }

    // Children and bindings are matched by index. A null child is keyed "Empty-" plus its index,
    // and the child key is the default passed to Util.getString when reading the binding at that
    // index. Each binding key then collects its child keys in bindingListMap2, which is what gets
    // returned, so for example "apps1" leads to the ids bound to the first column.
    for (int i = 0; i < children.length; i++) {
      String childKey = children[i] == null ? "Empty-" + i : children[i].getId();
      String obKey = Util.getString(bindings, i, childKey);

      // Register the children key <-> binding
      bindingListMap3.put(childKey, obKey);

      Util.updateListMap(bindingListMap2, obKey, childKey, true);
    }

    return bindingListMap2;
  }
  

}
