/*
 * Serves two request paths of the activity feed. processAction runs at most one deletion: it tries
 * the activity delete first, and only if those checks fail does it try the microblogging delete.
 * Each successful delete commits and then reopens the Hibernate transaction.
 * getActivityEntryPageResult passes the request-bound fields (portlet or mode, filters, start
 * date, page size and already displayed ids) to a MemberActivityQueryBuilder, whose result is the
 * page. The id setters resolve their data through the channel as soon as they are called, and
 * processAction reads the objects they stored.
 */
package com.daldator.jcmsplugin.esn.activity;

import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.esn.MemberActivity;
import com.daldator.jcmsplugin.esn.MemberActivityManager;
import com.daldator.util.Util;

import generated.MicroBlogging;
import generated.PortletMemberActivity;

import java.util.ArrayList;
import java.util.Date;

/**
 * Form handler which loads member activity pages and deletes a {@link MemberActivity}
 * or a {@link MicroBlogging}.
 */
public class MemberActivityHandler extends JcmsFormHandler{

  private MemberActivityMode activityMode;
  /**
   * Number of entries per page when the request does not set one.
   */
  private int pageSize = 10;
  private Date startActivityDate;

  private Workspace activityWorkspace;
  private Member activityMember;

  /**
   * Comma-separated ids of the entries already shown; getActivityEntryPageResult splits it and
   * passes the list to the builder.
   */
  private String displayedActivityListContent;

  private String filters;

  private PortletMemberActivity portletMemberActivity;

  private boolean opDeleteActivity;
  private boolean opDeleteMicroBlogging;

  private MicroBlogging microBlogging;
  private MemberActivity activity;

  public boolean processAction() {

    // The activity delete takes precedence: when both op flags are set and the activity checks
    // pass, the microblogging is left untouched.
    if (validateDeleteActivity()) {
      return performDeleteActivity();
    }

    if (validateDeleteMicroBlogging()) {
      return performDeleteMicroBlogging();
    }

    // Reached when nothing was deleted.
    return false;

  }

  /**
   * True only when the delete-activity flag is set, the channel accepts writes and the manager
   * allows the logged member to delete the bound activity.
   */
  private boolean validateDeleteActivity() {
    if (!isOpDeleteActivity()) {
      return false;
    }
    if (!channel.isDataWriteEnabled()) {
      return false;
    }

    MemberActivityManager manager = MemberActivityManager.getInstance();
    if (!manager.canDeleteActivity(getLoggedMember(), getActivity())) {
      return false;
    }
    return true;
  }

  private boolean validateDeleteMicroBlogging() {
    // A missing microblogging, a read-only channel or no logged member each makes this return
    // false, so processAction ends up returning false.
    if (!isOpDeleteMicroBlogging() || getMicroBlogging() == null) {
      return false;
    }
    if (!channel.isDataWriteEnabled()) {
      return false;
    }
    if (getLoggedMember() == null) {
      return false;
    }
    if (this.microBlogging == null) {
      return false;
    }
    return true;
  }

  /**
   * Perform microblogging deletion
   */
  private boolean performDeleteMicroBlogging() {
    // The data's own delete check must report OK for this member; otherwise nothing is deleted and
    // false is returned.
    if (this.microBlogging.checkDelete(loggedMember).isOK()) {
      this.microBlogging.performDelete(loggedMember);

      // Commit the deletion and start a new transaction
      HibernateUtil.commitTransaction();
      // Reopening right after the commit leaves the rest of the request running inside an open
      // transaction.
      HibernateUtil.beginTransaction();
      return true;
    }
    return false;
  }

  /**
   * Perform the delete of the {@link MemberActivity} {@link #activity}
   */
  private boolean performDeleteActivity() {
    MemberActivityManager manager = MemberActivityManager.getInstance();

    // Permission was already checked in validateDeleteActivity, so this path always reports
    // success.
    manager.deleteActivity(this.activity, loggedMember);
    // Commit the deletion and start a new transaction
    HibernateUtil.commitTransaction();
    HibernateUtil.beginTransaction();
    return true;
  }

  /**
   * @return The activity entries page result.
   */
  public ActivityEntryPageResult getActivityEntryPageResult() {

    // The already displayed ids, split on commas, are passed to the builder in both branches.
    ArrayList<String> displayedDataIdCollection = Util.splitToList(getDisplayedActivityListContent(), ",");
    MemberActivityQueryBuilder queryBuilder = null;

    // With a portlet bound, the portlet supplies the mode; the activityMember and
    // activityWorkspace fields are not used on this branch.
    if (getPortletMemberActivity() != null) {
      queryBuilder = new MemberActivityQueryBuilder(getPortletMemberActivity())
          .member(getLoggedMember())
          .startActivityDate(getAvailableStartActivityDate())
          .filterConfig(MemberActivityManager.getInstance().parseActivityFilter(getFilters()))
          .pageSize(getPageSize())
          .displayedDataIdCollection(displayedDataIdCollection);

      // Workspace mode scopes the query to the handler's current workspace, not to
      // activityWorkspace.
      if (queryBuilder.getMode().equals(MemberActivityMode.WORKSPACE_ACTIVITIES)) {
        queryBuilder.activityWorkspace(workspace);
      }
    } else {
      // Without a portlet, the mode, workspace and member come only from the request-bound fields.
      queryBuilder = new MemberActivityQueryBuilder(getActivityMode())
          .member(getLoggedMember())
          .activityWorkspace(getActivityWorkspace())
          .activityMember(getActivityMember())
          .startActivityDate(getAvailableStartActivityDate())
          .pageSize(getPageSize())
          .filterConfig(MemberActivityManager.getInstance().parseActivityFilter(getFilters()))
          .displayedDataIdCollection(displayedDataIdCollection);
    }

    return queryBuilder.result();
  }

  /**
   * @return True if the given filters string contains the create, update and upload filters but not the micro blogging one
   */
  public static boolean isMicroBloggingOnly(String filters) {
    // Null or empty filters return false without parsing.
    if (Util.isEmpty(filters)) {
      return false;
    }
    MemberActivityManager manager = MemberActivityManager.getInstance();
    MemberActivityFilterConfig filterMap = manager.parseActivityFilter(filters);
    // getFromString(X.getName()) yields X itself, because each filter name is distinct even
    // ignoring case. The test therefore reads: CREATE, UPDATE and UPLOAD are all selected and
    // MICROBLOGGING is not.
    return filterMap.getFilterActivitySet().contains(MemberActivityFilter.getFromString(MemberActivityFilter.CREATE.getName()))
        && filterMap.getFilterActivitySet().contains(MemberActivityFilter.getFromString(MemberActivityFilter.UPDATE.getName()))
        && filterMap.getFilterActivitySet().contains(MemberActivityFilter.getFromString(MemberActivityFilter.UPLOAD.getName()))
        && !filterMap.getFilterActivitySet().contains(MemberActivityFilter.getFromString(MemberActivityFilter.MICROBLOGGING.getName()));
  }

  // Getter/Setter

  public int getPageSize() {
    return pageSize;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public Workspace getActivityWorkspace() {
    return activityWorkspace;
  }

  public void setActivityWorkspace(Workspace activityWorkspace) {
    this.activityWorkspace = activityWorkspace;
  }

  public String getDisplayedActivityListContent() {
    return displayedActivityListContent;
  }

  public void setDisplayedActivityListContent(String displayedActivityListContent) {
    this.displayedActivityListContent = displayedActivityListContent;
  }

  public String getFilters() {
    return filters;
  }

  public void setFilters(String filters) {
    this.filters = filters;
  }

  public Date getAvailableStartActivityDate() {
    return startActivityDate;
  }

  /**
   * The string is read as epoch milliseconds; null or non-numeric text makes Long.valueOf throw
   * NumberFormatException.
   */
  public void setStartActivityDate(String startActivityDateStr) {
    this.startActivityDate = new Date(Long.valueOf(startActivityDateStr));
  }

  public Member getActivityMember() {
    return activityMember;
  }

  public void setActivityMember(Member activityMember) {
    this.activityMember = activityMember;
  }

  public MemberActivityMode getActivityMode() {
    return activityMode;
  }

  public void setActivityMode(MemberActivityMode portletKind) {
    this.activityMode = portletKind;
  }

  public PortletMemberActivity getPortletMemberActivity() {
    return portletMemberActivity;
  }

  public void setPortletMemberActivityId(String portletMemberActivityId) {
    // Looked up in the channel by class and id; the handler keeps the resolved object, not the id.
    this.portletMemberActivity = (PortletMemberActivity) channel.getData(PortletMemberActivity.class, portletMemberActivityId);
  }

  public boolean isOpDeleteActivity() {
    return opDeleteActivity;
  }

  public void setOpDeleteActivity(boolean opDeleteActivity) {
    this.opDeleteActivity = opDeleteActivity;
  }

  public boolean isOpDeleteMicroBlogging() {
    return opDeleteMicroBlogging;
  }

  public void setOpDeleteMicroBlogging(boolean opDeleteMicroBlogging) {
    this.opDeleteMicroBlogging = opDeleteMicroBlogging;
  }

  public void setActivityId(String id) {
    // Resolved through the channel when bound; validateDeleteActivity then checks this object.
    this.activity = (MemberActivity) channel.getData(id);
  }

  public MemberActivity getActivity() {
    return activity;
  }

  public void setMicroBloggingId(String id) {
    this.microBlogging = (MicroBlogging) channel.getData(id);
  }

  public MicroBlogging getMicroBlogging() {
    return microBlogging;
  }

}
