package com.daldator.jcmsplugin.smartphone;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalEditorHandler;
import com.daldator.jcmsplugin.smartphone.service.DefaultSmartPhoneWSService;
import com.daldator.jcmsplugin.smartphone.service.SmartPhoneService;
import com.daldator.jcmsplugin.smartphone.service.SmartPhoneServiceManager;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import generated.PortletQueryForeach;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * The SmartPhoneWorkspaceManager is used to:
 * <ul>
 * <li>Retrieve or deny access to portlets (based on user right or service activation)
 * <li>Retrieve applications of a workspace
 * <li>Retrieve sorted set of services of a workspace
 * </ul>
 */
public class SmartPhoneWorkspaceManager implements JPropertiesListener {

  private final static String COLLABORATIVESPACE_APPLICATION_ABILITY = "portlet.ability.jcmsplugin.collaborativespace.application";

  private final Channel channel = Channel.getChannel();

  // Mobile template
  private static final String SMARTPHONE_PORTLET_ABILITY = "portlet.ability.jcmsplugin-smartphone.application";

  private static final PortalElement.AbilitySelector SMARTPHONE_ABILITY_SELECTOR = PortalElement.getAbilitySelector(SMARTPHONE_PORTLET_ABILITY);

  private static final String COLLABORATIVESPACE_CLASSNAME = "generated.CollaborativeSpace";

  /**
   * Created when the class loads. The constructor registers it as a channel properties listener,
   * so the channel must exist by then.
   */
  private static final SmartPhoneWorkspaceManager SINGLETON = new SmartPhoneWorkspaceManager();

  // Singleton
  private SmartPhoneWorkspaceManager() {
    init();
  }

  public static SmartPhoneWorkspaceManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    initProperties();
    channel.addPropertiesListener(this);
  }

  /**
   * Reapplies the settings on every property change.
   */
  @Override
  public void propertiesChange(JProperties props) {
    initProperties();
  }

  /**
   * Init properties
   */
  private void initProperties() {
  }

  /**
   * Retrieves list of portlets (portlet.ability.jcmsplugin-smartphone.application) of a
   * workspace
   * 
   * @param workspace
   * @param member
   * @return
   */
  public Set<Portlet> getWorkspaceSmartPhonePortletList(final Workspace workspace,
                                                        Member member,
                                                        CollaborativeSpaceUsage collaborativeSpaceUsage) {
    // Keeps portlets that pass four tests: they have the smartphone ability, they belong to this
    // workspace or are a referenced model portlet, a workspace-service property exists for their
    // class, and they are enabled in the collaborative space. For collaborative spaces this result
    // is then replaced.
    TreeSet publicationSet = channel.getPublicationSet(Portlet.class, member);
    AvailableSelector availableSelector = this.new AvailableSelector(workspace);
    AndDataSelector andSelector = new AndDataSelector(SMARTPHONE_ABILITY_SELECTOR,
        availableSelector);
    // Don't keep Portlet that are not supported by this class
    SmartPhoneWorkspaceServiceSelector abilitySelector = this.new SmartPhoneWorkspaceServiceSelector();
    andSelector = new AndDataSelector(andSelector, abilitySelector);
    // Keep only portlets that are enabled for this workspace
    andSelector = new AndDataSelector(andSelector, new EnabledSelector(workspace));
    Set result = JcmsUtil.select((Set) publicationSet,
        new AndDataSelector(new DataSelector[]{(DataSelector) andSelector}),
        (Comparator) null);
    // for Collaborative spaces we check that the portlet is used by this workspace
    if (workspace.isCollaborativeSpace()) {
      // Give it back according to mode to handle dashboard service and normal menu entry
      if (collaborativeSpaceUsage == CollaborativeSpaceUsage.DASHBOARD_SERVICE) {
        PortletCollection colSpace = null;
        try {
          // Dashboard mode reads the apps1-apps5 rows of the workspace's first CollaborativeSpace,
          // so the selector filters above do not apply. If that class is missing, the selector
          // result is kept.
          colSpace = (PortletCollection) Util.getFirst(workspace.getPublicationSet(channel.getClass(COLLABORATIVESPACE_CLASSNAME)));
          // Null slots are dropped before getClass is called. The cast to Portlet comes only after
          // the ability filter.
          if (colSpace != null) {
            result = Arrays.stream(colSpace.getChildren(new String[]{"apps1", "apps2", "apps3", "apps4", "apps5"}))
                .filter(Objects::nonNull)
                // Keep only mobile template portlet
                .filter(pe -> {
                  return SmartPhonePortalEditorHandler.hasMobileTemplate(pe.getClass());
                })
                // Keep only smartphone portlet
                .filter(pe -> SMARTPHONE_ABILITY_SELECTOR.isSelected(pe))
                .map(pe -> (Portlet) pe)
                .collect(Collectors.toSet());
          }
        } catch (ClassNotFoundException e) {
          // Ignore
        }
      }
      // Workspace menu
      else {
        Set<Portlet> selectedPortletSet = null;
        try {
          // Menu mode reads the "apps" row of this workspace's first CollaborativeSpace, if the
          // member can read it.
          PortletCollection colSpace = (PortletCollection) Util.getFirst(workspace.getPublicationSet(channel.getClass(COLLABORATIVESPACE_CLASSNAME)));
          if (colSpace != null && colSpace.canBeReadBy(member)) {
            result = Arrays.stream(colSpace.getChildren(new String[]{"apps"}))
                .filter(Objects::nonNull)
                // Keep only mobile template portlet
                .filter(pe -> {
                  return SmartPhonePortalEditorHandler.hasMobileTemplate(pe.getClass());
                })
                // Keep only smartphone portlet
                .filter(pe -> SMARTPHONE_ABILITY_SELECTOR.isSelected(pe))
                .map(pe -> (Portlet) pe)
                .collect(Collectors.toSet());
          }
        } catch (ClassNotFoundException e) {
          // Ignore
        }
      }
    }
    return (Set<Portlet>) result;
  }

  /**
   * Mobile Template can be accessed in two modes (modes differ in portlet ability usage).
   * Dashboard menu services, or workspace menu.
   */
  public enum CollaborativeSpaceUsage {
    APPLICATION, DASHBOARD_SERVICE;
  }

  /**
   * Get workspace applications (Ensure that the member can read it for collaborative
   * spaces)
   * 
   * @param member
   * @param applicationsSortType the type of sort to apply
   * @param workspace
   * @return
   */
  public Set<SmartPhoneService> getWorkspaceApplications(Member member,
                                                         String applicationsSortType,
                                                         Workspace workspace) {
    // Ordered by the comparator for applicationsSortType. Services that the comparator ranks as
    // equal collapse into one.
    PortletCollection cs = null;
    // Comparator used to sort services
    Set<SmartPhoneService> serviceList = new TreeSet<>(SmartPhoneServiceManager.getInstance()
        .getSmartPhoneServiceComparator(applicationsSortType));
    try {
      // Get collaborative space for this workspace
      cs = (PortletCollection) Util.getFirst(workspace.getPublicationSet(channel.getClass(COLLABORATIVESPACE_CLASSNAME)));
      // With no collaborative space, or no such class, the set returned holds whatever was added
      // so far.
      if (Util.isEmpty(cs)) {
        return serviceList;
      }
      // Get all portlets (apps + app row)
      for (PortalElement pe : cs.getChildren(new String[]{"apps", "apps1", "apps2", "apps3", "apps4",
          "apps5"})) {
        // Empty slots are null. In a collaborative space, an app needs both abilities and read
        // rights. In any other workspace, every child passes this check.
        if (pe == null) {
          continue;
        }
        // If this is a valid app
        if (workspace.isCollaborativeSpace() && (!pe.hasAbility(COLLABORATIVESPACE_APPLICATION_ABILITY)
            || !pe.hasAbility(SMARTPHONE_PORTLET_ABILITY) || !pe.canBeReadBy(member))) {
          continue;
        }
        // An app appears only if jcmsplugin.smartphone.workspace-application.<SimpleName> is set.
        // A value starting with the workspace-service prefix uses the two-argument service, and
        // any other value is passed as the third argument.
        String hint = channel.getProperty("jcmsplugin.smartphone.workspace-application."
            + pe.getClass().getSimpleName(), "");
        if (Util.notEmpty(hint)) {
          if (hint.startsWith("jcmsplugin.smartphone.workspace-service")) {
            serviceList.add(new DefaultSmartPhoneWSService((Portlet) pe, workspace));
          } else {
            serviceList.add(new DefaultSmartPhoneWSService((Portlet) pe, workspace,
                hint));
          }
        }
      }
    } catch (ClassNotFoundException e) {
      // Ignore
    }

    return serviceList;
  }

  /**
   * Get sorted set of workspace services.
   * 
   * @param servicesSortType
   * @param workspace
   * @param member
   * @return
   */
  public SortedSet<SmartPhoneService> getSortedServiceSet(String servicesSortType,
                                                          Workspace workspace,
                                                          Member member,
                                                          CollaborativeSpaceUsage collaborativeSpaceUsage) {
    // Candidates are gathered here, then sorted into a TreeSet by the index comparator, where
    // services ranking equal collapse into one.
    Set<SmartPhoneService> serviceList = new HashSet<>();

    for (Portlet portlet : getWorkspaceSmartPhonePortletList(workspace, member,
        collaborativeSpaceUsage)) {
      serviceList.add(new DefaultSmartPhoneWSService(portlet, workspace));
    }

    // Add search service
    addSearchService(serviceList, workspace);
    // Add news services
    addNewsService(serviceList, workspace);

    if (Util.isEmpty(serviceList)) {
      return null;
    }

    SortedSet<SmartPhoneService> sortedSet = new TreeSet<>(SmartPhoneServiceManager.getInstance()
        .getSmartPhoneServiceIndexComparator(servicesSortType));
    sortedSet.addAll(serviceList);

    return sortedSet;
  }

  /**
   * Add search service to serviceSet
   * 
   * @param serviceList
   * @param workspace
   */
  private void addSearchService(Set<SmartPhoneService> serviceList, Workspace workspace) {
    // The search entry's order defaults to 10000 unless the property is set.
    serviceList.add(new DefaultSmartPhoneWSService("jcmsplugin.smartphone.workspace-service.search",
        "plugins/SmartPhonePlugin/jsp/service/search/search.jsp?workspaceId="
            + workspace.getId(),
        "glyphicon glyphicon-search",
        channel.getIntegerProperty("jcmsplugin.smartphone.workspace-service.search.order",
            10000)));
  }

  /**
   * Add portlet service to serviceSet
   * 
   * @param serviceList
   * @param workspace
   */
  private void addNewsService(Set<SmartPhoneService> serviceList, Workspace workspace) {
    Set<PortletQueryForeach> pqfList = getSmartPhoneWorkspaceNewsPortlet(workspace);
    if (Util.isEmpty(pqfList)) {
      return;
    }
    for (PortletQueryForeach portlet : pqfList) {
      serviceList.add(new DefaultSmartPhoneWSService(portlet, workspace));
    }
  }

  /**
   * Get all portlet QueryForeach for a given workspace
   * 
   * @param workspace
   * @return a sorted set by document.mdate of {@link PortletQueryForeach} for the
   *         specified workspace<br>
   *         or <code>null</code> if the specified workspace is <code>null</code>
   */
  public Set<PortletQueryForeach> getSmartPhoneWorkspaceNewsPortlet(Workspace workspace) {

    if (workspace == null) {
      return null;
    }

    // Sorted by modification date. A workspace without such portlets yields an empty set, not
    // null.
    Set<PortletQueryForeach> finalResult = new TreeSet<>(Data.getMdateComparator());
    Set pqfSet = workspace.getPublicationSet(PortletQueryForeach.class);
    if (Util.notEmpty(pqfSet)) {
      finalResult.addAll(pqfSet);
    }

    // Keeps only PortletQueryForeach instances with the smartphone ability.
    AndDataSelector smartPhoneSelector = new AndDataSelector(SMARTPHONE_ABILITY_SELECTOR,
        new ServiceNewsSelector());

    JcmsUtil.applyDataSelector(finalResult, smartPhoneSelector);

    return finalResult;
  }

  /**
   * 
   * Check that the portlet is allowed to this workspace
   *
   * 
   */
  private class AvailableSelector implements DataSelector {
    private Workspace workspace;

    public AvailableSelector(Workspace workspace) {
      this.workspace = workspace;
    }

    @Override
    public boolean isSelected(Data portlet) {
      PortalElement pe = (PortalElement) portlet;
      Workspace workspaceRef = pe.getWorkspace();
      // Compared by identity. A portlet from another workspace passes only if that workspace is a
      // model and the portlet is a reference.
      if (workspaceRef == workspace) {
        return true;
      }

      // Templated or referenced portlets are available for all workspaces
      // TODO: should we check for referenced portlet
      return workspaceRef.isModel() && pe.isReference();
    }
  }

  /**
   * 
   * If the workspace is within a collaborative space We check that the portlet is
   * selected for this workspace in the collaborative space configuration portlet
   *
   * 
   */
  private class EnabledSelector implements DataSelector {
    private Workspace workspace;

    public EnabledSelector(Workspace workspace) {
      this.workspace = workspace;
    }

    @Override
    public boolean isSelected(Data portlet) {
      if (workspace == null) {
        return true;
      }
      // If not collaborative, we don't care about
      if (!workspace.isCollaborativeSpace()) {
        return true;
      }

      PortalElement pe = (PortalElement) portlet;
      Set colSpaceSet = null;
      try {
        colSpaceSet = workspace.getPublicationSet(channel.getClass(COLLABORATIVESPACE_CLASSNAME));
      } catch (ClassNotFoundException e) {
        // ignore
      }

      // No ColSpace allowed here
      if (Util.isEmpty(colSpaceSet)) {
        // A null or non-collaborative workspace, or one without a CollaborativeSpace publication,
        // keeps every portlet. Otherwise a portlet is kept only if its id is a child of the first
        // collaborative space.
        return true;
      }
      // Keep only portlets used by the collaborative space
      return ((PortletCollection) Util.getFirst(colSpaceSet)).getCachedChildrenMap()
          .containsKey(pe.getId());
    }
  }

  private class SmartPhoneWorkspaceServiceSelector implements DataSelector {

    public SmartPhoneWorkspaceServiceSelector() {
    }

    /**
     * The key uses Util.getClassShortName, while getWorkspaceApplications uses getSimpleName.
     */
    @Override
    public boolean isSelected(Data pe) {
      // Don't keep Portlet that are not supported by this class
      return Util.notEmpty(channel.getProperty("jcmsplugin.smartphone.workspace-service."
          + Util.getClassShortName(pe.getClass()), ""));
    }
  }

  private class SmartPhoneAbilitySelector implements DataSelector {

    public SmartPhoneAbilitySelector() {
    }

    @Override
    public boolean isSelected(Data pe) {
      // Don't keep Portlet that are not supported by this class
      return Util.notEmpty(channel.getProperty("jcmsplugin.smartphone.workspace-service."
          + Util.getClassShortName(pe.getClass()), ""));
    }
  }

  /**
   * Selector for service news
   * 
   *
   */
  public static class ServiceNewsSelector implements DataSelector {

    /*
     * (non-Javadoc)
     * 
     * @see com.daldator.jcms.DataSelector#isSelected(com.daldator.jcms.Data)
     */
    @Override
    public boolean isSelected(Data data) {
      if (data == null) {
        return false;
      }

      // Check type
      if (!(data instanceof PortletQueryForeach)) {
        return false;
      }

      return true;
    }

  }
}
