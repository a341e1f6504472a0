/*
 * Carries one page of activity wall entries, whether another page follows, the page's starting
 * activity date and the ids of the activity data shown; fields are set only by the constructor.
 */
package com.daldator.jcmsplugin.esn.activity;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Simple pojo containing a page of {@link ActivityEntry}
 */
public class ActivityEntryPageResult {
  private List<ActivityEntry> activityEntryList;
  private boolean hasNext;
  private Date startActivityDate;
  private Set<String> displayedActivityDataIdSet;

  /**
   * Keeps the passed list and set references as they are, so later changes to them show through
   * the getters.
   */
  public ActivityEntryPageResult(List<ActivityEntry> activityEntryList, boolean hasNext, Date startActivityDate, Set<String> displayedActivityDataIdSet) {
    this.activityEntryList = activityEntryList;
    this.hasNext = hasNext;
    this.startActivityDate = startActivityDate;
    this.displayedActivityDataIdSet = displayedActivityDataIdSet;
  }

  public List<ActivityEntry> getActivityEntryList() {
    return activityEntryList;
  }

  public boolean hasNext(){
    return hasNext;
  }

  public Date getStartActivityDate() {
    return startActivityDate;
  }

  public Set<String> getDisplayedActivityDataIdSet() {
    return displayedActivityDataIdSet;
  }
}
