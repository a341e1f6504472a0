package com.daldator.jcmsplugin.dbcomment;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.HistorizedDBData;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.ObjectIntTreeMap;
import com.daldator.util.ReverseComparator;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * This is de Comment Manager class.
 * Implemented as a singleton.
 * Handle the connection with Hibernate.
 *
 */
public final class DBCommentManager implements JPropertiesListener {

  public static final String REVISION = "$Revision$";

  private static final Logger logger = Logger.getLogger(DBCommentManager.class);

  protected static final String TARGET_CONTENT_ID_FIELD = "targetContentId";

  private static final String DBCOMMENT_CLASSNAME = "generated.DBComment";
  private static final String PLUGIN_NAME = "DBCommentPlugin";

  // pstatus of comments in the trash
  private static final int TRASH_PSTATUS = 1884;

  // Map used to cache the comment counts
  private final ObjectIntTreeMap countMap = new ObjectIntTreeMap();

  private final Channel channel = Channel.getChannel();

  /**
   * This class is implemented since Singleton
   */
  private DBCommentManager() {
    init();
  }

  public static DBCommentManager getInstance() {
    return SINGLETON;
  }

  /**
   * Initialisation
   */
  private void init() {
    try {
      // On failure the instance field stays null and the plugin keeps loading. Checks that use it
      // then receive null.
      dbcommentClass = channel.getClass(DBCOMMENT_CLASSNAME);
    } catch (ClassNotFoundException e) {
      this.getPlugin().getLogger().warn("Class " + DBCOMMENT_CLASSNAME + " not Found:" + e.getMessage());
    }

    initProperties();
    // The listener is registered after the first load, so properties are read once at startup and
    // then on each change.
    channel.addPropertiesListener(this);
  }

  //--------------------------------------------------------------------------------------
  // Properties definition
  // ---------------------------------------------------------------------------------------

  private Class dbcommentClass;
  private Class[] compatibleClasses;
  private Member anonymousMember;
  private boolean allowAnonymousComment;
  private boolean notifyAnonymous;
  private boolean commentableDefaultValue = true; // Default value of the "isCommentable" property of
                                                  // a publication
  private boolean smartCommentDisplayEnabled = false;
  private int displayedCommentCount = 3;
  private boolean editModerationEnabled = false;
  private boolean editCommentableEnabled = false;
  // Private Comment properties
  private Group privateCommentGroup = null;
  private boolean privateCommentEnabled = false;
  private boolean privateCommentDefaultValue = false;
  // sort
  private boolean defaultCommentReverseOrder;
  private String defaultSortComment;

  private static final String ANONYMOUS_PROP = "jcmsplugin.dbcomment.anonymous";
  private static final String NOTIFY_ANONYMOUS_PROP = "jcmsplugin.dbcomment.anonymous.notify";
  private static final String COMPATIBLE_TYPES_PROP = "jcmsplugin.dbcomment.compatible-types";
  public static final String EDIT_MODERATION_ENABLED_PROP = "jcmsplugin.dbcomment.edit-moderation.enabled";
  private static final String EDIT_COMMENTABLE_ENABLED_PROP = "jcmsplugin.dbcomment.edit-commentable.enabled";

  // Private Comment Prop
  public static final String PRIVATE_COMMENT_GROUP_PROP = "jcmsplugin.dbcomment.private-comment.group";
  public static final String PRIVATE_COMMENT_ENABLED_PROP = "jcmsplugin.dbcomment.private-comment.enabled";
  public static final String PRIVATE_COMMENT_DEFAULT_VALUE = "jcmsplugin.dbcomment.private-comment.default-value";
  
  private static final String SMART_COMMENT_DISPLAY_ENABLED_PROP = "jcmsplugin.dbcomment.smart.comment-display.enabled";
  private static final String COMMENT_DISPLAYED_COUNT_PROP = "jcmsplugin.dbcomment.displayed-comment-count";

  public static final String EXTRA_DB_DATA_IS_COMMENTABLE = "extradb.Publication.jcmsplugin.dbcomment.commentable";
  public static final String EXTRA_DATA_IS_COMMENTABLE = "extra.Publication.jcmsplugin.dbcomment.commentable";

  public static final String EXTRA_DB_DATA_IS_COMMENTABLE_LONGKEY = "extradb.Publication.jcmsplugin.dbcomment.commentable.boolean";
  public static final String EXTRA_DATA_IS_COMMENTABLE_LONGKEY = "extra.Publication.jcmsplugin.dbcomment.commentable.boolean";
  
  public static final String EDIT_COMMENTABLE_DEFAULT_VALUE_PROP = "jcmsplugin.dbcomment.commentable-default-value";

  public static final String ALERT_DOMAIN = "jcmsplugin-dbcomment";
  public static final String NEW_COMMENT_ALERT_NAME = "new-comment";
  public static final String NEW_MENTION_ALERT_NAME = "new-mention";

  public static final String ALERT_NEW_COMMENT_MENTION_SHORT_DESCRIPTION_PROP = "alert.new-comment-mention.short-description";
  public static final String ALERT_NEW_COMMENT_MENTION_DESCRIPTION_PROP = "alert.new-comment-mention.description";
  public static final String ALERT_NEW_COMMENT_MENTION_TITLE_PROP = "alert.new-comment-mention.title";

  public static final String CTXT_FOLLOW = "jcmsplugin.dbcomment.ctxt-follow";

  public static final String REVERSE_ORDER_PROP = "jcmsplugin.dbcomment.reverse-order";

  public static final String SORT_COMMENT_BY_PROP = "jcmsplugin.dbcomment.change-sort";
  public static final String SORT_COMMENT_BY_DEFAULT_VALUE = "cdate";

  // Priority value for intercepterController setting
  public static final int DBCOMMENT_CONTROLLER_ORDER = 1;

  private void initProperties() {

    // Compatibles types
    String[] classnames = channel.getStringArrayProperty(COMPATIBLE_TYPES_PROP, null);
    // If the property is absent, no type is compatible, so commenting is off for every type.
    if (classnames != null) {

      Class[] classes = new Class[classnames.length];
      for (int i = 0; i < classnames.length; i++) {
        try {
          classes[i] = channel.getClass(classnames[i]);
        } catch (ClassNotFoundException e) {
          // An unknown class name leaves a null slot. isCompatibleType also skips nulls, so a bad
          // name only disables that type.
          logger.info("DBCommentPlugin : Cannot find type : " + classnames[i] + ". Remove type name \"" + classnames[i] +"\"" + " from DBComment plugin.prop property : " + COMPATIBLE_TYPES_PROP + ".");
        }
      }

      compatibleClasses = (Class[]) Util.cleanObjectArray(classes);
    } else {
      compatibleClasses = null;
    }

    // Private Comment
    privateCommentEnabled = channel.getBooleanProperty(PRIVATE_COMMENT_ENABLED_PROP, false);  
    // If the group property is unset or unknown, no group is resolved, and group-based private
    // reads return false.
    privateCommentGroup = channel.getGroup(channel.getProperty(PRIVATE_COMMENT_GROUP_PROP, null));
    privateCommentDefaultValue = channel.getBooleanProperty(PRIVATE_COMMENT_DEFAULT_VALUE, false);

    // Other properties
    allowAnonymousComment = channel.getBooleanProperty(ANONYMOUS_PROP, false);
    // This member stands in for anonymous commenters in both rights checks and notifications.
    anonymousMember = channel.getMember(channel.getProperty("channel.default-author"));
    notifyAnonymous = channel.getBooleanProperty(NOTIFY_ANONYMOUS_PROP, false);
    smartCommentDisplayEnabled = channel.getBooleanProperty(SMART_COMMENT_DISPLAY_ENABLED_PROP, false);
    displayedCommentCount = channel.getIntegerProperty(COMMENT_DISPLAYED_COUNT_PROP, 3);
    commentableDefaultValue = channel.getBooleanProperty(EDIT_COMMENTABLE_DEFAULT_VALUE_PROP, true);
    editModerationEnabled = channel.getBooleanProperty(EDIT_MODERATION_ENABLED_PROP, false);
    editCommentableEnabled = channel.getBooleanProperty(EDIT_COMMENTABLE_ENABLED_PROP, false);
    
    defaultCommentReverseOrder = channel.getBooleanProperty(REVERSE_ORDER_PROP, false);
    defaultSortComment = channel.getProperty(SORT_COMMENT_BY_PROP, SORT_COMMENT_BY_DEFAULT_VALUE);
  }

  //------------------------------------------------------------------------------
  // Listener
  // ------------------------------------------------------------------------------

  public void propertiesChange(JProperties props) {
    // All settings are re-read on each properties change, so values cached elsewhere from these
    // getters can go stale.
    initProperties();
  }

  //-----------------------------------------------------------------------------------------------
  // Getter
  // ------------------------------------------------------------------------------------------------

  /**
   * @return plugin
   */
  public Plugin getPlugin() {
    // The plugin is looked up by name on every call, not cached.
    return PluginManager.getPluginManager().getPlugin(PLUGIN_NAME);
  }

  /**
   * @return the privateCommentEnabled
   */
  public boolean isPrivateCommentEnabled() {
    return privateCommentEnabled;
  }

  /**
   * @return the defaultSortComment
   */
  public String getDefaultSortComment() {
    return defaultSortComment;
  }

  /**
   * @return the defaultCommentReverseOrder
   */
  public boolean isDefaultCommentReverseOrder() {
    return defaultCommentReverseOrder;
  }

  /**
   * @return the privateCommentGroup
   */
  public Group getPrivateCommentGroup() {
    return privateCommentGroup;
  }

  /**
   * @return the privateCommentDefaultValue
   */
  public boolean getPrivateCommentDefaultValue() {
    return privateCommentDefaultValue;
  }


  /**
   * @return the commentableDefaultValue
   */
  public boolean getCommentableDefaultValue() {
    return commentableDefaultValue;
  }

  /**
   * @return the smartCommentDisplayEnabled
   */
  public boolean isSmartCommentDisplayEnabled() {
    return smartCommentDisplayEnabled;
  }

  /**
   * @return the displayedCommentCount
   */
  public int getDisplayedCommentCount() {
    return displayedCommentCount;
  }

  /**
   * Return true if anonymous comments are allowed
   *
   * @return
   */
  public boolean allowAnonymousComment() {
    return allowAnonymousComment;
  }

  /**
   * Return true if the pubclass is compatible with comments
   *
   * @return
   */
  public boolean isCompatibleType(Class pubclazz) {
    if (compatibleClasses == null) {
      return false;
    }
    for (int i = 0; i < compatibleClasses.length; i++) {
      if (compatibleClasses[i] != null && compatibleClasses[i].isAssignableFrom(pubclazz)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the editModerationEnabled
   */
  public boolean isEditModerationEnabled() {
    return editModerationEnabled;
  }

  /**
   * @return the editCommentableEnabled
   */
  public boolean isEditCommentableEnabled() {
    return editCommentableEnabled;
  }

  /**
   * Return true if the type can have comments (type compatible and not a DBComment)
   *
   * @param pubclass
   * @return
   */
  public boolean isCommentable(Class pubclazz) {
    if (pubclazz == null) {
      return false;
    }

    if (!isCompatibleType(pubclazz)) {
      return false;
    }

    // DBComment types are excluded even when listed as compatible, so comments on comments are
    // refused by type too.
    if (getDBCommentClass().isAssignableFrom(pubclazz)) { // Not DBComment
      return false;
    }

    return true;
  }

  /**
   * Return true if the publication can have comments (not null, persisted, has id, type compatible and not a DBComment)
   *
   * @param pub
   * @return true if the Publication can be commented
   */
  public boolean isCommentable(Publication pub) {
    if (pub == null) {
      return false;
    }

    if (!pub.isPersisted()) {
      return false;
    }

    if (Util.isEmpty(pub.getId())) {
      // the publication should have an id (can't be in creation step)
      return false;
    }

    if (!isCompatibleType(pub.getClass())) {
      return false;
    }

    // The workspace must accept DBComments before the per-publication flag is consulted.
    if (!pub.getWorkspace().canPublish(dbcommentClass)) {
      return false;
    }
    if (isEditCommentableEnabled()) {
      return !isCommentDisabled(pub);
    } else {
      return true;
    }
  }
  
  /**
   * Return true if the publication is able for comments (type compatible)
   *
   * @param pub
   * @return
   */  
  public boolean isPublicationCommentEnabled(Publication pub) {
    // pub must not be null here. Unlike isCommentable(Publication), persistence, id and workspace
    // are not checked.
    if (!isCompatibleType(pub.getClass())) {
      return false;
    }
    
    if (isEditCommentableEnabled()) {
      return !isCommentDisabled(pub);
    } else {
      return true;
    }
    
  }

  /**
   * Return true if the user can comment on the publication
   *
   * @param user
   *          null if its anonymous, in this case it is necessary to check if
   *          the anonymous comments are allowed
   * @param pub
   * @return
   */
  public boolean canComment(Member user, Publication pub) {
    // publication should exist
    if (pub == null) {
      return false;
    }

    // Forbids to comment on a comment
    if (pub instanceof AbstractDBComment) {
      return false;
    }

    // If the admin does not allow data write, no one can commment
    if (!channel.isDataWriteEnabled()) {
      return false;
    }

    if (!pub.isPersisted()) {
      return false;
    }
    // Check if the publication can have comments
    if (!isPublicationCommentEnabled(pub)) {
      return false;
    }

    // User can comment only if he can publish a DBComment in the workspace of the publication
    Member usr = null;
    if (user == null) {
      // An anonymous comment needs both the property allowing it and a resolvable default author,
      // whose rights are then checked in place of the user.
      if (!allowAnonymousComment() || anonymousMember == null) {
        return false;
      }
      usr = anonymousMember;
    } else {
      usr = user;
    }

    Workspace ws = pub.getWorkspace();
    // The publication's workspace must accept DBComments, even when the user could publish in an
    // attached workspace.
    if (ws == null || !ws.canPublish(dbcommentClass)) {
      // Returns false is the workspace of the publication doesn't allowed that we publish DBComments in it
      // Or if ws is null
      return false;
    }
    if (!usr.canPublish(dbcommentClass, ws)) {
      boolean ok = false;
      // Lacking the right in the main workspace, a publish right on the DBComment class in any
      // attached workspace is enough.
      if (pub.getHasAttachWS()) {
        // Check comment publication right on attached workspace
        for (Workspace usr_ws : pub.getAttachWorkspaceSet()) {
          if (usr.canPublish(dbcommentClass, usr_ws)) {
            ok = true;
          }
        }
      }
      if (!ok) {
        return false;
      }
    }

    return true;
  }
  
  public boolean canEditCommentDescription(Member user, AbstractDBComment comment) {
    if(comment == null || user == null) {
      return false;
    }
    
    // If the admin does not allow data write, no on can modify anything
    if (!channel.isDataWriteEnabled()) {
      return false;
    }
    
    if (!comment.isPersisted()) {
      return false;
    }
    
    // With edit moderation on, only the author may edit. Otherwise anyone who can work on the
    // comment may.
    if(isEditModerationEnabled() && !JcmsUtil.isSameId(user, comment.getAuthor())) {
      return false;
    }
    
    return user.canWorkOn(comment);
  }

  /**
   * Return the set of comments associated with the publication or an empty set
   *
   * @param pub
   * @param user the user who want to see comments.
   * @param isAsc
   *          ignored
   * @return
   */
  @Deprecated
  public Set<AbstractDBComment> getDBCommentSet(Publication pub, Member user, boolean isAsc, int firstResult) {
    return getDBCommentSet(pub, user, firstResult);
  }

  /**
   * Return the set of comments associated with the publication or an empty set (sorted by revers cdate)
   *
   * @param pub
   * @param user the user who want to see comments.
   * @param firstResult
   *          index of the first comment to fetch
   * @return
   */
  public Set<AbstractDBComment> getDBCommentSet(Publication pub, Member user, int firstResult) {
    if (pub == null) {
      return Collections.emptySet();
    }

    Criteria criteria = HibernateUtil.getSession().createCriteria(AbstractDBComment.class);

    criteria.add(Restrictions.eq(TARGET_CONTENT_ID_FIELD, pub.getId()));
    criteria.add(Restrictions.ne("pstatus", TRASH_PSTATUS));
    // The query is ascending so that firstResult skips the oldest comments. For example, with 10
    // comments and firstResult 3, the 3 oldest are skipped and the other 7 come back newest first.
    // The offset applies before read filtering, so fewer may remain.
    criteria.addOrder(Order.asc("cdate"));
    criteria.setFirstResult(firstResult);

    criteria.setCacheable(true);

    // The returned order is reverse cdate, whatever order the query used.
    Set<AbstractDBComment> set = new TreeSet<AbstractDBComment>(new ReverseComparator(Publication.getCdateComparator()));
    List<AbstractDBComment> lst = (List<AbstractDBComment>) criteria.list();

    if (Util.isEmpty(lst)) {
      return Collections.emptySet();
    }

    for (AbstractDBComment db_comment : lst) {
      if (!db_comment.canBeReadBy(user)) {
        continue;
      }

      set.add(db_comment);
    }

    return set;
  }
  
  /**
   * Return the set of comments associated with the publication or an empty set
   *
   * @param pub The publication
   * @param isBefore
   *          comments created before the publication udate if true, after it otherwise
   * @return this set
   */
  public Set<AbstractDBComment> getDBCommentSetByUdate(Publication pub, Member usr, boolean isBefore) {
    if (pub == null) {
      return Collections.emptySet();
    }
    
    if (pub.getUdate() == null) {
      // Without udate the result uses the configured sort rather than newest first.
      return getDBCommentSet(pub, usr);
    }

    Criteria criteria = HibernateUtil.getSession().createCriteria(AbstractDBComment.class);

    criteria.add(Restrictions.eq(TARGET_CONTENT_ID_FIELD, pub.getId()));
    // Both bounds are strict, so a comment created exactly at udate is in neither the "before" set
    // nor the "after" set.
    criteria.add(isBefore ? Restrictions.lt("cdate", pub.getUdate()) 
                          : Restrictions.gt("cdate", pub.getUdate()));

    List lst = criteria.list();
    
    Set<AbstractDBComment> set = new TreeSet<AbstractDBComment>(new ReverseComparator(Publication.getCdateComparator()));
    if (Util.isEmpty(lst)) {
      return Collections.emptySet();
    }
    
    for (AbstractDBComment comment : (List<AbstractDBComment>) lst) {
      if (!comment.canBeReadBy(usr)) {
        continue;
      }

      set.add(comment);
    }

    return set;
  }

  /**
   * Return the set of comments associated with the publication or an empty set
   *
   * @param pub
   * @param user the user who want to see comments.
   * @param isAsc
   *          ignored
   * @return
   */  
  @Deprecated
  public Set<AbstractDBComment> getDBCommentSet(Publication pub, Member user, boolean isAsc) {
    return getDBCommentSet(pub, user);
  }
  
  public Set<AbstractDBComment> getDBCommentSet(Publication pub, Member user) {
    if (pub == null) {
      return Collections.emptySet();
    }
    
    Criteria criteria = HibernateUtil.getSession().createCriteria(AbstractDBComment.class);
    
    criteria.add(Restrictions.eq(TARGET_CONTENT_ID_FIELD, pub.getId()));
    criteria.add(Restrictions.ne("pstatus", TRASH_PSTATUS));
    
    criteria.setCacheable(true);
    
    List<AbstractDBComment> lst = criteria.list();
    
    // Sort with the configured order.
    boolean isReverse = isDefaultCommentReverseOrder();
    String sortType = getDefaultSortComment();
    ComparatorManager.getInstance();
    // Sort field and direction come from the plugin properties. The defaults are "cdate" and not
    // reversed.
    Set<AbstractDBComment> set = new TreeSet<AbstractDBComment>(ComparatorManager.getComparator(Publication.class, sortType, isReverse));
    if (Util.isEmpty(lst)) {
      // This returns the modifiable empty TreeSet, whereas the other overloads return
      // Collections.emptySet().
      return set;
    }
    
    for (AbstractDBComment db_comment : lst) {
      if (!db_comment.canBeReadBy(user)) {
        continue;
      }
      
      set.add(db_comment);
    }
    
    return set;
  }
  
  
  /**
   * get all comments, even not read by user.
   */
  public List<AbstractDBComment> getAllDBCommentList(Publication pub) {
    // This includes trashed comments and comments the caller cannot read. pub must not be null.
    return HibernateUtil.query(AbstractDBComment.class, TARGET_CONTENT_ID_FIELD, pub.getId());
  }

  /**
   * Return the set of comments associated with the publication or an empty set,
   * as read by an anonymous user
   * @see DBCommentManager.getDBCommentSet(Publication pub, Member user).
   *
   * @param pub
   * @return
   */
  public Set<AbstractDBComment> getDBCommentSet(Publication pub) {

    // A null user means comments are read as an anonymous user would see them. The boolean passed
    // here is ignored.
    return getDBCommentSet(pub, null, false);
  }

  /**
   * Deletes all comments associated with a publication
   *
   * @param pub
   */
  public void deleteAllComments(Publication pub) {
    if (pub == null || pub.getId() == null) {
      return;
    }

    // The cache entry is dropped before deleting, so the next count is re-queried rather than
    // served stale.
    countMap.remove(pub.getId());
    List<AbstractDBComment> dbc_list = getAllDBCommentList(pub);
    if (Util.isEmpty(dbc_list)) {
      return;
    }

    for (AbstractDBComment dbc : dbc_list) {
      if (dbc == null) {
        continue;
      }
      // A null member deletes as the system user, so no per-user right check stops the cascade.
      dbc.performDelete(null); // System user !
    }

  }

  /**
   * Returns <code>true</code> if attention visible_udate should be handled for a comment.
   * 
   * @param pub publication
   * @return <code>true</code> if attention visible_udate should be handled
   */
  public boolean useMajorUpdate(Publication pub) {
    if (pub.isUserContent()) {
      return false;
    }
    
    // Database data counts only when it is historized, because the others do not keep the
    // major-update dates this relies on.
    if (pub.isDBData()) {
      if (!(pub instanceof HistorizedDBData)) {
        return false;
      }
    }
    
    // A publication never updated after creation has no major update to separate comments around.
    if (pub.getCdate().equals(pub.getUdate())) { 
      return false;
    }
    
    return true;
  }
  
  public int getDBCommentCountBeforeUdate(Publication pub, Member usr) {
    if (pub.getUdate() == null) {
      return getDBCommentCount(pub);
    }
    
    // Get the List of AbstractDBComment before udate
    Criteria criteria = HibernateUtil.getSession().createCriteria(AbstractDBComment.class);
    
    criteria.add(Restrictions.eq(TARGET_CONTENT_ID_FIELD, pub.getId()));
    // The bound is strict. A comment whose cdate equals udate is counted neither here nor in
    // getDBCommentCountPostUdate.
    criteria.add(Restrictions.lt("cdate", pub.getUdate()));
    criteria.setCacheable(true);

    List<AbstractDBComment> comments = criteria.list();

    List<AbstractDBComment> comments_to_compute = new ArrayList();
    for(AbstractDBComment comment : comments) {
      if(!comment.canBeReadBy(usr)) {
        continue;
      }
      comments_to_compute.add(comment);
    }
    
    return Util.toInt(comments_to_compute.size(), 0);
  }
  
  /**
   * Returns the count of comments associated with the publication and posted after <code>Publication#udate</code>
   * 
   * @param pub
   * @return
   */
  public int getDBCommentCountPostUdate(Publication pub, Member usr) {
    if (pub.getUdate() == null) {
      return getDBCommentCount(pub);
    }
    
    // Get the List of AbstractDBComment after udate
    Criteria criteria = HibernateUtil.getSession().createCriteria(AbstractDBComment.class);
    
    criteria.add(Restrictions.eq(TARGET_CONTENT_ID_FIELD, pub.getId()));
    // Strictly after udate. Together with the "before" count, comments created exactly at udate
    // are left out.
    criteria.add(Restrictions.gt("cdate", pub.getUdate()));
    criteria.setCacheable(true);

    List<AbstractDBComment> comments = criteria.list();

    List<AbstractDBComment> comments_to_compute = new ArrayList();
    for(AbstractDBComment comment : comments) {
      if(!comment.canBeReadBy(usr)) {
        continue;
      }
      comments_to_compute.add(comment);
    }
    
    return Util.toInt(comments_to_compute.size(), 0);
  }

  /**
   * Return the count of comments associated with the publication and user.
   * @param pub
   * @param boolean major_update ignored
   * @return
   */
  @Deprecated
  public int getDBCommentCount(Publication pub, Member user, boolean major_update) {
    return getDBCommentCount(pub, user);
  }
  
  /**
   * Return the count of comments associated with the publication and user.
   * @param pub
   * @param user the user who want to see comments.
   * @return
   */
  public int getDBCommentCount(Publication pub, Member user) {
    if (pub == null) {
      return 0;
    }

    // With no udate this falls back to the cached, reader-independent count instead of filtering
    // by canBeReadBy.
    if (pub.getUdate() == null) {
      return getDBCommentCount(pub);
    }
    
    // Get the List of AbstractDBComment
    Criteria criteria = HibernateUtil.getSession().createCriteria(AbstractDBComment.class);
    criteria.add(Restrictions.eq(TARGET_CONTENT_ID_FIELD, pub.getId()));
    criteria.add(Restrictions.ne("pstatus", TRASH_PSTATUS));
    criteria.setCacheable(true);

    List<AbstractDBComment> comments = criteria.list();

    List<AbstractDBComment> comments_to_compute = new ArrayList();
    for(AbstractDBComment comment : comments) {
      if(!comment.canBeReadBy(user)) {
        continue;
      }
      comments_to_compute.add(comment);
    }
    
    return Util.toInt(comments_to_compute.size(), 0);
  }

  /**
   * Return the count of comments associated with the publication. Cache the results to improve performances
   *
   * @param pub
   * @return
   */
  public int getDBCommentCount(Publication pub) {

    if (pub == null) {
      return 0;
    }

    if (!pub.isPersisted()) {
      return 0;
    }

    // Get the id of the publication
    String pub_id = pub.getId();

    if (Util.isEmpty(pub_id)) {
      // the publication should have an id
      return 0;
    }

    // Try to get the count from the cache
    int counter = countMap.getInt(pub_id, -1);
    if (counter == -1) {
      // there was no entry in the cache => so get it
      updateDBCommentCount(pub_id);
      // After the update the entry exists, so the 0 default applies only if updateDBCommentCount
      // returned early.
      counter = countMap.getInt(pub_id, 0);
    }

    // in any case return the count
    return counter;

  }

  public boolean hasComment(Publication pub) {
    return getDBCommentCount(pub) > 0;
  }

  /**
   * Return the anonymousMember
   *
   * @return
   */
  public Member getAnonymousMember() {
    return anonymousMember;
  }

  /**
   * Updates the count of comments associated with the contentId
   *
   * @param pubId the id of the contend
   */
  public void updateDBCommentCount(String pubId) {
    if (pubId == null) {
      return;
    }

    Criteria criteria = HibernateUtil.getSession().createCriteria(AbstractDBComment.class);
    criteria.add(Restrictions.eq(TARGET_CONTENT_ID_FIELD, pubId));
    criteria.add(Restrictions.not(Restrictions.eq("pstatus", TRASH_PSTATUS)));
    // The cached count ignores the reader. Trashed comments are excluded, but unreadable and
    // private comments are included, so it can exceed what a given user sees.
    int count = HibernateUtil.queryCount(criteria, false);
    countMap.put(pubId, count);
  }

  /**
   * Remove count from {@link #countMap}.
   *
   * @param pubId publication id
   */
  public void invalidateDBCommentCount(String pubId) {
    if (pubId == null) {
      return;
    }
    countMap.remove(pubId);
  }

  /**
   * compute the list of recipients to alert of a comment event.
   *
   * @param pub publication that receives the comment
   * @param comment
   * @return recipients
   */
  private Set<Member> getRecipientSet(Publication pub, AbstractDBComment comment) {

    Set<Member> res = new HashSet();
    // Comments are read as anonymous, so only anonymous commenters whose comments are visible
    // anonymously can be collected here.
    Set<AbstractDBComment> comments = getDBCommentSet(pub);
    if (comments == null) {
      return res;
    }
    if (pub == null || !pub.isPersisted()) {
      return Collections.emptySet();
    }

    // book all comments authors if anonymous commenters are allowed. If not,
    // it will not possible to alert people in this case
    Member default_author = channel.getMember(channel.getProperty("channel.default-author"));
    if (notifyAnonymous) {
      for (AbstractDBComment dbc : comments) {
        Member author = dbc.getAuthor();

        // The comment being notified is skipped by id, so its own anonymous author is not added.
        if (!JcmsUtil.isSameId(dbc, comment) // not the current commented
            && JcmsUtil.isSameId(default_author, author)) { // and default author of db => anonymous
          String aname = dbc.getName();
          String amail = dbc.getEmail();
          if (Util.notEmpty(aname) && Util.notEmpty(amail)) {
            // Notify author if both name and email are set.
            Member fake_user = new Member();
            fake_user.setName(aname);
            fake_user.setEmail(amail);
            res.add(fake_user);
          }
        }

      }
    }

    res.addAll(pub.getFollowerList(false)); // contentfollowers
    // This runs after followers are added, so the comment's author is dropped even when following
    // the content.
    res.remove(comment.getAuthor());

    return res;
  }

  /**
   * Toggle visibility status of commenting interface for current content
   * @param pubId current publication id
   * @param wad current member
   */
  public void toggleCommentable(String pubId, Member wad) {
    if(Util.isEmpty(pubId)) {
      return;
    }

    if(!isEditCommentableEnabled()) {
      return;
    }
    
    Publication pub = channel.getPublication(pubId);
    if(pub == null) {
      return;
    }
    
    if(!this.isCommentable(pub.getClass())) {
      return;
    }
    
    
    // Only members allowed to work on the publication may toggle its commenting.
    if(Util.isEmpty(wad) || !wad.canWorkOn(pub)) {
      return;
    }
    
    if(isCommentDisabled(pub)) {
      // This flips the stored flag. Both branches re-check data-write and edit-commentable before
      // writing.
      this.enableComment(pub, wad);
    } else {
      this.disableComment(pub, wad);
    }

  }
  
  /*
   * Check if a Publication has its comments disabled 
   */
  public boolean isCommentDisabled(Publication pub) {
    if(pub == null || !isEditCommentableEnabled()) {
      return false;
    }

    // This starts as disabled, so a publication that is neither in the database nor stored reports
    // comments disabled. That applies only when edit-commentable is on.
    boolean isCommentDisabled = true;
    if(pub.isInDatabase()) {
      // DBData or Blob Content
      isCommentDisabled = !Util.toBoolean(pub.getExtraDBData(EXTRA_DB_DATA_IS_COMMENTABLE), getCommentableDefaultValue());
    } else if(pub.isStored()) {
      // User Content/ Workspace
      isCommentDisabled = !Util.toBoolean(pub.getExtraData(EXTRA_DATA_IS_COMMENTABLE), getCommentableDefaultValue());
    }

    return isCommentDisabled;
  }
  
  /*
   * Enable contenact's comments 
   */  
  public void enableComment(Publication pub, Member user) {
    if(user == null || !channel.isDataWriteEnabled()) {
      return;
    }
    
    if(this.isCommentDisabled(pub) && isEditCommentableEnabled()) {
      // The writer chooses by isStored, while isCommentDisabled checks isInDatabase first. The two
      // must keep selecting the same key for the toggle to read back its own write.
      if(pub.isStored()) {
        // User content
        Publication editable_pub =  (Publication) pub.clone();
        editable_pub.setExtraData(EXTRA_DATA_IS_COMMENTABLE, "true");
        editable_pub.performUpdate(user);
      } else {
        pub.setExtraDBData(EXTRA_DB_DATA_IS_COMMENTABLE, "true");
        pub.performUpdate(user);
      }
    }
  }
  
  /*
   * Disable contenact's comments 
   */
  public void disableComment(Publication pub, Member user) {
    if(user == null || !channel.isDataWriteEnabled()) {
      return;
    }
    
    if(!isEditCommentableEnabled()) {
      return;
    }
    
    if(this.isCommentDisabled(pub)) {
      return;
    }
    
    // Same key choice as enableComment, so that isCommentDisabled reads back the value written
    // here.
    if(pub.isStored()) {
      // User content
      Publication editable_pub =  (Publication) pub.clone();
      editable_pub.setExtraData(EXTRA_DATA_IS_COMMENTABLE, "false");
      editable_pub.performUpdate(user);    
    } else {
      pub.setExtraDBData(EXTRA_DB_DATA_IS_COMMENTABLE, "false");
      pub.performUpdate(user);
    }    
  }

  /**
   * Check if the smart comment display should be used. check
   * the plugin config, the current member and whether a tracked
   * publication has been read by the member
   *
   * @param pub
   * @param user
   * @return true if the smart comment display should be used
   */
  public boolean useSmartCommentDisplay(Publication pub, Member user) {

    if (!isSmartCommentDisplayEnabled()) {
      // The smart comment display is not active => Return false
      return false;
    }

    if (user == null) {
      // The smart comment display is on.
      // The user is anonymous
      // => we cannot detect if he has already seen the content => We display all comments
      return false;
    }
    
    // SCD is smart...
    // But in some context, user can't read whole pub, so pub data.
    // If he can't see whole content, so he can't see all comments (in pub context).
    if(pub.isTracked() && !pub.hasBeenReadBy(user)) {
      return false;
    }

    return true;

  }

  /**
   * Notify users about new comment and mentions.
   *
   * @param comment db comment just persisted
   */
  public void notify(AbstractDBComment comment) {
    notify(comment, null);
  }

  public void notify(AbstractDBComment comment, Set<Member> mentionedUsers) {

    if (comment == null) {
      return;
    }

    if (!comment.isInVisibleState()) {
      // User invisible comments are not to be notified.
      return;
    }

    Publication targetContent = comment.getTargetContent();
    Member emitter = comment.getAuthor();

    // build recipient set.
    Set<Member> recipientSet = getRecipientSet(targetContent, comment);

    if(Util.notEmpty(mentionedUsers)) {
      // The mention alert is sent before the new-comment alert.
      AlertBuilder ab = new DBCommentAlertBuilder(targetContent, comment, emitter, NEW_MENTION_ALERT_NAME, false);
      ab.sendAlert(mentionedUsers);
      
      // Mentioned users already got the mention alert. Removing them keeps anyone from receiving
      // both alerts.
      recipientSet.removeAll(mentionedUsers);
    }

    if(Util.notEmpty(recipientSet)) {
      AlertBuilder ab = new DBCommentAlertBuilder(targetContent, comment, emitter, NEW_COMMENT_ALERT_NAME, false);
      ab.sendAlert(recipientSet);
    }
  }

  /**
   * Alert builder in the aim to notify target content followers of new events (new comment, mentions)
   * within comment on the content.
   */
  private static class DBCommentAlertBuilder extends AlertBuilder {

    private Publication pub;
    private AbstractDBComment comment;
    private boolean isMention;

    public DBCommentAlertBuilder(Publication pub, AbstractDBComment comment, Member user, String alertName, boolean isMention) {
      // The comment is the alert's data and the given member its author, which isRecipient uses to
      // exclude them.
      super(Alert.Level.INFO, ALERT_DOMAIN, alertName, comment, user);
      this.pub = pub;
      this.comment = comment;
      this.isMention = isMention;
    }

    protected void addParams(Member user, Map<String, String> params, String msg) {
      Channel channel = Channel.getChannel();
      // parent.link and parent use the current request's locale and language, while parent.data
      // below uses the recipient's locale.
      params.put("parent.link", channel.getUrl() + pub.getDisplayUrl(channel.getCurrentUserLocale()));
      params.put("parent", pub.getDataName(channel.getCurrentUserLang()));
      params.put("parent.data", getParentDataLink(pub, comment, user));
    }

    @Override
    protected String getTitlePropName() {
      return isMention ? ALERT_NEW_COMMENT_MENTION_TITLE_PROP
                       : super.getTitlePropName();
    }

    @Override
    protected String getDescriptionPropName() {
      return isMention ? ALERT_NEW_COMMENT_MENTION_DESCRIPTION_PROP
                       : super.getDescriptionPropName();
    }

    @Override
    protected String getShortDescriptionPropName() {
      return isMention ? ALERT_NEW_COMMENT_MENTION_SHORT_DESCRIPTION_PROP
                       : super.getShortDescriptionPropName();
    }

    public boolean isRecipient(Member user) {
      // Each recipient, including transient anonymous ones, still has to be able to read the
      // comment. The comment's author is never alerted.
      if (!comment.canBeReadBy(user)) {
        return false;
      }

      if (JcmsUtil.isSameId(user, this.author)) {
        return false;
      }

      return true;
    }

    public String getMessage(Member recipient) {
      return comment.getAbstract();
    }

    public String getMessageMarkup() {
      return "wiki";
    }

    private String getParentDataLink(Publication pub, AbstractDBComment c, Member user) {
      StringBuilder sb = new StringBuilder();
      // This builds link markup around the publication name, pointing to the comment with an
      // absolute channel URL.
      c.printDisplayLinkStart(sb, user.getLocale(), Channel.getChannel().getUrl(), null, null, null, null, null, null, null, false,  null, null, null);
      pub.printDataName(sb, user.getLocale(), null);
      c.printDisplayLinkEnd(sb);
      return sb.toString();
    }

  }

  /**
   * Test if the user can see the private content.
   * 
   * Note: the current version does not check if the unique group is available.
   * Users belonging to it or to a subgroup can read the comment.
   * Admins belonging to it or not can also read the comment.
   * 
   * @param user current user
   * @return if the user can see a private content
   */
  public boolean canReadPrivateComment(Member user) {
    if(user == null) {
      return false;
    }

    // Admins read private comments whether or not they belong to the group.
    if(user.isAdmin()) {
      return true;
    }

    return user.belongsToGroup(getPrivateCommentGroup());
  }

  /**
   * Test if the group can see the private content.
   * 
   * Note: the current version does not check if the unique group is available.
   * Only the defined group (or a subgroup) can read it.
   * 
   * @param usr_grp current group
   * @return if the group can see a private content
   */
  public boolean canReadPrivateComment(Group usr_grp) {
    if(usr_grp == null) {
      return false;
    }

    // If no private group is configured, no group can read private comments.
    if(Util.isEmpty(getPrivateCommentGroup())) {
      return false;
    }

    if(JcmsUtil.isSameId(usr_grp, getPrivateCommentGroup())) {
      return true;
    }

    // The private group's descendants also qualify, not only the group itself.
    return getPrivateCommentGroup().isDescendant(usr_grp);
  }

  /**
   * Return if the user can publish a private comment.
   * 
   * Note: it check the plugin activation.
   * 
   * @param usr
   * @return
   */
  public boolean canPublishPrivateComment(Member usr) {
    if(usr == null) {
      return false;
    }

    // Publishing private comments needs the feature enabled. Reading, in canReadPrivateComment,
    // does not check it.
    if(!isPrivateCommentEnabled()) {
      return false;
    }

    return usr.belongsToGroup(getPrivateCommentGroup());
  }

  // Singleton instance
  private final static DBCommentManager SINGLETON = new DBCommentManager();

  /**
   * This static cache is separate from the instance field dbcommentClass set in init().
   * isCommentable(Class) reads this one, while isCommentable(Publication) and canComment read the
   * instance field.
   */
  private static Class<Publication> dbCommentClass = null;

  public static Class getDBCommentClass() {
    // A failed lookup leaves null, so the class lookup and the warning are repeated on every call
    // until the class resolves.
    if (dbCommentClass == null) {
      try {
        dbCommentClass = Channel.getChannel().getClass(DBCOMMENT_CLASSNAME);
      } catch (ClassNotFoundException e) {
        PluginManager.getPluginManager().getPlugin(PLUGIN_NAME).getLogger().warn(DBCOMMENT_CLASSNAME + " not found: " + e.getMessage());
      }
    }
    return dbCommentClass;
  }

}
