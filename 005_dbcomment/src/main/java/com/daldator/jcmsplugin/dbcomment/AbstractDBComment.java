/*
 * Base type for comments stored in the database that point at a target publication. Most behaviour
 * is delegated to that target. Follower queries and additions go to it, the "new for this member"
 * check reads the target's reader tracker, and the title is built from the parent publication's
 * title. Subclasses supply the target, its id, the name, email, description and private flag. The
 * methods here that read the target return false, an empty list or nothing when getTargetContent
 * gives null.
 */
package com.daldator.jcmsplugin.dbcomment;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.tracking.ReaderTracker;
import com.daldator.jcms.tracking.ReaderTrackerManager;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.util.Collections;
import java.util.Date;
import java.util.List;

abstract public class AbstractDBComment extends UserContent implements DBData {

  public static final String REVISION = "$Revision$";

  public AbstractDBComment() {
    super();
  }
  
  public AbstractDBComment(AbstractDBComment comment) {
    super(comment);

  }

  @Override
  public String toString() {
    return "DBComment on " + getTargetContent() + " rowId=" + getRowId();
  }

  /**
   * Returns true only when the comment is later than the member's last read of the target. The
   * comment's publication date is used, or its creation date when it has none. The read time is
   * the tracker's modification date, or its creation date when that is null. The member's own
   * comments, a missing or untracked target, and a member with no tracker entry all give false.
   * Example: tracker mdate 10:00 and comment pdate 10:05 gives true, while pdate 09:55 gives
   * false.
   */
  public boolean isNew(Member m) {
    if (JcmsUtil.isSameId(m, getAuthor())) {
      return false;
    }
    if (getTargetContent() == null) {
      return false;
    }
    if (!getTargetContent().isTracked()) {
      return false;
    }
    ReaderTracker rt = ReaderTrackerManager.getInstance().getReaderTracker(getTargetContent(), m);
    if (rt == null) {
      return false;
    }
    Date date = getPdate() == null ? getCdate() : getPdate();
    if ((rt.getMdate() != null ? rt.getMdate().before(date) : rt.getCdate().before(date))) {
      return true;
    }

    return false;
  }

  public boolean isAuthorComment() {
    Publication targetContent = getTargetContent();
    if (targetContent == null) {
      return false;
    }
    return JcmsUtil.isSameId(targetContent.getAuthor(), getAuthor());
  }

  /**
   * Returns true when either a name or an email is set, and false only when both are empty.
   */
  public boolean isAnonymousComment() {
    if (Util.isEmpty(getName()) && Util.isEmpty(getEmail())) {
      return false;
    }
    return true;
  }

  @Override
  public String getTitle(String lang) {
    // Without a tree parent, or with a parent that is not a Publication, the stored title is
    // returned and lang is not used.
    TreeNode tn = getTreeParent();
    if (tn == null) {
      return super.getTitle();
    }
    // Default title for <publication>: Comment on <publication-title>
    if ((tn instanceof Publication)) {
      Publication p = (Publication) tn;
      return JcmsUtil.glp(lang, "jcmsplugin.dbcomment.edit.lbl.comment-on", new Object[] {p.getTitle(lang)});
    } else {
      // otherwise: standard title
      return super.getTitle();
    }
  }
  
  /**
   * Following a comment means following its target, so without a target nobody follows it.
   */
  @Override
  public boolean isFollowedBy(Member m) {
    if (getTargetContent() == null) {
      return false;
    }
    return getTargetContent().isFollowedBy(m);
  }
  
  @Override
  public List<Member> getFollowerList(boolean checkWorkspace) {
    if (getTargetContent() == null) {
      return Collections.emptyList();
    }
    return getTargetContent().getFollowerList(checkWorkspace);
  }
  
  @Override
  public void addFollower(Member m) {
    if (getTargetContent() == null) {
      return;
    }
    getTargetContent().addFollower(m);
  }

  abstract public Publication getTargetContent();

  abstract public String getTargetContentId();

  abstract public boolean getPrivateComment();
  
  abstract public String getName();
  
  abstract public String getEmail();
  
  abstract public String getDescription();

  // Defaults the major version to 1 when none is given
  public void setMajorVersion(Integer version) {
    majorVersion =  com.daldator.util.Util.toInt(version, 1);
  }

  // Defaults the minor version to 0 when none is given
  public void setMinorVersion(Integer version) {
    minorVersion =  com.daldator.util.Util.toInt(version, 0);;
  }
}
