package com.daldator.jcmsplugin.esn.activity;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcmsplugin.dbcomment.AbstractDBComment;
import com.daldator.jcmsplugin.dbcomment.DBCommentManager;
import com.daldator.jcmsplugin.esn.AbstractMicroBlogging;
import com.daldator.jcmsplugin.esn.MemberActivity;
import com.daldator.jcmsplugin.esn.MemberActivityManager;
import com.daldator.util.Util;

import generated.WebPage;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.DateUtils;

/**
 * Groups what the wall shows for one data item: the item, its latest activity and the earlier
 * ones. Comment questions go to the shared comment manager.
 */
public class ActivityEntry {
  private final static DBCommentManager dbCommentManager = DBCommentManager.getInstance();

  protected List<MemberActivity> previousActivityList;

  // The last MemberActivity
  protected MemberActivity lastActivity;


  protected Data activityData;

  /**
   * Stays false until a caller sets it; nothing in this class computes it.
   */
  protected boolean todayComments = false;

  /**
   * Check if the activity data is a {@link Publication}.
   *
   * @return <code>true</code> if the activity data is a publication, else <code>false</code>
   */
  public boolean isPublication() {
    if (activityData == null) {
      return false;
    }
    return activityData instanceof Publication;
  }

  /**
   * Check if there is any comment(s) on the publication.
   *
   * @return <code>true</code> if the publication has comments, else <code>false</code>
   */
  public boolean hasComments() {
    if (Boolean.FALSE.equals(isPublication())) {
      return false;
    }
    return dbCommentManager.hasComment((Publication) activityData);
  }
  
  /**
   * Get comment count
   *
   * @return The comment count
   */
  public int getDBCommentCount() {
    // getPublication returns null when the data is not a publication, so null is what gets passed
    // to the manager then.
    return dbCommentManager.getDBCommentCount(getPublication());
  }


  public boolean showAbstract(String lang) {
    if (getPublication() == null) {
      return false;
    }

    String itemAbstract = getPublication().getAbstract(lang);

    // Microblogging items never show an abstract, even when it is not empty.
    if (Boolean.TRUE.equals(isMicroBlogging())) {
      return false;
    }

    if (Util.isEmpty(itemAbstract)) {
      return false;
    }
    return true;
  }

  /**
   * Get a set of comments on the publication
   */
  public Set<AbstractDBComment> getDBCommentList(Member loggedMember){
    if (Boolean.FALSE.equals(isPublication())) {
      return Collections.emptySet();
    }
    return dbCommentManager.getDBCommentSet((Publication) activityData,loggedMember);    
  }

  /**
   * Is this item a microblogging
   *
   * @return <code>true</code> if is a microblogging, else <code>false</code>
   */
  public boolean isMicroBlogging() {
    return activityData instanceof AbstractMicroBlogging;
  }


  /**
   * Last activity creation date, or null if not apply
   *
   * @return Date
   */
  public Date getLastActivityCdate() {
    return lastActivity != null ? lastActivity.getCdate() : null;
  }

  public Date getLastActivityMdate() {
    // Falls back to the creation date, which is also null without a last activity, so both dates
    // are null together.
    return lastActivity != null ? lastActivity.getMdate() : getLastActivityCdate();
  }


  /**
   * Last activity author, or null if not apply
   *
   * @return member, or null
   */
  public Member getLastActivityAuthor() {
    return lastActivity != null ? lastActivity.getAuthor() : null;
  }


  /**
   * Get the author of the publication
   *
   * @return author
   */
  public Member getPublicationAuthor() {
    return activityData != null ? activityData.getAuthor() : null;
  }


  /**
   * Cast the {@link #getActivityData()} to a {@link Publication}
   *
   * @return publication or null if incompatible cast
   */
  public Publication getPublication() {
    return isPublication() ? (Publication) activityData : null;
  }

  public List<MemberActivity> getPreviousActivityList() {
    return previousActivityList;
  }


  public void setPreviousActivityList(List<MemberActivity> previousActivityList) {
    this.previousActivityList = previousActivityList;
  }


  public MemberActivity getLastActivity() {
    return lastActivity;
  }


  public void setLastActivity(MemberActivity lastActivity) {
    this.lastActivity = lastActivity;
  }


  public Data getActivityData() {
    return activityData;
  }

  public void setActivityData(Data activityData) {
    this.activityData = activityData;
  }

  /**
   * @param todayComments whether there are comments of today
   */
  public void setTodayComments(boolean todayComments) {
    this.todayComments = todayComments;
  }

  /**
   * @return whether there are comments of today
   */
  public boolean hasTodayComments() {
    return todayComments;
  }

  public boolean isTodayActivity() {
    // Requires a last activity, since DateUtils.isSameDay throws IllegalArgumentException on a
    // null date. It uses the creation date, not the modification date.
    return DateUtils.isSameDay(getLastActivityCdate(), new Date());
  }

  public boolean hasDedicatedMediaTemplate(){

    if(getPublication() == null){
      return false;
    }

    // Only WebPage is supported
    if(!(getPublication() instanceof WebPage)){
      return false;
    }

    // Outer keys only name the entries; each inner map must hold both "regex" and "jsp" to count.
    Map<String, Map<String, String>> webpageMediaTemplateMap = MemberActivityManager.getInstance().getWebpageAbstractTemplateMap();

    if(Util.isEmpty(webpageMediaTemplateMap)){
      return false;
    }

    // find if there is a regex for the hyperlink and a corresponding jsp set in the properties.
    for(String key : webpageMediaTemplateMap.keySet()){

      Map<String, String> conf = webpageMediaTemplateMap.get(key);

      String regex = conf.get("regex");
      String jsp = conf.get("jsp");

      // Incomplete entries are skipped instead of failing the whole check.
      if(Util.isEmpty(regex) || Util.isEmpty(jsp)){
        continue;
      }

      String sourceUrl = ((WebPage)getPublication()).getUrl();

      // String.matches needs the whole URL to match: a pattern "video" does not match a URL that
      // merely contains it, ".*video.*" does.
      boolean match = sourceUrl.matches(regex);
      if(match){
        return true;
      }
    }

    return false;
  }


  @Override
  public String toString() {
    if (getActivityData() != null) {
      return "Activity on " + getActivityData();
    } else {
      // When there is no data, a last activity is required here.
      return "Activity on" + getLastActivity().getDescription(Channel.getChannel().getLocale());
    }
  }
}
