/*
 * Decides whether a member may read a publication by turning groups and members into bitsets and
 * intersecting them. Each distinct group or member gets its own bit index. A publication's bitset
 * is the OR of the bits for whoever its categories, or its own authorized lists, allow. A member's
 * bitset is the OR of its own bit and its groups' bits. Both kinds are cached, keyed by id for
 * database-backed data and by the object otherwise. Category and type settings reload on property
 * changes, and a change clears the caches under a write lock while checks hold the read lock.
 */
package com.daldator.jcmsplugin.categoryrights;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.CategorizedDBData;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Store the state of the access checks and bring an API to interact with them
 *
 *
 */
public class CategoryRightsManager implements JPropertiesListener {
  
  private static final Logger logger = Logger.getLogger(CategoryRightsManager.class);
  private static Channel channel = Channel.getChannel();
  
  //
  // Properties
  //
  

  public static final String TYPES_PROP = "jcmsplugin.categoryrights.types";
  /**
   * Comma-separated category ids; each listed category and all of its descendants form the
   * controlled category set.
   */
  public static final String AXIS_PROP = "jcmsplugin.categoryrights.cat-ids";
  
  //
  // Extra Data property
  //
  
  public static final String CATEGORY_EXTRA_DATA_PROPAGATE_RIGHTS = "extra.Category.jcmsplugin.categoryrights.propagate-rights";
  public static final String CATEGORY_EXTRA_DATA_PUBLISH_TYPES    = "extra.Category.jcmsplugin.categoryrights.publish-types";
  
  //
  // Acl resources
  //
  
  public static final String CATEGORY_PROPAGATE_RIGHTS_ACL_RESOURCE = "plugins/categoryrights/propagate-rights";
  
  //
  // State
  //
  
  // Marker instances, compared by identity
  private static final BitSet NOT_CONTROLLED_BITSET = new BitSet(0);
  /**
   * Returned when a publication is controlled but one of its categories grants no one read access;
   * checkRights treats an empty bitset as readable by everyone.
   */
  private static final BitSet EMPTY_BITSET = new BitSet(0);
  
  /**
   * Held for writing only while init clears the caches; checkRights holds the read side, so a
   * check never mixes publication bitsets with a newer member numbering.
   */
  private ReentrantReadWriteLock allMapsLock = new ReentrantReadWriteLock(); 
  
  // Publication maps
  private Object publicationMapsLock = new Object();
  /**
   * Bitsets of publications that are not database-backed, keyed by the object itself; DBData
   * publications use the id-keyed map below.
   */
  private ConcurrentHashMap<Publication, BitSet> publicationToBSMap = new ConcurrentHashMap<>();
  private ConcurrentHashMap<String, BitSet> dbPublicationIdToBSMap = new ConcurrentHashMap<>();
  
  // Member maps
  private Object memberMapsLock = new Object();
  /**
   * Same split as the publication maps: object key for plain members, id key for DBData members.
   */
  private ConcurrentHashMap<Member, BitSet> memberToBSMap = new ConcurrentHashMap<>();
  private ConcurrentHashMap<String, BitSet> dbMemberIdToBSMap = new ConcurrentHashMap<>();

  // Controlled types
  private HashSet<Class<?>> classSet = new HashSet<>();
  
  // Controlled category and their correct descendants
  Set <Category> catSet = ConcurrentHashMap.newKeySet();
  /**
   * Only the configured root categories, in configured order; removeFromReadControlledCatSet never
   * removes these.
   */
  Set <Category> axisCatSet = new LinkedHashSet<>();
  
  
  //
  // Singleton
  //
  
  private CategoryRightsManager() {
    init();
  }
  
  /**
   * volatile makes the instance built inside the synchronized block visible to threads passing the
   * unsynchronized first null check.
   */
  private static volatile CategoryRightsManager singleton = null;
  public static CategoryRightsManager getInstance() {
    if (singleton == null) {
      synchronized(CategoryRightsManager.class) {
        if (singleton == null) {
          singleton = new CategoryRightsManager();
        }  
      }  
    }
    return singleton;
  }
  
  //
  // Init and reset
  //
  
  @Override
  public void propertiesChange(JProperties oldProp) {
    init();
  }
  
  public void init() {
    
    // The non-short-circuit | runs both loaders even when the first already reports a change. For
    // example, changed categories return true and initClassSet still reloads the types.
    if (false 
        | initReadControlledCatSet()
        | initClassSet()) {
      
      try {
        allMapsLock.writeLock().lock();
      
        // Member numbering is reset along with the publication caches because publication bitsets
        // hold bit indexes from that numbering.
        clearAllPublicationBS();
        clearAllMembersAndGroupBS();
      } finally {
        allMapsLock.writeLock().unlock();
      }
    }
    
    channel.getChannelProperties().addPropertiesListener(this);
  }
  
  private boolean initReadControlledCatSet() {
    List<Category> oldProp = JcmsUtil.stringToDataList(channel.getProperty(CategoryRightsManager.AXIS_PROP, ""), ", ", Category.class);
    Set<Category> properties = ConcurrentHashMap.newKeySet();
    for (Category cat : oldProp) {
      properties.add(cat);
      properties.addAll(cat.getDescendantSet());
    }
    // A change is detected by comparing the joined string forms of the old and new sets, not the
    // sets themselves.
    boolean update = !Util.join(catSet, ",").equals(Util.join(properties, ","));
    if (update) {
      axisCatSet =  new LinkedHashSet<> (oldProp);
      catSet = properties;
      logger.info("Categories used for Category Rights : \"" + Util.join(oldProp, "\", \"") + "\"");
    }
    return update;
  }
  
  public void addToReadControlledCatSet(Category cat) {
    if (cat == null) {
      return;
    }
    // Adds the category and then, through its children recursively, its whole subtree; a null
    // category ends the recursion.
    catSet.add(cat);
    for (Category c : cat.getChildrenSet()) {
      addToReadControlledCatSet(c);
    }
  }
  
  public void removeFromReadControlledCatSet(Category cat) {
    if (cat == null) {
      return;
    }
    // An axis category stops removal, so a configured root and everything under it stay controlled
    // even when reached from a removed ancestor.
    if (isCategoryAxis(cat)) {
      return;
    }
    catSet.remove(cat);
    for (Category c : cat.getChildrenSet()) {
      removeFromReadControlledCatSet(c);
    }
  }
  
  public boolean isCategoryAxis(Category cat) {
    if (cat == null) {
      return false;
    }
    return axisCatSet.contains(cat);
  }
  
  public Set<Category> getAxisCatSet() {
    return axisCatSet;
  }
  
  public boolean initClassSet() {
    String classStr = channel.getProperty(CategoryRightsManager.TYPES_PROP);
    HashSet<Class<?>> properties = new HashSet<>();
    // Each listed class is added with its registered subtypes; names the channel cannot resolve
    // are skipped with a warning.
    for (String classStrElement : Util.splitToList(classStr, ", ")) {
      try {
        Class<?> c = channel.getClass(classStrElement);
        if (c == null) {
          logger.warn("Skip unkown class '" + classStrElement + "'");
          continue;
        }
        properties.add(c);
        properties.addAll(channel.getSubTypeList(c));
      } catch (Exception exc) {}
    }
    boolean update = !Util.join(classSet, ",").equals(Util.join(properties, ","));
    if (update) {
      classSet = properties;
      logger.info("Types controlled by Category Rights : " + Util.join(classSet, ", "));
    }
    return update;
  }
  
  //
  // API rights management
  //

  /**
   * @return True of member can read the publication, controlled by category rights plugin
   */
  public boolean checkRights(boolean defaultRight, Publication pub, Member user) {
    // With no publication there is nothing to restrict, so the caller's default decision stands.
    if (pub == null) {
      return defaultRight;
    }

    String logPrefix = null;
    if (logger.isTraceEnabled()) {
      logPrefix = "canBeReadBy(" + defaultRight + "," + JcmsUtil.dataToString(pub) + ", " + JcmsUtil.dataToString(user) +  ") ";
    }
    
    // Global admins, and admins of the publication's workspace, are allowed before any bitset is
    // computed.
    if (Util.notEmpty(user)) {
      if (user.isAdmin()) {
        if (logger.isTraceEnabled()) {
          logger.trace(logPrefix + "AUTHORIZED : read right granted to global admin");
        }
        return true;
      }
      if (user.isAdmin(pub.getWorkspace())) {
        if (logger.isTraceEnabled()) {
          logger.trace(logPrefix + "AUTHORIZED : read right granted to ws admin of publication's workspace");
        }
        return true;
      }
    }
    
    try {
      // Compute the correct bitset
      allMapsLock.readLock().lock();
      // The lookup and its use happen under the read lock, so init cannot swap in a new numbering
      // during the check.
      BitSet pubBS = getPublicationBS(pub);
      
      // Identity comparison: only the marker instance means "not controlled"; any other empty
      // bitset means controlled but open to all.
      if (pubBS == NOT_CONTROLLED_BITSET) {
        if (logger.isTraceEnabled()) {
          logger.trace(logPrefix + (defaultRight ? "AUTHORIZED" : "FORBIDDEN") + " : core computation, publication is NOT controlled by CRP");
        }
        return defaultRight;
      }
      
      boolean isEmpty = pubBS.isEmpty();
      
      // Anonymous user
      if (user == null
          || Util.isEmpty(user.getId())) {
        // On a site that requires authentication, anonymous users are refused every controlled
        // publication, even an open one.
        if (channel.isAuthenticationRequired()) {
          if (logger.isTraceEnabled()) {
            logger.trace(logPrefix + "FORBIDDEN : publication protected by CRP, WITHOUT any rights but site is private, access denied to anonymous user");
          }
          return false;
        }
        
        if (logger.isTraceEnabled()) {
          if (isEmpty) {
            logger.trace(logPrefix + "AUTHORIZED : publication protected by CRP, but WITHOUT any rights, access granted to anonymous user");
          } else {
            logger.trace(logPrefix + "FORBIDDEN : publication protected by CRP with read rights, access denied to anonymous user");
          }
        }
        // On a public site, anonymous users only see controlled publications whose bitset is
        // empty.
        return isEmpty;
      }

      // Logged user
      if (isEmpty) {
        if (logger.isTraceEnabled()) {
          logger.trace(logPrefix + "AUTHORIZED : publication protected by CRP, but WITHOUT any rights, access granted to user");
        }
        return true;
      }

      // Access is granted when the member shares at least one bit with the publication. Example:
      // member bits {0, 3}, its own and one group's, against publication bits {3, 7} intersect at
      // 3, so reading is allowed; against {7} alone it is refused.
      boolean allowed = getMemberBS(user).intersects(pubBS);
      if (logger.isTraceEnabled()) {
        if (allowed) {
          logger.trace(logPrefix + "AUTHORIZED : publication protected by CRP and matches user, access granted");
        } else {
          logger.trace(logPrefix + "FORBIDDEN : publication protected by CRP and does not matches user, access denied");
        }
      }
      return allowed;
    } finally {
      allMapsLock.readLock().unlock();
    }
    
  }

  
  /**
   * Check if a publication <br> 
   * type match the CRP controlled <br> 
   * types and contains read right CRP <br> 
   * information.<br> 
   * 
   * <br> 
   */
  boolean checkPublicationType(Publication pub, boolean readRights, boolean rights) {
    // When some category propagates edition rights, any Content or CategorizedDBData counts as
    // controlled. Read-only propagation applies only to the configured types. With neither flag,
    // the publication is not controlled.
    if (rights) {
      // At least one category requires a CRP right
      return isCrp3ControlledType(pub.getClass());
    } else if (readRights) {
      // At least one category requires a reading right
      return isCrp2ControlledType(pub.getClass());
    } else {
      // No CRP information
      return false;
    }
  }
  
  boolean checkType(Class<?> type) {
    return isCrp2ControlledType(type)
        || isCrp3ControlledType(type);
  }
  
  private boolean isCrp2ControlledType(Class<?> type) {
    return classSet.contains(type);
  }
  
  private boolean isCrp3ControlledType(Class<?> type) {
    // Subclass checks, so every subtype of these two types counts without being configured.
    return Content.class.isAssignableFrom(type) 
        || CategorizedDBData.class.isAssignableFrom(type);
  }
  
  //
  // Data managements
  //
  
  private BitSet getPublicationBS(Publication pub) {
    BitSet pubBS = null;
    
    // Publications without an id are computed on each call and never cached.
    boolean hasId = pub.getId() != null;
    if (hasId) {
      // Check in map, based on id
      pubBS = (pub instanceof DBData ? dbPublicationIdToBSMap.get(pub.getId()) : publicationToBSMap.get(pub));
    }
    
    // If not fetched, compute it without lock
    if (pubBS == null) {
      // Computed outside any lock, so two threads may compute the same entry; the later put
      // replaces the earlier one.
      pubBS = computePublicationBS(pub);
    
      // Add it to the cache synchronously
      if (hasId) {
        synchronized(publicationMapsLock) {
          if (pub instanceof DBData) {
            dbPublicationIdToBSMap.put(pub.getId(), pubBS);            
          } else {
            publicationToBSMap.put(pub, pubBS);
          }
        }
      }
    }
    
    return pubBS;
  }
  

  private BitSet computePublicationBS(Publication pub) {
    // A publication without categories is never controlled.
    if (Util.isEmpty( pub.getCategorySet())) {
      return NOT_CONTROLLED_BITSET;
    }
    
    // Set when a controlling category resolves to no readers at all; it then outweighs every other
    // category.
    boolean gotZeroOnOne = false;
    
    // Create result object lazily
    boolean readRights = false;
    boolean rightsRights = false;
    // gm gathers readers and managers across categories. rightsGm gathers only managers, which
    // stay allowed even when the publication lists its own authorized members.
    Set<Data> gm = null;
    Set<Data> rightsGm = null;

    Workspace workspace = pub.getWorkspace();

    for (Category cat : pub.getCategorySet()) {
      boolean catReading =  CategoryRightsUtils.isPropagateReadRightsEnabled(cat);
      boolean catEdition = CategoryRightsUtils.isPropagateRightsEnabled(cat);
        
      // Not controlled
      if (!catReading && !catEdition) {
        continue;
      }
      
      
      boolean catIsControlled = catEdition;
      // Handles an edition-propagating category that is not a category of the publication's own
      // workspace. If an attached workspace owns it, the category is ignored. Otherwise it counts
      // as controlled, so its managers are added below.
      if (workspace != null && !workspace.isWorkspaceCat(cat)) {
        if  (catEdition) {
          Set<Workspace> attachedWorkspaceSet = pub.getAttachWorkspaceSet() != null ? pub.getAttachWorkspaceSet() : Collections.emptySet();
          boolean hasWorkspaceCategoryLinkedToCatEdition = attachedWorkspaceSet.stream().anyMatch(ws -> ws != null && ws.isWorkspaceCat(cat));
          // Has workspace category matching the current catEdition, this category is ignored
          if (hasWorkspaceCategoryLinkedToCatEdition) {
            continue;
          } else {
            readRights |= catReading;
            catIsControlled = true;
          }
        }
      }
      
      // Readers come from the category itself or from its nearest ancestor that lists any
      // authorized member or group.
      Set<Data> readingAuthorizedGroupAndMemberSet = getCategoryReadGroupsAndMembersSet(cat);
      
      // No read rights
      if (Util.isEmpty(readingAuthorizedGroupAndMemberSet)) {
        readRights |= catReading;
        rightsRights |= catEdition;
        gotZeroOnOne = true;
        // One open category makes the whole publication open, so categories after it are not
        // examined.
        break;
      }

      if (gm == null) {
        gm = new HashSet<>();
      }
      gm.addAll(readingAuthorizedGroupAndMemberSet);
      
      // Mark this category as a category with read rights
      readRights |= catReading;
      rightsRights |= catEdition;
      
      // This category manages rights 
      if (catIsControlled) {
        // Managers are added to gm so they can read, and to rightsGm so they survive when
        // publication-level authorizations replace the category readers.
        Set<Data> rightAuthorizedGroupAndMemberSet = getCategoryManagerGroupsAndMembersSet(cat);
        
        if (Util.notEmpty(rightAuthorizedGroupAndMemberSet)) {
          if (rightsGm == null) {
            rightsGm = new HashSet<>();
            gm = gm == null ? new HashSet<> (): gm;
          }
          gm.addAll(rightAuthorizedGroupAndMemberSet);
          rightsRights |= catEdition;
          
          rightsGm.addAll(rightAuthorizedGroupAndMemberSet);
        }
      }
      
    }
    
    // The type of this publication does not match
    // Ignore it
    if (!checkPublicationType(pub, readRights, rightsRights)) {
      // Checked after the loop because the flags this test needs are only known once every
      // category has been seen.
      return NOT_CONTROLLED_BITSET;
    }
    
    if (gotZeroOnOne) {
      // A category without any group or member right was found
      // Add an empty bitset to say that the document is controlled
      return EMPTY_BITSET;
    }
    
    // No explicitly authorized member or group on the publication
    if (!Util.notEmpty(pub.getAuthorizedMemberSet())
        && !Util.notEmpty(pub.getAuthorizedGroupSet())) {
      // gm is non-null here. Reaching this line means some category set a flag, and each such path
      // either broke out with gotZeroOnOne or filled gm.
      return getGroupsAndMembersSetBS(gm);
    }
    
    // We got some explicitly authorized : merge them
    Set<Data> authorizedSet = new HashSet<>();
    
    // Publication-level authorized members and groups replace the category readers; only category
    // managers are added back to them.
    if (Util.notEmpty(pub.getAuthorizedMemberSet())) {
      authorizedSet.addAll(pub.getAuthorizedMemberSet());
    }
    if (Util.notEmpty(pub.getAuthorizedGroupSet())) {
      authorizedSet.addAll(pub.getAuthorizedGroupSet());
    }
    
    // Add managers
    if (Util.notEmpty(rightsGm)) {
      authorizedSet.addAll(rightsGm);
    }
    
    return getGroupsAndMembersSetBS(authorizedSet);
  }
  
  public boolean isControlledCategory(Category cat) {
    boolean readProp = CategoryRightsUtils.isPropagateReadRightsEnabled(cat);
    boolean rightsProp = CategoryRightsUtils.isPropagateRightsEnabled(cat);
    return readProp || rightsProp;
  }
  
  // Helper for getPublicationBS 
  
  private Set<Data> getCategoryReadGroupsAndMembersSet (Category cat) {
    Set<Data> result = new HashSet<> ();
    // Walks up the parent chain and returns the first level that has any authorized members or
    // groups; levels are not merged. Example: a child with none and a parent with group G gives
    // {G}. If no level up to the root has any, the result is empty.
    while (cat != null) {
      if (Util.notEmpty(cat.getAuthorizedMemberSet())) {
        result.addAll(cat.getAuthorizedMemberSet());
      }
      if (Util.notEmpty(cat.getAuthorizedGroupSet())) {
        result.addAll(cat.getAuthorizedGroupSet());
      }
      
      if (Util.notEmpty(result)) {
        return result;
      }
      
      cat = cat.getParent();
    }
    return result;
  }
  
  private Set<Data> getCategoryManagerGroupsAndMembersSet (Category cat) {
    Set<Data> result = new HashSet<> ();
    // Unlike the read lookup, this merges managers from each consecutive ancestor with rights
    // propagation, stopping at the first ancestor without it.
    while (CategoryRightsUtils.isPropagateRightsEnabled(cat)) {
      if (Util.notEmpty(cat.getManagerMemberSet())) {
        result.addAll(cat.getManagerMemberSet());
      }
      if (Util.notEmpty(cat.getManagerGroupSet())) {
        result.addAll(cat.getManagerGroupSet());
      }
      
      cat = cat.getParent();
    }
    return result;
  }
  
  /**
   * Removes one entry, choosing the key the same way getPublicationBS does; null publications and
   * database publications without an id are ignored.
   */
  public void clearPublicationBS(Publication pub) {
    synchronized(publicationMapsLock) {
      if (pub instanceof DBData) {
        if (Util.notEmpty(pub.getId())) {
          dbPublicationIdToBSMap.remove(pub.getId());  
        }
      } else {
        if (pub != null) {
          publicationToBSMap.remove(pub);
        }
      }
    }
  }
  
  public void clearPublicationsBS(Set<Publication> pubSet) {
    if (pubSet != null) {
      for(Publication pub : pubSet) {
        clearPublicationBS(pub);
      }
    }
  }
  
  public void clearAllPublicationBS() {
    synchronized(publicationMapsLock) {
      publicationToBSMap = new ConcurrentHashMap<> ();
      dbPublicationIdToBSMap = new ConcurrentHashMap<> ();
    }
  }
  
  /**
   * Drops only database-backed publications; entries keyed by object stay cached.
   */
  public void clearAllDBPublicationBS() {
    synchronized(publicationMapsLock) {
      dbPublicationIdToBSMap = new ConcurrentHashMap<> ();
    }
  }
  
  
  private BitSet getMemberBS(Member member) {
    BitSet memberBS = null;
    
    // Unlike publications, member bitsets are looked up and computed under the lock, so a member
    // is computed once until its entry is cleared.
    synchronized(memberMapsLock) {
      // Check in map, based on id
      memberBS = (member instanceof DBData ? dbMemberIdToBSMap.get(member.getId()) : memberToBSMap.get(member));
      
      // If not fetched, compute it
      if (memberBS == null) {
        memberBS = computeMemberBS(member);
      
        if (member instanceof DBData) {
          dbMemberIdToBSMap.put(member.getId(), memberBS);            
        } else {
          memberToBSMap.put(member, memberBS);
        }
      }
    }
    
    return memberBS;
  }
  
  private BitSet computeMemberBS(Member member) {
    // Merge of all member's groups and himself bitsets
    Set<Data> groupsAndMembers = new HashSet<> ();
    // Includes the bits of all the member's groups as well as its own, so a right granted to any
    // of them matches.
    groupsAndMembers.addAll(Arrays.asList(member.getGroups()));
    groupsAndMembers.add(member);
    return getGroupsAndMembersSetBS(groupsAndMembers);
  }
  
  
  public void clearMemberBS(Member member) {
    synchronized(memberMapsLock) {
      if (member instanceof DBData) {
        if (Util.notEmpty(member.getId())) {
          dbMemberIdToBSMap.remove(member.getId());  
        }
      } else {
        if (member != null) {
          memberToBSMap.remove(member);
        }
      }
    }
  }
  
  public void clearAllMembersAndGroupBS() {
    synchronized(memberMapsLock) {
      memberToBSMap = new ConcurrentHashMap<> ();
      dbMemberIdToBSMap = new ConcurrentHashMap<> ();
    }
    // The bit numbering restarts at zero together with the member caches, because a member bitset
    // built under the old numbering would not line up with the new indexes.
    synchronized (groupsAndMembersNumberLock) {
      groupsAndMembersNumber = 0;
      groupsAndMembersToBSMap = new ConcurrentHashMap<> ();
      dbMembersToBSMap = new ConcurrentHashMap<> ();
    }
  }
  
  private BitSet getGroupsAndMembersSetBS(Set<Data> gmSet) {
    BitSet gmBS = new BitSet();
    // The numbering lock is held across the whole loop so all bits come from one numbering; the
    // nested synchronized in getGroupsAndMembersBS re-enters the same monitor.
    synchronized (groupsAndMembersNumberLock) {
      for(Data gm : gmSet) {
        // Or with member BS
        gmBS.or(getGroupsAndMembersBS(gm));
      }
    }
    return gmBS;
  }
  
  /**
   * The next free bit index, which grows by one for each group or member first seen since the last
   * reset.
   */
  private int groupsAndMembersNumber = 0;
  private Object groupsAndMembersNumberLock = new Object();
  private ConcurrentHashMap<Data, BitSet> groupsAndMembersToBSMap = new ConcurrentHashMap<>();
  private ConcurrentHashMap<String, BitSet> dbMembersToBSMap = new ConcurrentHashMap<>();
  
  private BitSet getGroupsAndMembersBS(Data gm) {
    BitSet gmBS = null;
    synchronized(groupsAndMembersNumberLock) {
      // Check in map, based on id
      gmBS = (gm instanceof DBData ? dbMembersToBSMap.get(gm.getId()) : groupsAndMembersToBSMap.get(gm));
      
      if (gmBS == null) {
        // A new entity gets the next index as its only bit. Example: with four entities already
        // numbered, the next one gets bitset {4} and the counter becomes 5.
        gmBS = new BitSet(groupsAndMembersNumber+1);
        gmBS.set(groupsAndMembersNumber);
        
        // Database-backed data is keyed by id and other data by the object itself, matching the
        // lookup above.
        if (gm instanceof DBData) {
          dbMembersToBSMap.put(gm.getId(), gmBS);            
        } else {
          groupsAndMembersToBSMap.put(gm, gmBS);
        }
        groupsAndMembersNumber++;
      }
    }
    
    return gmBS;
  }

}
