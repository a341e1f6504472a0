package com.daldator.jcmsplugin.esn.activity;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.calendar.CalendarEventInterface;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.dbcomment.AbstractDBComment;
import com.daldator.jcmsplugin.esn.ESNManager;
import com.daldator.jcmsplugin.esn.MemberActivity;
import com.daldator.jcmsplugin.esn.MemberActivityManager;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import generated.PortletMemberActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Builds and runs a Hibernate query over MemberActivity rows for one timeline mode, then filters
 * the rows in memory by read rights and merges them into display entries. Configure it through the
 * fluent setters before calling result().
 */
@SuppressWarnings({"deprecation", "CnpjDeprecationRule"})
public class MemberActivityQueryBuilder {

  // These values are compared with the portlet's activity mode. Any other value, including null,
  // falls through to MEMBER_WORKSPACE_ACTIVITIES.
  private static final String PORTLET_MEMBER_ACTIVITY_CURRENT_WS = "currentWS";
  private static final String PORTLET_MEMBER_ACTIVITY_FOLLOWED_MEMBERS = "members";
  private static final String PORTLET_MEMBER_ACTIVITY_FOLLOWED_MEMBERS_WS = "membersWS";

  private static final int TRASHED_PSTATUS = 1884;

  private MemberActivityMode mode;
  private Member member;
  private Workspace activityWorkspace;
  private Member activityMember;
  private Date startActivityDate;
  private boolean displayAllEvent;
  // Used as the page size when pageSize() is never called.
  private int pageSize = 10;
  private Collection<String> displayedDataIdCollection;
  private MemberActivityFilterConfig filterConfig;

  private Channel channel = Channel.getChannel();
  private MemberActivityManager memberActivityManager = MemberActivityManager.getInstance();
  private ESNManager esnMgr = ESNManager.getInstance();

  private static final Logger logger = Logger.getLogger(MemberActivityManager.class);

  public MemberActivityQueryBuilder(MemberActivityMode mode) {
    this.mode = mode;
  }

  public MemberActivityQueryBuilder(PortletMemberActivity portletActivity) {
    // dans mode de display
    String mode = portletActivity.getActivityMode();
    if (PORTLET_MEMBER_ACTIVITY_CURRENT_WS.equals(mode)) {
      this.mode = MemberActivityMode.WORKSPACE_ACTIVITIES;
    } else if (PORTLET_MEMBER_ACTIVITY_FOLLOWED_MEMBERS.equals(mode)) {
      this.mode = MemberActivityMode.FOLLOWED_MEMBERS;
    } else if (PORTLET_MEMBER_ACTIVITY_FOLLOWED_MEMBERS_WS.equals(mode)) {
      this.mode = MemberActivityMode.FOLLOWED_MEMBERS_WS;
    } else { // member ( associated workspace )
      this.mode = MemberActivityMode.MEMBER_WORKSPACE_ACTIVITIES;
    }

    displayAllEvent = portletActivity.getDisplayAllEvent();

  }

  /**
   * Build recent activity resolution based upon member/mode/workspace/filters
   *
   * @return recent activity matching the current member/mode/workspace/filters
   */
  public ActivityEntryPageResult result() {
    // An invalid configuration returns an empty page without running a query.
    if (!isValid()) {
      return new ActivityEntryPageResult(new ArrayList<>(), false, null, null);
    }

    int pageSize = getPageSize();
    ScrollableResults result = getQueryScrollableResult();
    Map<String, ActivityEntry> activityEntryMap = new LinkedHashMap<>();

    // Ids of the data already displayed in the timeline
    Set<String> displayedDataIdSet = new HashSet<>();
    if (Util.notEmpty(getDisplayedDataIdCollection())) {
      displayedDataIdSet.addAll(getDisplayedDataIdCollection());
    }
    // Use a set to not to have to display several couple
    // "activity"/"publication unviewable" for a same publication
    Set<String> notViewableActivityDataIdSet = new HashSet<>();
    String lastId = "";
    // Every scanned row increments this counter exactly once, whether it is skipped or kept. It
    // therefore acts as the row position and makes the "id - index" keys unique. Example: the
    // fifth scanned row gets index 4, so its key is "id - 4".
    int nbIgnored = 0;

    // Add all the result in a map
    try {
    while (result.next() && Util.getSize(activityEntryMap.values()) < pageSize + 1) {
      // The row value is null when the activity was deleted.
      MemberActivity activity = (MemberActivity) result.get(0);

      // MemberActivity deleted
      if (activity == null) {
        continue;
      }

      Data data = activity.getData();

      // Ignore create / update activities whose data is null
      if (Util.notEmpty(activity.getProperty())) {
        // startsWith also covers type-specific suffixes such as
        // "jcmsplugin.esn.activity.create.DBComment".
        if ((activity.getProperty().startsWith("jcmsplugin.esn.activity.create")
            || activity.getProperty().startsWith("jcmsplugin.esn.activity.update"))
            && data == null) {
          nbIgnored++;
          continue;
        }
      }

      // Must ignore member activity
      // if data is a publication that cannot be read / or no Permission of access...
      if ((data != null) && (data instanceof Publication)
          && notViewableActivityDataIdSet.contains(data.getId())) {
        // This set is filled when canReadMemberActivity refuses a data. Later activities on the
        // same publication are then skipped without checking read rights again.
        nbIgnored++;
        continue;
      }

      // Ignore calendar events the member neither attends nor can sign up to
      if (!displayCalendarEvent(data, member)) {
        nbIgnored++;
        continue;
      }

      // Don't display in timeline an entry for data if
      // comment on this data is already displayed in timeline
      if ((Util.notEmpty(getDisplayedDataIdCollection())) && (data instanceof AbstractDBComment)
          && getDisplayedDataIdCollection().contains(((AbstractDBComment) data).getTargetContentId())) {
        // Both the comment and its target are recorded so that the returned set marks them as
        // displayed.
        displayedDataIdSet.add(data.getId());
        displayedDataIdSet.add(((AbstractDBComment) data).getTargetContentId());

        // If we can still read the entry (data not null and not a member profile not
        // readable)
        // we create an entry
      } else if (data == null) {
        lastId = addToActivityEntryList(activityEntryMap, activity, nbIgnored);
      } else if (!canReadMemberActivity(displayedDataIdSet, data, activity)) { // If we can't read
                                                                               // it we don't
                                                                               // create the entry
        notViewableActivityDataIdSet.add(activity.getDataId());
      } else {
        lastId = addToActivityEntryList(activityEntryMap, activity, nbIgnored);
      }

      // Count every processed activity ( for last id )
      nbIgnored++;
    }
    } finally {
      result.close();
    }

    if (Util.isEmpty(activityEntryMap.values())) {
      return new ActivityEntryPageResult(new ArrayList<>(), false, null, null);
    }
    List<ActivityEntry> activityEntryList = new ArrayList<>(activityEntryMap.values());
    // Only the extra pageSize + 1th entry can make this true.
    boolean hasNextPage = activityEntryList.size() > pageSize;
    // If there is a next page, remove the extra entry (the last index before insertion was equal to
    // page size)
    if (hasNextPage) {
      activityEntryList.remove(activityEntryList.get(pageSize));
      // lastId is the key of the last entry added or updated. It is removed from the map so that,
      // at line 186, its key is not reported as displayed.
      activityEntryMap.remove(lastId);
    }

    // returned the cdate of the last activity displayed
    Date lastActivityMdate = Util.notEmpty(activityEntryList)
        ? activityEntryList.get(activityEntryList.size() - 1).getLastActivityCdate()
        : null;
    // The map keys are plain data ids, "id - index" keys, concatenated member ids, or time-based
    // keys.
    displayedDataIdSet.addAll(activityEntryMap.keySet());
    return new ActivityEntryPageResult(activityEntryList, hasNextPage, lastActivityMdate,
        displayedDataIdSet);
  }

  private boolean displayCalendarEvent(Data data, Member member) {

    // No need to compute anything : we display all event
    if (isDisplayAllEvent()) {
      return true;
    }

    // Case the data is a calendar event ( must display it if user attend it or if is free signUp )
    if ((data != null) && (data instanceof CalendarEventInterface)) {
      CalendarEventInterface calData = (CalendarEventInterface) data;
      // The event is hidden unless the builder's member attends it or sign-up is free. A null
      // member or a null attendee set counts as not attending.
      if ((!((this.member != null) && (calData.getAttendingMemberSet() != null)
          && calData.getAttendingMemberSet().contains(this.member)))
          && (!calData.getFreeSignUp())) {
        return false;
      }
    }
    return true;

  }

  private ScrollableResults getQueryScrollableResult() {
    Criteria criteria = HibernateUtil.getSession().createCriteria(MemberActivity.class);
    // This set is shared by the three steps below, and their order matters. The first step fills
    // it from the mode. The second removes the excluded workspaces from it or replaces it with the
    // chosen ones. The third turns what is left into a workspaceId IN clause.
    Set<Workspace> filterWSSet = new HashSet<>();
    // Add worspace criterion to filter list of workspace of MemberActivity
    addActivityListCriterion(criteria, filterWSSet);
    // Add criterion filter by mode filter & filter config
    addActivityFilterCriterion(criteria, filterWSSet);
    // Add criterion to filter based on workspace attribute
    addActivityWorkspaceCriterion(criteria, filterWSSet);

    // Newest first. Together with the strict cdate < startActivityDate bound, this lets each page
    // continue from an older date.
    criteria.addOrder(Order.desc("cdate"));

    criteria.setFetchSize(memberActivityManager.getScrollFetchSize());
    // The forward-only scroll with a fetch size streams rows, so the loop can stop once the page
    // is full without loading every match.
    return criteria.scroll(ScrollMode.FORWARD_ONLY);
  }

  private boolean isValid() {
    // Follow : necessite un membre
    // workspace : necessite un workspace
    // member : un membre

    MemberActivityMode mode = getMode();
    Member member = getMember();

    // The follow modes and MEMBER_WORKSPACE_ACTIVITIES need a member. MEMBER_WORKSPACE_ACTIVITIES
    // also needs at least one workspace for that member.
    if (MemberActivityMode.FOLLOWED_MEMBERS_WS.equals(mode)
        || MemberActivityMode.FOLLOWED_MEMBERS.equals(mode)
        || MemberActivityMode.MEMBER_WORKSPACE_ACTIVITIES.equals(mode)) {
      if (member == null) {
        return false;
      }
      Set<Workspace> wss = member.getWorkspaceSet();

      if (MemberActivityMode.MEMBER_WORKSPACE_ACTIVITIES.equals(mode) && Util.isEmpty(wss)) {
        if (logger.isDebugEnabled()) {
          logger.debug("MemberActivityQueryBuilder is invalid for mode \"" + mode
              + "\" the workspace set is needed");
        }

        return false;
      }
    } else if (MemberActivityMode.WORKSPACE_ACTIVITIES.equals(mode)
        && (getActivityWorkspace() == null)) {

      if (logger.isDebugEnabled()) {
        logger.debug("MemberActivityQueryBuilder is invalid for mode \"" + mode
            + "\" the activity workspace is needed");
      }

      return false;
    } else if (MemberActivityMode.MEMBER_ACTIVITIES.equals(mode)
        && (getActivityMember() == null)) {
      if (logger.isDebugEnabled()) {
        logger.debug("MemberActivityQueryBuilder is invalid for mode \"" + mode
            + "\" the activity member is needed");
      }

      return false;
    }

    return true;
  }

  private String addToActivityEntryList(Map<String, ActivityEntry> result,
      MemberActivity activity, int index) {
    if (activity == null) {
      return null;
    }

    String dataToActivityId = activity.getDataId();
    if (dataToActivityId == null) {
      // Activities with no data id are keyed by the current time, the author and the row index, so
      // they are never merged with other entries.
      String key = new Date().getTime() + " " + activity.getAuthorId() + " - " + index;
      ActivityEntry ae = new ActivityEntry();
      ae.setLastActivity(activity);
      result.put(key, ae);
      return key;
    }

    // To display connection events (all by one )
    String lastKeyEntry = null;
    if (activity.getProperty().equals("jcmsplugin.esn.activity.connect-account")
        || activity.getProperty().equals("jcmsplugin.esn.activity.connect")) {
      // A connection between the same two members is merged into one entry in either direction.
      // Example: with data id "a" and author "b", the lookup tries "ab", then "ba".
      lastKeyEntry = addConnectionToActivityEntryList(dataToActivityId, result, activity, index);
    } else if (activity.getData() instanceof Member) {
      lastKeyEntry = addMemberActivityToActivityEntryList(dataToActivityId, result, activity, index);
    } else if (activity.getData() instanceof Publication) {
      lastKeyEntry = addPublicationActivityToActivityEntryList(dataToActivityId, result, activity,
          index);
    } else {
      lastKeyEntry = addDataActivityToActivityEntryList(dataToActivityId, result, activity, index);
    }

    return lastKeyEntry;
  }

  private String addMemberActivityToActivityEntryList(String dataActivityId,
      Map<String, ActivityEntry> result, MemberActivity activity, int index) {
    String lastKeyEntry = "";
    // Profile activities of a member already in the map share its entry
    if ((result.containsKey(dataActivityId))
        && (activity.getProperty().endsWith("profile"))) {
      // A profile activity on a member who already has an entry only moves lastId there and adds
      // no new entry.
      lastKeyEntry = dataActivityId;

    } else {
      ActivityEntry ae = new ActivityEntry();
      ae.setActivityData(channel.getData(dataActivityId));
      ae.setLastActivity(activity);

      String dataIdIndexKey = "";
      if (activity.getProperty().equals("jcmsplugin.esn.activity.profile")
          || activity.getProperty().equals("jcmsplugin.esn.activity.contact.profile")) {
        // Profile activities are keyed by the bare member id so that later profile activities on
        // that member find and reuse this entry.
        dataIdIndexKey = dataActivityId;
      } else {
        // All other member activities get their own entry, made unique by the row index.
        dataIdIndexKey = dataActivityId + " - " + index;
      }
      result.put(dataIdIndexKey, ae);
      lastKeyEntry = dataIdIndexKey;
    }
    return lastKeyEntry;
  }

  private String addDataActivityToActivityEntryList(String dataActivityId,
      Map<String, ActivityEntry> result, MemberActivity activity, int index) {
    String lastKeyEntry;
    ActivityEntry ae = new ActivityEntry();
    ae.setActivityData(channel.getData(dataActivityId));
    ae.setLastActivity(activity);
    String dataIndexKey = dataActivityId + " - " + index;
    result.put(dataIndexKey, ae);
    lastKeyEntry = dataIndexKey;
    return lastKeyEntry;
  }

  @SuppressWarnings("deprecation")
  private String addPublicationActivityToActivityEntryList(String dataToAcivityId,
      Map<String, ActivityEntry> result, MemberActivity activity, int index) {
    String lastKeyEntry;
    String dataActivityId = dataToAcivityId;
    boolean todayComments = false;
    if (activity.isDBCommentActivity()) {
      // Comment activities are grouped under the commented publication's id, so one entry shows
      // the publication and its comments.
      dataActivityId =
          JcmsUtil.getId(memberActivityManager.getDBCommentMemberActivityData(activity));
      // The flag is set only when the comment itself was created today.
      todayComments = DateUtil.isToday(activity.getData().getCdate());
    }

    // No entry yet for this publication
    if (Util.isEmpty(result.get(dataActivityId))) {
      Data data = channel.getData(dataActivityId);
      if (data != null && data.isPersisted()) {
        ActivityEntry ae = new ActivityEntry();
        ae.setActivityData(data);
        ae.setLastActivity(activity);
        if (todayComments) {
          ae.setTodayComments(true);
        }
        result.put(dataActivityId, ae);
        lastKeyEntry = dataActivityId;
      } else {
        // Data that is gone or not persisted gets no entry, and the method returns a null key.
        lastKeyEntry = null;
      }
      // if this is a publication comments just update the comment flag
    } else {
      ActivityEntry ae = result.get(dataActivityId);
      if (todayComments && !(ae.hasTodayComments())) {
        ae.setTodayComments(todayComments);
      }
      result.put(dataActivityId, ae);
      lastKeyEntry = dataActivityId;
    }
    return lastKeyEntry;
  }

  private String addConnectionToActivityEntryList(String dataActivityId,
      Map<String, ActivityEntry> result, MemberActivity activity, int index) {
    String lastActivityId = "";
    String contactActivityId = dataActivityId + activity.getAuthorId();
    String contactActivityInvertId = activity.getAuthorId() + dataActivityId;
    boolean containsActivityId = Util.notEmpty(result.get(contactActivityId));
    boolean containsInverseActivityId = Util.notEmpty(result.get(contactActivityInvertId));

    // Check if activity already exists in result
    // if exists, update the entry with the activity & put it in map
    ActivityEntry ae = null;
    String keyMap = "";
    if (containsActivityId || containsInverseActivityId) {

      // Get entry in the list of activity entries
      ae = containsActivityId ? result.get(contactActivityId)
          : result.get(contactActivityInvertId);
      ae.setActivityData(channel.getData(dataActivityId));
      ae.setLastActivity(activity);
      keyMap = containsActivityId ? contactActivityId : contactActivityInvertId;
      lastActivityId = keyMap;

    }

    // Case don't contain, create ActivityEntry & put it into the map
    else {

      ae = new ActivityEntry();
      ae.setActivityData(channel.getData(dataActivityId));
      ae.setLastActivity(activity);
      keyMap = contactActivityId;
      lastActivityId = contactActivityId;
    }
    result.put(keyMap, ae);

    return lastActivityId;
  }

  private void addActivityListCriterion(Criteria criteria, Set<Workspace> filterWSSet) {
    Criterion memberActivity = null;

    switch (getMode()) {
      case FOLLOWED_MEMBERS:
      case FOLLOWED_MEMBERS_WS:
        // L'activite de l'auteur obligatoirement, car activite qui
        // n'est pas affecte a un espace de travail

        // dans le cas ou l'on affiche les membres d'un espace de travail,
        // ajouter l'id du membre dans la liste d'id
        memberActivity = getGuestCriterion(memberActivity);
        addGuestWorkspaceInSet(filterWSSet);

        // On rajoute la limite des contacts suivis
        Set extendedSet = esnMgr.getFollowingSet(getMember());
        // The member's own activities are always part of the author list.
        extendedSet.add(getMember());
        memberActivity = HibernateUtil.buildAndCriterion(memberActivity,
            HibernateUtil.buildInCriterion("authorId", JcmsUtil.dataCollectionToIdList(extendedSet)));

        if (MemberActivityMode.FOLLOWED_MEMBERS_WS.equals(getMode())) {
          // FOLLOWED_MEMBERS_WS limits rows to the member's workspaces. Activities with no
          // workspace are added back at line 563.
          filterWSSet.addAll(getMember().getWorkspaceSet());
        }
        break;
      case WORKSPACE_ACTIVITIES:
        // L'activite d'un espace de travail
        memberActivity = HibernateUtil.buildAndCriterion(
            Restrictions.eq("workspaceId", getActivityWorkspace().getId()), memberActivity);
        break;
      case MEMBER_WORKSPACE_ACTIVITIES:
        // Add workspaces of the member
        filterWSSet.addAll(getMember().getWorkspaceSet());
        break;
      case MEMBER_ACTIVITIES:
        // Le membre peut avoir des activites sur un espace de travail
        // obligatoirement ou sur la timeline
        // mais ce n'est plus le cas des invites qui ne peuvent avoir
        // d'activite que sur une timeline

        memberActivity = getGuestCriterion(memberActivity);
        addGuestWorkspaceInSet(filterWSSet);
        memberActivity = HibernateUtil.buildAndCriterion(memberActivity,
            Restrictions.eq("authorId", this.activityMember.getId()));

        break;

      default:
        logger.warn("activity mode value not handled : " + getMode());
    }

    if (getStartActivityDate() != null) {
      // The bound is strict, so an activity whose cdate equals the start date is excluded.
      memberActivity =
          HibernateUtil.buildAndCriterion(memberActivity, Restrictions.lt("cdate", getStartActivityDate()));
    }

    // Criterion pour ne pas afficher les activites sur des data deja affichees.
    if (Util.notEmpty(getDisplayedDataIdCollection())) {
      // Rows whose dataId was already shown are excluded in the query itself.
      memberActivity = HibernateUtil.buildAndCriterion(memberActivity,
          Restrictions.not(HibernateUtil.buildInCriterion("dataId", getDisplayedDataIdCollection())));
    }
    if (memberActivity != null) {
      criteria.add(memberActivity);
    }
  }

  private void addGuestWorkspaceInSet(Set<Workspace> filterWSSet) {
    // Guest accounts are limited to activities in their own workspaces.
    if (ESNManager.getInstance().isGuestAccount(getMember())) {
      filterWSSet.addAll(getMember().getWorkspaceSet());
    }
  }

  private Criterion getGuestCriterion(Criterion criterion) {
    Criterion memberActivity = criterion;

    if (ESNManager.getInstance().isGuestAccount(getMember())) {
      // Guests never see activities whose property belongs to the CONTACT filter.
      Criterion guestCriterion = Restrictions.not(Restrictions.in("property", MemberActivityFilter.CONTACT.getProps()));
      memberActivity = HibernateUtil.buildAndCriterion(memberActivity, guestCriterion);
    }
    return memberActivity;

  }

  private void addActivityFilterCriterion(Criteria criteria, Set<Workspace> filterWSSet) {
    Criterion memberActivity = null;

    MemberActivityFilterConfig filterConfig = getFilterConfig();

    // Filter on activities
    if (filterConfig != null) {
      for (MemberActivityFilter filter : filterConfig.getFilterActivitySet()) {
        // Each filter in the config hides its properties. The filters are combined with AND, so a
        // row must match none of them.
        Criterion crit = Restrictions.not(Restrictions.in("property", filter.getProps()));
        if (memberActivity != null) {
          memberActivity = HibernateUtil.buildAndCriterion(memberActivity, crit);
        } else {
          memberActivity = crit;
        }
      }
    }

    // Si il y a des Espace de travail
    boolean hasFilterWS =
        (filterConfig != null) && Util.notEmpty(filterConfig.getFilterWSSet())
        && (!getMode().equals(MemberActivityMode.WORKSPACE_ACTIVITIES));

    if (hasFilterWS && (filterConfig != null) && filterConfig.isExcludeWS()) {
      if (Util.notEmpty(filterWSSet)) {
        // Exclusion with candidate workspaces: the excluded ones are subtracted from the set used
        // at line 554.
        filterWSSet.removeAll(filterConfig.getFilterWSSet());
      } else {
        Criterion crit = Restrictions.not(Restrictions.in("workspaceId",
            JcmsUtil.dataCollectionToIdList(filterConfig.getFilterWSSet())));
        if (getMode().equals(MemberActivityMode.MEMBER_ACTIVITIES)) {
          // In SQL, workspaceId NOT IN (...) is not true for a null workspaceId. MEMBER_ACTIVITIES
          // therefore adds IS NULL back so timeline activities stay visible.
          crit = HibernateUtil.buildOrCriterion(crit, Restrictions.isNull("workspaceId"));
        }
        if (memberActivity != null) {
          memberActivity = HibernateUtil.buildAndCriterion(memberActivity, crit);
        } else {
          memberActivity = crit;
        }
      }
    } else if (!getMode().equals(MemberActivityMode.WORKSPACE_ACTIVITIES) && (filterConfig != null)
        && Util.notEmpty(filterConfig.getFilterWSSet())) {
      // Inclusion mode: the mode's workspaces are replaced by the configured ones.
      filterWSSet.removeAll(filterWSSet);
      filterWSSet.addAll(filterConfig.getFilterWSSet());
    }

    if (memberActivity != null) {
      criteria.add(memberActivity);
    }
  }

  private void addActivityWorkspaceCriterion(Criteria criteria, Set<Workspace> filterWSSet) {
    Criterion workspaceActivity = null;
    // An empty set adds no workspace restriction at all, so every workspace matches.
    if (Util.notEmpty(filterWSSet)) {
      workspaceActivity =
          Restrictions.in("workspaceId", JcmsUtil.dataCollectionToIdList(filterWSSet));
    }
    boolean showDataNullWscpase = (getMode().equals(MemberActivityMode.FOLLOWED_MEMBERS_WS))
        || (getMode().equals(MemberActivityMode.FOLLOWED_MEMBERS))
        || (getMode().equals(MemberActivityMode.MEMBER_ACTIVITIES))
        || (getMode().equals(MemberActivityMode.MEMBER_WORKSPACE_ACTIVITIES));
    // In these modes, also keep the activities that are not attached to a workspace

    if (showDataNullWscpase && (workspaceActivity != null)) {
      // These modes also keep activities that have no workspace, such as timeline posts.
      workspaceActivity =
          HibernateUtil.buildOrCriterion(workspaceActivity, Restrictions.isNull("workspaceId"));
    }

    if (workspaceActivity != null) {
      criteria.add(workspaceActivity);
    }
  }

  private boolean canReadMemberActivity(Set<String> displayedDataSet, Data data,
      MemberActivity activity) {

    // Cas pour les collaborative spaces.
    // On supprime de la liste les collaborative spaces que le membre ne peut pas lire
    if ((data instanceof Workspace) && (((Workspace) data).isCollaborativeSpace())) {
      PortletCollection portletCollection = getCollaborativeSpace((Workspace) data);
      if ((portletCollection != null) && !portletCollection.canBeReadBy(getMember())) {
        return false;
      }
    }

    // To check if the publications can be read by current Member
    if (data instanceof Publication) {
      Publication publi = (Publication) data;
      if (!publi.canBeReadBy(getMember())) {
        return false;
      }
      if (!publi.isInVisibleState()) {
        return false;
      }

      // On supprime les publications (ou commentaires) trashed ou deleted
      Publication targetPublication;
      if (!publi.isPersisted()) {
        return false;
      } else if (publi.getPstatus() == TRASHED_PSTATUS) {
        return false;
      } else if (data instanceof AbstractDBComment) {
        AbstractDBComment comment = (AbstractDBComment) data;
        targetPublication = comment.getTargetContent();
        // On ne display pas l'activite dont l'objet du commentaire est detruit
        if (targetPublication != null && targetPublication.getPstatus() == TRASHED_PSTATUS) {
          return false;
        }

        // Recup id du target pour ne pas afficher deux fois le meme commentaire
        displayedDataSet.add(comment.getTargetContentId());
      }

      // For guest accounts, only show members sharing a workspace who are not contacts
    } else if ((data instanceof Member) && esnMgr.isGuestAccount(getMember())) {
      Member contact = (Member) data;
      if (contact.isContact()) {
        return false;
      }
      // A guest sees a non-contact member only when they share at least one workspace.
      int nbWorkspaces =
          Util.getSize(Util.interSet(contact.getWorkspaceSet(), getMember().getWorkspaceSet()));
      if (nbWorkspaces < 1) {
        return false;
      }

    } else if (data instanceof Category) {
      Category category = (Category) data;
      if (!category.canBeReadBy(getMember())) {
        return false;
      }
    } else if (!(data instanceof Publication)) {
      // On ne peut voir les informations des membres avec lesquels on n'a
      // aucun espace de travail en commun
      if (getMode().equals(MemberActivityMode.MEMBER_WORKSPACE_ACTIVITIES)
          || getMode().equals(MemberActivityMode.FOLLOWED_MEMBERS_WS)) {
        Member activityAuthor = activity.getAuthor();
        // The member's own activities are never hidden by the shared-workspace rule.
        if ((activityAuthor != null) && !JcmsUtil.isSameId(activityAuthor, getMember())) {
          int nbWorkspaces = Util.getSize(Util.interSet(activityAuthor.getWorkspaceSet(),
              getMember().getWorkspaceSet()));
          if (nbWorkspaces < 1) {
            return false;
          }
        }
      }
    }

    // Comment creation activities need an existing comment with a target content
    if (("jcmsplugin.esn.activity.create.DBComment".equals(activity.getProperty()))) {
      // A comment creation activity needs the comment and its target content to exist.
      if (data == null) {
        return false;
      } else if (data instanceof AbstractDBComment) {
        AbstractDBComment comment = (AbstractDBComment) data;
        if (comment.getTargetContent() == null) {
          return false;
        }
      }
    } else if ((data == null) && ("jcmsplugin.esn.activity.create.Review".equals((activity.getProperty())))) {
      // Display review create activity only if its data exists
      return false;
    }

    // We have to keep all the informations for activity timeline
    return true;
  }

  private PortletCollection getCollaborativeSpace(Workspace workspace) {

    PortletCollection portletCollaborativeSpace = null;

    Class klass = null;
    try {
      // The type is looked up by name. When it is not available, no portlet is returned.
      klass = Channel.getChannel().getClass("generated.CollaborativeSpace");
    } catch (ClassNotFoundException e) {
      logger.debug("The class generated.CollaborativeSpace is not available", e);
      return portletCollaborativeSpace;
    }

    Set<Publication> portlets = workspace.getPublicationSet(klass);
    if (Util.isEmpty(portlets)) {
      portletCollaborativeSpace = null;
    } else {
      // Only the first portlet of that type in the workspace is used.
      portletCollaborativeSpace = (PortletCollection) Util.getFirst(portlets);
    }

    return portletCollaborativeSpace;
  }

  protected MemberActivityMode getMode() {
    return mode;
  }

  protected Member getMember() {
    return member;
  }

  // The setters return this so that calls can be chained before result().
  public MemberActivityQueryBuilder member(Member m) {
    member = m;
    return this;
  }

  protected Workspace getActivityWorkspace() {
    return activityWorkspace;
  }

  public MemberActivityQueryBuilder activityWorkspace(Workspace ws) {
    activityWorkspace = ws;
    return this;
  }

  protected Date getStartActivityDate() {
    return startActivityDate;
  }

  public MemberActivityQueryBuilder startActivityDate(Date date) {
    startActivityDate = date;
    return this;
  }

  public boolean isDisplayAllEvent() {
    return displayAllEvent;
  }

  public MemberActivityQueryBuilder displayAllEvent(boolean displayAllEvent) {
    this.displayAllEvent = displayAllEvent;
    return this;
  }

  protected int getPageSize() {
    return pageSize;
  }

  public MemberActivityQueryBuilder pageSize(int pageSize) {
    this.pageSize = pageSize;
    return this;
  }

  protected Collection<String> getDisplayedDataIdCollection() {
    return displayedDataIdCollection;
  }

  public MemberActivityQueryBuilder displayedDataIdCollection(Collection<String> displayedDataIds) {
    this.displayedDataIdCollection = displayedDataIds;
    return this;
  }

  protected MemberActivityFilterConfig getFilterConfig() {
    return filterConfig;
  }

  public MemberActivityQueryBuilder filterConfig(MemberActivityFilterConfig filterConfig) {
    this.filterConfig = filterConfig;
    return this;
  }

  protected Member getActivityMember() {
    return activityMember;
  }

  public MemberActivityQueryBuilder activityMember(Member member) {
    this.activityMember = member;
    return this;
  }

}
