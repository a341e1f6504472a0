/*
 * Serves the back-office mobile portal editor. Request setters load the edited portal, the portlet
 * and its class, and a workspace filter. Getters then feed the page: the editor's scripts and
 * styles, the portlets of the chosen type the member may use, the portal's UI mapping as JSON, the
 * latest structure date, and the portlet's edit JSP path. setPortletId derives the portlet class
 * from the portlet's data, and the class-based getters read portletClass without a null check. So
 * a portlet id or class must be set before those getters are called.
 */
package com.daldator.jcmsplugin.smartphone.portal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Data;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.workspace.WorkspaceQueryHandler;
import com.daldator.jcmsplugin.smartphone.json.SmartPhonePortalMapping;
import com.daldator.util.Util;

import generated.AbstractPortletSkinable;
import generated.SmartPhonePortal;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;

/**
 * <p>SmartPhone Portal backoffice Editor Handler.
 */
@SuppressWarnings("unused")
public class SmartPhonePortalEditorHandler extends JcmsFormHandler {

   public static final String REVISION = "$Revision$"; //$NON-NLS-1$

   private static final Logger LOGGER = Logger.getLogger(SmartPhonePortalEditorHandler.class);

   public static final String FORMHANDLER_REQUEST_ATTR = "jcmsplugin.jmobile.smartphone-portal-handler";

   private String portletId;

   private Class<Portlet>  portletClass;
   private String smartphonePortalId;
   
   private SmartPhonePortal portal = null;
   private SmartPhonePortalStructure structure = null;
   
   private boolean isPortalEdition = false;
   private Workspace workspaceFilter;

   @Override
   public boolean processAction() throws IOException{
      return super.processAction();
   }

   public String getPortletId() {
     return portletId;
   }

   @Override
   public SmartPhonePortal getPortal() {
     return portal;
   }

   /**
    * The structure is loaded on the first call and kept in the field. When none exists, the
    * portal's own creation date is returned, so a portal must already be set.
    */
   public Date getLastStructureCDate() {
     if(structure == null) {
       this.structure = SmartPhonePortalManager.getInstance().getPortalStructure(this.portal, true);
     }
     return structure == null ? portal.getCdate() : structure.getCdate();
   }
   
   /**
    * Casts the same portal returned by getPortal to AbstractSmartPhonePortal.
    */
   public AbstractSmartPhonePortal getAvailablePortal() {
     return (AbstractSmartPhonePortal) getPortal();
   }
   
   /**
    * Builds a new query on every call: workspaces of type ws, models included, sorted by name in
    * the user's language.
    */
   public Set<Workspace> getWorkspaceFilterSet() {
     WorkspaceQueryHandler wsQh = new WorkspaceQueryHandler();
     wsQh.setWsType("ws");
     wsQh.setShowModel(true);
     return wsQh.getResultSet(Workspace.getNameComparator(getUserLang()));
   }
   
   /**
    * Queries publications whose type is the simple name of portletClass. The workspace restriction
    * applies only when a filter was set.
    */
   public Set<Portlet> getPortletInstanceSet(){
     QueryHandler qh = new QueryHandler();
     qh.setTypes(new String[]{getAvailablePortletClass().getSimpleName()});
     qh.setLoggedMember(getLoggedMember());
     
     if(Util.notEmpty(getAvailableWorkspaceFilter())) {
       qh.setWorkspace(getAvailableWorkspaceFilter());
     }
     
     // The double cast through SortedSet<?> retypes the raw sorted result so it can be read as
     // Publications.
     @SuppressWarnings("unchecked")
     SortedSet<Publication> resultPublicationSet = (SortedSet<Publication>) (SortedSet<?>) qh.getResultSet().getAsSortedSet();
     
     // A LinkedHashSet keeps the sorted order of the query result.
     Set<Portlet> portletSet = new LinkedHashSet<>();
     
     for(Publication curPub: resultPublicationSet) {
       Portlet curPortlet = (Portlet) curPub;
       // A portlet is kept only if it is in a visible state, readable by the member, and workable
       // by the member.
       if(curPub.isInVisibleState() && curPub.canBeReadBy(getLoggedMember()) && getLoggedMember().canWorkOn(curPub)) {
         portletSet.add(curPortlet);
       }
     }
     
     return portletSet;
   }
   
   /**
    * Returns null when there is no mapping, when its UI part is empty, or when JSON serialization
    * fails. Otherwise it returns the UI part serialized as a JSON string.
    */
   public String getSmartphonePortalMappingUI() {
     
     ObjectMapper mapper = new ObjectMapper();
     
     try {
       SmartPhonePortalMapping pMapping = SmartPhonePortalManager.getInstance().getPortalMapping(this.portal, true);
       
       if(pMapping == null || !Util.notEmpty(pMapping.getUi())) {
         return null;
       }
       
       return mapper.writeValueAsString(pMapping.getUi());
     } catch (JsonProcessingException e) {
    }
     return null;
   }

  /**
   * Lets a plain id request parameter set the portlet.
   */
  public void setId(String id) {
    setPortletId(id);
  }

  public void setPortletId(String portletId) {
    // For an unknown id, a warning is logged, and portletId and portletClass keep their previous
    // values.
    Data portletData = channel.getData(portletId);
    if (portletData == null) {
      LOGGER.warn("Cannot resolve Portlet with id '" + portletId + "' on ");
      return;
    }
    // The class comes from the runtime class of the resolved data, not from a request parameter.
    setPortletClass(portletData.getClass().getName());
    this.portletId = portletId;
  }

  /**
   * Each call adds one script or style sheet path to the page header.
   */
  public void addFrontEndDependencies() {
    // Javascript
    addJavaScript("js/lib/handlebars/handlebars.js");
    addCSSHeader("plugins/SmartPhonePlugin/css/portalEditor/portal-editor.css");
    addCSSHeader("plugins/SmartPhonePlugin/css/components/smartphone-topbar.css");

    // Sidebar
    addJavaScript("plugins/SmartPhonePlugin/js/portalEditor/portal-editor.js");
    addJavaScript("plugins/SmartPhonePlugin/js/portalEditor/portal-editor-sidebar.js");
    addJavaScript("js/daldator/core/components/daldator-sidebar.js");
    addJavaScript("plugins/SmartPhonePlugin/js/portalEditor/portal-service.js");
    addCSSHeader("css/daldator/core/components/sidebar/daldator-sidebar.css");
    addCSSHeader("css/daldator/core/components/sidebar/daldator-sidebar-tabbed.css");

    // Loading circle
    addJavaScript("js/daldator/core/components/daldator-loading-circle.js");
    addCSSHeader("css/daldator/core/components/loading/daldator-loading-circle.css");

    // Load Ace 9
    addJavaScript("js/lib/ace9/ace.js");
    addJavaScript("js/lib/ace9/ext-language_tools.js");
    addJavaScript("js/lib/ace9/mode-css.js");

  }

  /**
   * Return true if there's a jmobile template for the given portlet class (meaning that it can be edited in mobile)
   *
   * @param portletClass
   * @return
   */
  public static boolean hasMobileTemplate(Class<?> portletClass) {
    // True when the portlet type has template entries registered under the jmobile usage.
    return Util.notEmpty(getPortletTypeTemplateEntrySet(portletClass));
  }

  /**
   * Get the set of (jmobile) portlet type template entries
   *
   * @param portletClass
   * @return
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static Set<TypeTemplateEntry> getPortletTypeTemplateEntrySet(Class<?> portletClass) {
    return (Set) channel.getTypeEntry(portletClass).getTemplateUsageMap().get("jmobile");
  }

  /**
   * Get Set of skin's TypeTemplateEntry available with "jmobile" creation link
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static Set<TypeTemplateEntry> getSkinTemplateEntrySet() {
    return (Set) channel.getTypeEntry(AbstractPortletSkinable.class).getTemplateUsageMap().get("jmobile");
  }

  /**
   * Returns null only when neither a portlet class nor a portlet id is set. With a class named
   * PortletX, the path is types/PortletX/editPortletX.jsp.
   */
  public String getPortletEditTemplatePath() {
    if (getAvailablePortletClass() == null) {
      if (getPortletId() == null) {
        return null;
      }
    }
    channel.getTypeEntry(getPortletId() != null ? channel.getPublication(getPortletId()).getClass() : getAvailablePortletClass());
    return "types/" + getAvailablePortletClass().getSimpleName() + "/edit" + getAvailablePortletClass().getSimpleName() + ".jsp";
  }

  @SuppressWarnings("unchecked")
  public void setPortletClass(String portletType) {
    try {
      // If the name cannot be resolved, the error is logged and portletClass keeps its previous
      // value.
      portletClass = (Class<Portlet>) channel.getClass(portletType);
    } catch (ClassNotFoundException e) {
      LOGGER.error("Cannot resolve Portlet class by name '" + portletType + "': " + e, e);
    }
  }

  public Class<Portlet> getAvailablePortletClass() {
    return portletClass;
  }

  public String getSmartphonePortalId() {
    return smartphonePortalId;
  }
  
  public SmartPhonePortal getSmartPhonePortal() {
    // Fetches the portal again by id on every call, unlike getPortal, which returns the instance
    // stored by setSmartphonePortalId.
    return  (SmartPhonePortal) channel.getPublication(getSmartphonePortalId());
  }

  public void setSmartphonePortalId(String smartphonePortalId) {
    // The portal is loaded by the typed getData lookup and shared by getPortal,
    // getLastStructureCDate and getSmartphonePortalMappingUI.
    this.portal = (SmartPhonePortal) channel.getData(SmartPhonePortal.class, smartphonePortalId);
    this.smartphonePortalId = smartphonePortalId;
  }
  
  public boolean isPortalEdition() {
    return isPortalEdition;
  }

  public void setPortalEdition(boolean isPortalEdition) {
    this.isPortalEdition = isPortalEdition;
  }
  
  public void setWorkspaceFilter(String workspaceId) {
    // The resolved workspace is later passed to the portlet query by getPortletInstanceSet.
    this.workspaceFilter = channel.getWorkspace(workspaceId);
  }
  
  public Workspace getAvailableWorkspaceFilter() {
    return workspaceFilter;
  }
  
}
