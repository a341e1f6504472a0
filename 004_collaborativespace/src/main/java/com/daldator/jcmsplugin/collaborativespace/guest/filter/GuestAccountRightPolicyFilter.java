package com.daldator.jcmsplugin.collaborativespace.guest.filter;

import com.daldator.jcms.AssociatedFilesManager;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.policy.BasicRightPolicyFilter;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountsConstants;
import com.daldator.jcmsplugin.collaborativespace.guest.selector.GuestAccountAccessibleWorkspaceSelector;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Restriction on the access rights of a JCMS Guest Account.
 */
@SuppressWarnings("deprecation")
public class GuestAccountRightPolicyFilter extends BasicRightPolicyFilter
    implements GuestAccountsConstants, JPropertiesListener {

  //
  // Fields
  //

  //Logger
  private static final Logger LOGGER = Logger.getLogger(GuestAccountRightPolicyFilter.class);
  /**
   * Resolved once when the class loads and shared by all instances.
   */
  private static final Channel CHANNEL = Channel.getChannel();

  //For logo
  protected static final String PROP_JCMS_LOGO             = "icon.topbar-logo";
  protected static final String PROP_JCMS_LOGO_MOBILE      = "icon.topbar-logo-mobile";

  // Publication types ignored by canBeReadBy(boolean,Publication,Member,boolean)
  private volatile List<Class<? extends Publication>> ignoredClassesList = null;

  private static Class<?> memberInfoClazz = null;
  private static Method memberInfoGetAuthorMethod = null;

  protected static boolean ignoredTypesInitDone = false;
  protected static boolean isESNPluginInitDone = false;
  protected static boolean isESNPlugin = false;

  // Guards against re-entrant read checks on publication shortcuts
  private static ThreadLocal<Boolean> invokePubCanBeReadByTL = new ThreadLocal<Boolean>();

  public GuestAccountRightPolicyFilter() {
    // propertiesChange() rebuilds the ignored publication types when the properties change
    CHANNEL.addPropertiesListener(this);
  }

  //
  // Publication ignore management
  //

  /**
   * Populates <code>ignoredClassesList</code> once, looking up JProperties to find the declared classes to ignore.
   */
  @SuppressWarnings("unchecked")
  private void initIgnorePublicationTypes() {
    // Check and init only ONE time
    if(ignoredTypesInitDone) {
      return;
    }

    // Every property under this prefix is read and only its values are used, each expected to be a
    // Publication class name.
    LangProperties ignoreProps = CHANNEL.getProperties("jcmsplugin.collaborativespace.guestaccounts-rpf.ignore-publication-type.");
    List<Class<? extends Publication>> classes = new ArrayList<>();
    String[] publicationClasses = Util.cleanStringArray(ignoreProps.values().toArray(new String[0]));
    for(String  className: publicationClasses) {
      try {
        Class<?> clzz = CHANNEL.getClass(className);
        if(clzz != null) {
          if(!Publication.class.isAssignableFrom(clzz)) {
            if(LOGGER.isDebugEnabled()) {
              LOGGER.debug("The invalid class " + className + " does not extends Publication. Skip class.");
            }
          } else {
            if(LOGGER.isDebugEnabled()) {
              LOGGER.debug("The class " + className + " has to be ignored by Guest Accounts RightPolicyFilter controls.");
            }
            classes.add((Class<? extends Publication>)clzz);
          }
        }
      } catch (ClassNotFoundException cnfe) {
        // Unknown class names are skipped so one bad entry does not stop the other types from
        // being ignored.
        LOGGER.trace(cnfe, cnfe); // do not log to ERROR.
      }
    }

    // Marked done even when no class was loaded, so an empty configuration is not re-read on every
    // check.
    ignoredClassesList = classes;
    ignoredTypesInitDone = true;
  }

  private boolean isIgnoredType(Class<?> providedClass) { // providedClass must be != null
    if (Util.isEmpty(ignoredClassesList)) {
      return false;
    }

    for (Class<?> ignorePubClass : ignoredClassesList) {
      if (ignorePubClass.equals(providedClass)) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("The class ("+providedClass.getSimpleName()+") is either the ignored class ("+ignorePubClass.getSimpleName()+") or one of its subclass.");
        }
        return true;
      }
      // else: if our ignored class is a superclass of the provided one.
      // Typically when targeting .class == ClassYY::class.java AND class XX extends YY AND we provided an instance of XX
      else if (ignorePubClass.isAssignableFrom(providedClass)) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("The class ("+providedClass.getSimpleName()+") is either the ignored class ("+ignorePubClass.getSimpleName()+") or one of its subclass.");
        }
        return true;
      }
    }
    return false;
  }

  //
  // Special handling for 3rd classes (plugins, etc)
  //

  /**
   * Initializes the class and method required for accessing some parameters when a MemberInfo from another Plugin (typically ESN) is evaluated.<br />
   * This runs only once, on the first check that needs it.
   */
  private static void initPluginClasses() {
    if(isESNPluginInitDone) {
      return;
    }

    try {
      memberInfoClazz = CHANNEL.getClass("com.daldator.jcmsplugin.esn.MemberInfo");
      memberInfoGetAuthorMethod = memberInfoClazz != null ? memberInfoClazz.getMethod("getAuthor") : null;

      // Both the class and its no-argument getAuthor method must resolve before MemberInfo
      // handling is enabled.
      isESNPlugin = memberInfoClazz != null && memberInfoGetAuthorMethod != null;
    }
    catch(Exception e) {
      isESNPlugin = false;
      if(LOGGER.isDebugEnabled()) {
        LOGGER.debug("class has not been found: " + e.getMessage() + " (Use TRACE to see full exception trace)");
        if(LOGGER.isTraceEnabled()) {
          LOGGER.error(e, e);
        }
      }
    }

    // Set even when the lookup failed, so a missing plugin class is looked up only once and never
    // retried.
    isESNPluginInitDone = true;
  }

  //
  // Reads (canBeReadBy)
  //

  /**
   * Check if the <tt>member</tt> is an interesting {@link Member} and call internal check on <tt>publication</tt> rights. <br>
   *
   * Actions:
   * <ul>
   * <li> Call {@link #canBeReadBy(Publication,Member)}
   * </ul>
   *
   * @see com.daldator.jcms.policy.BasicRightPolicyFilter#canBeReadBy(boolean,
   *      com.daldator.jcms.Publication, com.daldator.jcms.Member, boolean)
   */
  @Override
  public boolean canBeReadBy(boolean previousResponse, Publication publication, Member member, boolean isEditing) {
    // if nothing to do, previousResponse is left untouched not to overload the decision made by others filters.

    // Check mandatory params
    if(!previousResponse || member == null || publication == null) {
      // This filter can only narrow access. When an earlier filter already denied, or inputs are
      // missing, the earlier answer is passed through unchanged.
      return previousResponse;
    }
    // Always return previousResponse whenever it is an admin.
    if(member.isAdmin()) {
      return previousResponse;
    }
    // Now since member != null and is not an administrator, check if it is a Guest Account.
    if(!isValidGuest(member)) {
      return previousResponse;
    }

    // This RPF applies only on Content, UserContent instances and related Portals.
    boolean isContent     = publication instanceof Content;
    boolean isUserContent = publication instanceof UserContent;
    boolean isPortal      = publication instanceof PortalInterface;
    // Publications that are neither Content, UserContent nor portals keep the earlier decision
    // untouched.
    boolean isTypeToCheck = isUserContent || isPortal || isContent;
    if(!isTypeToCheck) {
      if(LOGGER.isTraceEnabled()) {
        LOGGER.trace("No typeToCheck [" + publication.getClass().getSimpleName() + "]");
      }
      return previousResponse;
    }

    // For all types we have to avoid checking, no takes the decision.
    initIgnorePublicationTypes();
    // The runtime class is tested, so a configured type also excludes its subclasses.
    if(isIgnoredType(publication.getClass())) {
      return previousResponse;
    }

    // From here the guest-specific result replaces previousResponse, so a true from earlier
    // filters can become false.
    boolean guestCanBeRead = canBeReadBy(publication, member);
    return guestCanBeRead;
  }

  @Override
  public boolean canBeReadBy(boolean previousResponse, Group group, Member member) {

    // Check mandatory params
    if(!previousResponse || group == null || member == null) {
      return previousResponse;
    }
    if(!isValidGuest(member)) {
      return previousResponse;
    }

    Workspace ws = group.getWorkspace();
    boolean isWorkspaceGroup = ws != null;
    // Only groups of a workspace the guest belongs to are readable. Groups without a workspace are
    // always hidden from guests.
    boolean belongsToWs = isWorkspaceGroup && member.belongsToWorkspace(ws);

    boolean guestCanBeRead  = isWorkspaceGroup && belongsToWs;
    if(LOGGER.isTraceEnabled()) {
      LOGGER.trace("canBeReadBy(group) > Group " + JcmsUtil.dataToString(group) + " " + (guestCanBeRead ? "can" : "cannot") + " be read by Guest " + JcmsUtil.dataToString(member) + ": isWorkspaceGroup: " + isWorkspaceGroup + ", belongsToWs: " + belongsToWs);
    }
    return guestCanBeRead;
  }

  /**
   * Read right check for the guest i.e. The {@link Member} that requests access.
   *
   * The tested target (<tt>publication</tt>) is not supposed to be null nor the guest (<tt>member</tt>).
   *
   * @param publication The target to check
   * @param member The guest which requests access
   * @return <tt>true</tt> if <tt>member</tt> can access <tt>publication</tt>, <tt>false</tt> otherwise.
   */
  private boolean canBeReadBy(Publication publication, Member member) {
    // We already have checks that member != null && publication != null and also the guest is not a custom filtered publication.

    // Check access to Portals
    PortalInterface printPortal = PortalManager.getPrintPortal();
    // The print portal is always readable
    if(JcmsUtil.isSameId(publication, (Data)printPortal)) {
      if(LOGGER.isDebugEnabled()) {
        LOGGER.debug("canBeReadBy(pub) > Print Portal [" + printPortal + " ("+printPortal.getId()+")] can be seen by guest account "+JcmsUtil.dataToString(member));
      }
      return true;
    }

    PortalInterface appPortal = PortalManager.getAppPortal();
    // The application portal is always readable
    if(JcmsUtil.isSameId(publication, (Data)appPortal)) {
      if(LOGGER.isDebugEnabled()) {
        LOGGER.debug("canBeReadBy(pub) > Application Portal [" + appPortal + " ("+appPortal.getId()+")] in space " + JcmsUtil.dataToString(publication.getWorkspace()) + " can be seen by guest account "+JcmsUtil.dataToString(member));
      }
      return true;
    }

    // Requests for specifically managed and explicitly allowed resources
    // - Logo(s)
    if(publication instanceof FileDocument) {
      // Both the desktop and mobile logo documents stay readable so guests see the top bar.
      String [] propertiesNames = new String [] { PROP_JCMS_LOGO, PROP_JCMS_LOGO_MOBILE };
      for(String propertyName: propertiesNames) {
        if(checkImagePropertyAccess(propertyName, (FileDocument)publication, member)) {
          if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format(
                "FileDoc ''{0}'' is declared under property ''{1}'', thus, can be automatically read by {2}",
                JcmsUtil.dataToString(publication), propertyName,
                JcmsUtil.dataToString(member)));
          }
          return true;
        }
      }
    }

    // Allow a Guest to see MemberInfo of users that the guest can see, This is ESN dependent.
    initPluginClasses();
    // A MemberInfo is judged only by whether its author is readable. It never reaches the shortcut
    // or workspace checks below.
    if(isESNPlugin && memberInfoClazz.isInstance(publication)) {
      // Use reflection since it is possible that plugins does not exist/activated
      Member memberInfoAuthor = null;
      try {
        // If the reflective call fails, the author stays null and canBeReadBy(Member,Member)
        // returns false for a null target, so the MemberInfo is denied rather than allowed.
        memberInfoAuthor = (Member)memberInfoGetAuthorMethod.invoke(publication, (Object [])null); // null created compilation message since param is an Object []
      } catch (Exception e) {
        LOGGER.error("Exception during Method invocation: ", e);
      }
      // Finally return the result:
      return canBeReadBy(memberInfoAuthor, member);
    }

    // Handle Shortcut before checking for Workspaces. A shortcut can be created in a 'shared' space then refer to a linked space.
    if(publication instanceof AbstractShortcut) {
      AbstractShortcut shortcut = (AbstractShortcut)publication;
      // External shortcuts carry no workspace target and are always readable by a guest.
      if (shortcut.isExternalShortcut()) {
        if(LOGGER.isDebugEnabled()) {
          LOGGER.debug("canBeReadBy(pub) > External shortcut " + JcmsUtil.dataToString(shortcut) + " can be seen by guest account "+JcmsUtil.dataToString(member));
        }
        return true;
      }
      if (shortcut.isPublicationShortcut()) {
        Publication shortcutPub = shortcut.getPub();
        // WARNING
        // Make sure to not create infinite loop because shortcutPub.canBeReadBy(member) may redirect to a shortcut.
        // Use a thread-local flag to indicate that we fallback to the other implementation when we enter a second time.
        if(Util.toBoolean(invokePubCanBeReadByTL.get(), true)) {
          try {
            // Cleared before delegating so any re-entry on this thread sees false. The finally
            // block restores true even if the nested check throws.
            invokePubCanBeReadByTL.set(false);
            boolean guestSeeShortcut = shortcutPub.canBeReadBy(member);
            if(LOGGER.isDebugEnabled()) {
              LOGGER.debug("canBeReadBy(pub) > Publication shortcut " + JcmsUtil.dataToString(shortcutPub) + " " + (guestSeeShortcut ? "can" : "cannot") + " be seen by guest account " + JcmsUtil.dataToString(member) + " because target Publication " + (guestSeeShortcut ? "can" : "cannot") + " be read by.");
            }
            return guestSeeShortcut;
          }
          finally {
            // Make sure anyway to reset to contract value.
            invokePubCanBeReadByTL.set(true);
          }
        }
      }
    }

    // Allows readability of Publication that belongs to or is attached to a workspace of the guest

    Workspace ws = publication.getWorkspace();

    // Use a set to manage all cases (set or null)
    Set<Workspace> wsSet = new HashSet<Workspace>();
    wsSet.add(ws);
    Set<Workspace> attachWsSet = publication.getAttachWorkspaceSet();
    if(Util.notEmpty(attachWsSet)) {
      wsSet.addAll(attachWsSet);
    }

    // Check if the guest belongs to one of these workspaces
    for(Workspace workspaceInScope: wsSet) {
      // Membership in either the publication's own workspace or any attached workspace is enough.
      if(member.belongsToWorkspace(workspaceInScope)) {
        if(LOGGER.isDebugEnabled()) {
          LOGGER.debug("canBeReadBy(pub) > Publication " + JcmsUtil.dataToString(publication) + " can be seen by guest account "+JcmsUtil.dataToString(member) +" because he belongs to pub's workspace or attached workspace " + JcmsUtil.dataToString(workspaceInScope));
        }
        return true;
      }
    }

    // Check if the workspace is allowed for this guest
    GuestAccountManager manager = GuestAccountManager.getInstance();
    // Only the publication's own workspace is tested here. Attached workspaces are considered only
    // for membership and the landing page.
    if(manager.isAccessibleWorkspace(ws)) {
      if(LOGGER.isDebugEnabled()) {
        LOGGER.debug("canBeReadBy(pub) > " + JcmsUtil.dataToString(publication) + " that belongs to an accessible workspace ["+ws+"] can be read by the guest account "+JcmsUtil.dataToString(member));
      }
      return true;
    }

    // Check if the publication belongs to or is attached to the landing page workspace.
    if(manager.getLandingPageWorkspace() != null) {
      boolean isInLandingPageWorkspace = manager.isLandingPageWorkspace(ws);
      if(!isInLandingPageWorkspace) {
        for(Workspace workspaceInScope: wsSet) {
          if(isInLandingPageWorkspace = manager.isLandingPageWorkspace(workspaceInScope)) {
            break;
          }
        }
      }

      // Reached only when a landing page workspace is configured. Otherwise the publication is
      // denied.
      if(isInLandingPageWorkspace) {
        if(LOGGER.isDebugEnabled()) {
          LOGGER.debug("canBeReadBy(pub) > " + JcmsUtil.dataToString(publication) + " that belongs to landing page workspace or is attached to it can be read by the guest account "+JcmsUtil.dataToString(member));
        }
        return true;
      }
    }

    if(LOGGER.isDebugEnabled()) {
      LOGGER.debug("canBeReadBy(pub) > " + JcmsUtil.dataToString(publication) + " in workspace or attach workspaces " + wsSet + " cannot be read by the guest account " + JcmsUtil.dataToString(member));
    }

    return false;
  }

  /**
   * Check if the <tt>currentContact</tt> is an interesting {@link Member} and call internal check on <tt>memberToRead</tt> rights. <br>
   *
   * Actions:
   * <ul>
   * <li> Call {@link #canBeReadBy(Member,Member)}
   * </ul>
   *
   * @see com.daldator.jcms.policy.BasicRightPolicyFilter#canBeReadBy(boolean,
   *      com.daldator.jcms.Member, com.daldator.jcms.Member)
   */
  @Override
  public boolean canBeReadBy(boolean currentResponse, Member memberToRead, Member currentContact) {

    // Check mandatory params
    if(!currentResponse || memberToRead == null || currentContact == null) {
      return currentResponse;
    }

    if(!isValidGuest(currentContact)) {
      return currentResponse;
    }

    boolean guestCanBeRead = canBeReadBy(memberToRead, currentContact);
    return guestCanBeRead;
  }

  /**
   * Read right check for the guest i.e. The {@link Member} that requests access.
   *
   * The tested target (<tt>memberToRead</tt>) is not supposed to be null nor the guest (<tt>currentContact</tt>).
   *
   * @param memberToRead The target to check
   * @param currentContact The guest which requests access
   * @return <tt>true</tt> if <tt>currentContact</tt> can access <tt>memberToRead</tt>, <tt>false</tt> otherwise.
   */
  public boolean canBeReadBy(Member memberToRead, Member currentContact) {
    if(memberToRead == null || currentContact == null) {
      return false;
    }
    // Allow a Guest to see/read another account when they have common workspaces.
    // Otherwise false.

    GuestAccountManager manager = GuestAccountManager.getInstance();

    boolean canRead = false;

    // Per the case labels and the warning below, 0 is an account and 1 is a contact. Any other
    // usage value is denied.
    switch (memberToRead.getUsage()) {

      case 0: { // account usage

        // Allow the Guest to see Member that belongs to the same Workspaces (either with direct link or via Groups)
        SortedSet<Workspace> memberWsSortedSet = new TreeSet<Workspace>(memberToRead.getWorkspaceSet());
        Set<Workspace> managedWsSet = manager.getWorkspaceSet(currentContact);

        // XXX: maybe check if in same Group is not mandatory.
        Workspace managedLandingPageWs = GuestAccountManager.getInstance().getLandingPageWorkspace();
        // Only applies when the account being read is itself a guest. The property defaults to
        // false, so by default the landing page workspace alone does not make guests visible to
        // each other.
        boolean hideLandingPageWorkspace = memberToRead.isGuest() && managedLandingPageWs != null 
            && ! CHANNEL.getBooleanProperty("jcmsplugin.collaborativespace.guestaccounts.homepage-ws.guest-visible-by-guest", false) ;
        if(hideLandingPageWorkspace) {
          // Remove the landing page workspace from both sets so it does not count as a common workspace.
          memberWsSortedSet.remove(managedLandingPageWs);
          // Removed from both sides so that the shared landing page alone cannot produce a
          // non-empty intersection.
          managedWsSet.remove(managedLandingPageWs);
        }
        // Readable only when the two workspace sets share at least one workspace. For example,
        // guest in {A,B} and member in {B,C} share {B}, so the member is readable. With a hidden
        // landing page L, guest {L} and member {L} share nothing, so the member is not readable.
        canRead = Util.notEmpty(Util.interSet(memberWsSortedSet, managedWsSet));

        if(LOGGER.isTraceEnabled()) {
          StringBuilder result = new StringBuilder();
          result.append("canBeReadBy(memberToRead) > A Member of usage Account ");
          result.append(canRead ? "can" : "cannot");
          result.append(" be read by the guest account " + JcmsUtil.dataToString(currentContact) + " since it does ");
          result.append(canRead ? "at least belong to one" : "not belong to any");
          result.append(" of its Workspace(s)");

          LOGGER.trace(result);
        }
        break;
      }

      case 1: { // contact usage
        // A Contact cannot be viewed by a guest.
        canRead = false;

        if(LOGGER.isTraceEnabled()) {
          LOGGER.trace("canBeReadBy(memberToRead) > A Member of type Contact cannot be read by a guest account.");
        }
        break;
      }
      default: {
        // Unknown kind of Member, let be safe here.
        canRead = false;

        LOGGER.warn("canBeReadBy(memberToRead) > An unknown kind of Member " + JcmsUtil.dataToString(memberToRead) + ", neither USAGE_ACCOUNT, nor USAGE_CONTACT, cannot be read by a guest account");
        break;
      }
    }

    return canRead;
  }

  /**
   * Check if the <tt>member</tt> is an interesting {@link Member} and call internal check on <tt>category</tt> rights. <br>
   *
   * Actions:
   * <ul>
   * <li> Call {@link #canBeReadBy(Category,Member)}
   * </ul>
   *
   * @see com.daldator.jcms.policy.BasicRightPolicyFilter#canBeReadBy(boolean,
   *      com.daldator.jcms.Category, com.daldator.jcms.Member, boolean, boolean)
   */
  @Override
  public boolean canBeReadBy(boolean previousResponse, Category category, Member member, boolean notNull, boolean onlyStatic) {

    // Check mandatory params
    if(!previousResponse || member == null || member.isAdmin() || category == null) {
      return previousResponse;
    }
    if(!isValidGuest(member)) {
      return previousResponse;
    }

    boolean guestCanBeRead = canBeReadBy(category, member);

    // Log the result
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("canBeReadBy(cat) > Category "
          + JcmsUtil.dataToString(category)
          + " " + (guestCanBeRead ? "can" : "cannot")
          + " be read by Guest "
          + JcmsUtil.dataToString(member));
    }

    return guestCanBeRead;
  }

  /**
   * Read right check for the guest i.e. The {@link Member} that requests access.
   *
   * The tested target (<tt>category</tt>) is not supposed to be null nor the guest (<tt>member</tt>).
   *
   * @param category The target to check
   * @param member The guest which requests access
   * @return <tt>true</tt> if <tt>member</tt> can access <tt>category</tt>, <tt>false</tt> otherwise.
   */
  public boolean canBeReadBy(Category category, Member member) {

    boolean guestCanBeRead = false;
    GuestAccountManager manager = GuestAccountManager.getInstance();
    Set<Workspace> wsSet = new TreeSet<Workspace>(manager.getWorkspaceSet(member));

    String canBeReadByMessagePrefix = "";
    // The prefix is only built when DEBUG is enabled. The TRACE messages below reuse it, which
    // works because TRACE is a finer level than DEBUG, so DEBUG is then enabled too.
    if(LOGGER.isDebugEnabled()) {
      canBeReadByMessagePrefix += "canBeReadBy(cat) > Category " + JcmsUtil.dataToString(category) + " can be read by Guest " + JcmsUtil.dataToString(member);
    }

    for(Workspace ws: wsSet) {
      for(Category wsCat : ws.getCatSet()) {
        // Compared by reference, not equals(). Matching is exact, descendant, or ancestor. For a
        // workspace category X under root R, X, any child of X, and R are all readable.
        if(wsCat == category) {
          guestCanBeRead = true;
          if(LOGGER.isTraceEnabled()) {
            LOGGER.trace(canBeReadByMessagePrefix + " since it is in the category set of its Workspace " + JcmsUtil.dataToString(ws));
          }
          break;
        }
        else if(category.hasAncestor(wsCat)) {
          guestCanBeRead = true;
          if(LOGGER.isTraceEnabled()) {
            LOGGER.trace(canBeReadByMessagePrefix + " since it is a descendant of Category " + JcmsUtil.dataToString(wsCat) + ", which is in the category set of its Workspace " + JcmsUtil.dataToString(ws));
          }
          break;
        }
        else if(category.containsDescendant(wsCat)) {
          guestCanBeRead = true;
          if(LOGGER.isTraceEnabled()) {
            LOGGER.trace(canBeReadByMessagePrefix + " since it is an ancestor of the category " + JcmsUtil.dataToString(wsCat) + " in its Workspace " + JcmsUtil.dataToString(ws) + ", ");
          }
          break;
        }
      }
    }

    if (!guestCanBeRead) {
      // Allow categories under the tag root
      Category temCategoriesRoot = CHANNEL.getTagRoot();
      // Fallback when no workspace category matched. Any category under the tag root is readable,
      // and a missing tag root means no extra access.
      guestCanBeRead = temCategoriesRoot != null && temCategoriesRoot.containsDescendant(category);
    }

    return guestCanBeRead;
  }

  /**
   * Check if the <tt>member</tt> is an interesting {@link Member} and check whether <tt>workspace</tt> is accessible to it. <br>
   *
   * Actions:
   * <ul>
   * <li> Use {@link GuestAccountAccessibleWorkspaceSelector}
   * </ul>
   *
   * @see com.daldator.jcms.policy.BasicRightPolicyFilter#canBeReadBy(boolean,
   *      com.daldator.jcms.workspace.Workspace, com.daldator.jcms.Member)
   */
  @Override
  public boolean canBeReadBy(boolean previousResponse, Workspace workspace, Member member) {

    // Check mandatory params
    if(!previousResponse || member == null || member.isAdmin() || workspace == null) {
      return previousResponse;
    }
    // The current member must be a guest (only guest can use this policy)
    if(!isValidGuest(member)) {
      return previousResponse;
    }

    // XXX: maybe isAccessibleWorkspace(..) instead of canBeReadBy?
    boolean guestCanBeRead = new GuestAccountAccessibleWorkspaceSelector(member).isSelected(workspace);
    return guestCanBeRead;
  }

  //
  // Listeners on properties
  //

  @Override
  public void propertiesChange(JProperties props) {
    // Reset the managed ignoredClassesList when properties changes
    ignoredTypesInitDone = false;
    // Clearing the flag first forces the next init to rebuild the list from the new properties.
    initIgnorePublicationTypes();
  }

  //
  // Criteria and contact creation
  //

  @Override
  public boolean callCanBeReadBy(PublicationCriteria criteria) {
    Member member = criteria.getMember();

    // Criteria-based read checks go through this filter only for valid guests. Other members are
    // never filtered here.
    if(!isValidGuest(member)) {
      return false;
    }
    return true;
  }

  @Override
  public boolean canCreateContact(boolean previousResponse, Member currentMember) {
    if (!previousResponse) {
      // the previous policy has already returned false, so nothing to do
      return previousResponse;
    }

    if (!isValidGuest(currentMember)) {
      return previousResponse;
    }

    // A guest cannot create a Contact.
    return false;
  }

  //
  // Utilities
  //

  /**
   * Check the property and its associated value. <br>
   * Matches either the filename of the document or an existing associated file named by the property.
   */
  protected static boolean checkImagePropertyAccess(String propertyName, FileDocument pubToCheck, Member member) {
    boolean hasMatch = false;
    String propertyValue = CHANNEL.getProperty(propertyName);

    // Check via the 'filename'
    String fileDocName = Util.getString(pubToCheck.getFilename(), "");

    // An empty or unset property never matches by filename, so a document with an empty filename
    // is not granted access this way.
    hasMatch = Util.notEmpty(propertyValue) && fileDocName.equals(propertyValue);
    if(hasMatch) {
      return true;
    }

    // Then, for cautions, check if a file matches
    File logoFile = AssociatedFilesManager.getInstance().getAssociatedFile(pubToCheck.getFile(), propertyValue);
    // The associated file must exist on disk, not merely be resolvable.
    hasMatch = logoFile != null && logoFile.exists();
    if(hasMatch) {
      return true;
    }

    // Else, not a managed resource from GuestAccountRightPolicyFilter's point of view.
    return false;
  }

  private static boolean isValidGuest(Member member) {
    GuestAccountManager manager = GuestAccountManager.getInstance();
    // Only valid guest accounts pass. Other members leave every earlier decision unchanged.
    boolean isValidGuest =  manager.isGuestAccount(member, /*isValid:*/ true);
    return isValidGuest;
  }

}
