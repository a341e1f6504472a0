/*
 * Form handler that splits the comments of one publication, as seen by the logged member, into a
 * displayed set and a hidden set. compute must run after setPub, and sets nothing when there is no
 * publication. When smart display applies and not all comments are requested, comments older than
 * the publication's last update are hidden if major updates are used. In either smart branch,
 * older comments beyond the configured display count are hidden, while comments new to the reader,
 * or created after the first new one met, stay shown. Otherwise every comment is shown and the
 * hidden set is not assigned.
 */
package com.daldator.jcmsplugin.dbcomment;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.tracking.ReaderTracker;
import com.daldator.jcms.tracking.ReaderTrackerManager;
import com.daldator.jstore.BasicStorable;
import com.daldator.util.Util;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.comparators.ReverseComparator;
import org.apache.log4j.Logger;

/**
 * This handler provide method to retrieve the currently displayed Comments, and
 * the hidden Comments.
 */
public class DBCommentHandler extends JcmsFormHandler {

  private static final Logger LOGGER = Logger.getLogger(DBCommentHandler.class);
  
  /**
   * The publication targeted by the comments handled by this tag.
   */
  private Publication pub;

  /**
   * Add this field to handle the display all comments feature
   */
  private boolean displayAllComments;

  /**
   * Set to true only when the major-update split actually hides at least one comment, so callers
   * can tell the two display modes apart.
   */
  private boolean useMajorUpdate;
  
  /**
   * The list of displayed comments for the targeted publication
   */
  private Set<AbstractDBComment> displayedCommentSet;

  /**
   * The list of hidden comments for the targeted publication
   */
  private Set<AbstractDBComment> hiddenCommentSet;

  @Override
  public void compute() {
    DBCommentManager manager = DBCommentManager.getInstance();
    
    if(getPub() == null) return;

    if(manager.useSmartCommentDisplay(getPub(), getLoggedMember()) && !isDisplayAllComments()) {

      // Define the default values of displayed, previous and hidden variables
      if(DBCommentManager.getInstance().useMajorUpdate(getPub())) {
        boolean reverseOrder = manager.isDefaultCommentReverseOrder();
        String propertyName = manager.getDefaultSortComment();

        // Both sets use the manager's default sort property and direction, so the split keeps the
        // configured order.
        Set<AbstractDBComment> majorUpdateHiddenCommentSet = new TreeSet<AbstractDBComment>(ComparatorManager.getInstance().getComparator(Publication.class, propertyName, reverseOrder));
        Set<AbstractDBComment> majorUpdateDisplayedCommentSet  = new TreeSet<AbstractDBComment>(ComparatorManager.getInstance().getComparator(Publication.class, propertyName, reverseOrder));
        Set dbCommentSet = manager.getDBCommentSet(getPub(), getLoggedMember());
        
        Date udate = getPub().getUdate();

        for (AbstractDBComment c : (Set<AbstractDBComment>) dbCommentSet) {
          // Comments without a creation date are put in the displayed set, and so is every comment
          // when the publication has no update date.
          if (c != null && c.getCdate() != null && udate != null) {
            if (c.getCdate().before(udate)) {
              majorUpdateHiddenCommentSet.add(c);
            } else {
              majorUpdateDisplayedCommentSet.add(c);
            }
          } else {
            majorUpdateDisplayedCommentSet.add(c);
          }
        }

        // If there is no previous/hidden comment -> default behavior
        if (Util.isEmpty(majorUpdateHiddenCommentSet)) {
          computeSmartCommentDefaultDisplayedComment();
          return;
        }

        // Major Update is enable for the publication
        setUseMajorUpdate(true);

        // Apply Basic Smart Comment Display Filter
        if (majorUpdateDisplayedCommentSet.size() > 5) {
          // Trimming starts only above five displayed comments. The first size minus
          // displayedCommentCount comments, in sort order, that are neither new nor later than the
          // first new one are moved to the hidden set. Example: with 8 displayed and a count of 3,
          // positions 0 to 4 may be hidden, positions 5 to 7 stay, and new comments stay wherever
          // they are.
          ReaderTracker rt = ReaderTrackerManager.getInstance().getReaderTracker(getPub(), getLoggedMember());
          int i = 0;
          int displayedCommentCount = manager.getDisplayedCommentCount();

          Set<AbstractDBComment> sortedDisplayedCommentSet = new TreeSet<AbstractDBComment>(ComparatorManager.getInstance().getComparator(Publication.class, propertyName, reverseOrder));
          Date lastNewCommentCDate = null;

          // Records the creation date of the first new comment in iteration order; later new
          // comments do not replace it because the date is no longer empty.
          for (AbstractDBComment comment : majorUpdateDisplayedCommentSet) {
            if (isNew(rt, getPub(), comment, getLoggedMember()) && Util.isEmpty(lastNewCommentCDate)) {
              lastNewCommentCDate = comment.getCdate();
            }
          }

          for (AbstractDBComment comment : majorUpdateDisplayedCommentSet) {
            if (isNew(rt, getPub(), comment, getLoggedMember())) {
              sortedDisplayedCommentSet.add(comment);
            } else if (Util.notEmpty(comment.getCdate()) && Util.notEmpty(lastNewCommentCDate) && comment.getCdate().compareTo(lastNewCommentCDate) > 0) {
              sortedDisplayedCommentSet.add(comment);
            } else {
              if (i < majorUpdateDisplayedCommentSet.size() - displayedCommentCount) {
                majorUpdateHiddenCommentSet.add(comment);
              } else {
                sortedDisplayedCommentSet.add(comment);
              }
            }
            // i counts every comment, new ones included, so a new comment early in the order still
            // uses up one of the hidden positions.
            i++;
          }
          majorUpdateDisplayedCommentSet = sortedDisplayedCommentSet;
        }

        // Set Hidden & Displayed Comment Set
        setHiddenCommentSet(majorUpdateHiddenCommentSet);
        setDisplayedCommentSet(majorUpdateDisplayedCommentSet);
      } else {
        // Sort and apply Basic filter on the list
        computeSmartCommentDefaultDisplayedComment();
      }
      // End Smart Comment Display master data
    } else {
      // Without smart display, or when all comments are requested, the manager's full set is shown
      // as it is.
      setDisplayedCommentSet((Set) manager.getDBCommentSet(getPub(),getLoggedMember()));
    }
  }

  /**
   * Init displayedComment and hiddenComment attribute when No Major Update Activated
   */
  private void computeSmartCommentDefaultDisplayedComment() {
    DBCommentManager manager = DBCommentManager.getInstance();
    
    int displayedCommentCount = manager.getDisplayedCommentCount();

    int commentCount = manager.getDBCommentCount(getPub(), getLoggedMember());
    Set dbCommentSet = manager.getDBCommentSet(getPub(), getLoggedMember());

    int i = 0;
    // The filter needs at least five comments and more than the display count; otherwise the whole
    // set is displayed.
    if(commentCount >= 5 && commentCount > displayedCommentCount) {
      ReaderTracker rt = ReaderTrackerManager.getInstance().getReaderTracker(getPub(), getLoggedMember());

      // Both sets sort by creation date, newest first, whatever the manager's default sort is.
      Set<AbstractDBComment> hiddenComments = new TreeSet<AbstractDBComment>(new ReverseComparator(new BasicStorable.CdateComparator()));
      Set<AbstractDBComment> displayedComments  = new TreeSet<AbstractDBComment>(new ReverseComparator(new BasicStorable.CdateComparator()));

      Date lastNewCommentCDate = null;
      for (AbstractDBComment comment : (Set<AbstractDBComment>) dbCommentSet) {
        if (isNew(rt, getPub(), comment, getLoggedMember()) && Util.isEmpty(lastNewCommentCDate)) {
          lastNewCommentCDate = comment.getCdate();
        }
      }
      LOGGER.debug("Sort dbCommentSet - lastNewCommentCDate = " + lastNewCommentCDate);
      
      for (AbstractDBComment comment : (Set<AbstractDBComment>) dbCommentSet) {
        LOGGER.debug("cdate"+comment.getCdate()+ " - mdate"+comment.getMdate());
        if (isNew(rt, getPub(), comment, getLoggedMember())) {
          LOGGER.debug("isNew");
          displayedComments.add(comment);
        } else if (Util.notEmpty(lastNewCommentCDate) && Util.notEmpty(comment.getCdate()) && comment.getCdate().compareTo(lastNewCommentCDate) > 0) {
          LOGGER.debug("isAfter");
          displayedComments.add(comment);
        } else {
          // Example: with 10 comments and a display count of 4, comments visited at positions 0 to
          // 5 are hidden unless they are new or later than the first new one, and the last four
          // are shown.
          if (i < commentCount - displayedCommentCount) {
            LOGGER.debug("count");
            hiddenComments.add(comment);
          } else {
            LOGGER.debug("other");
            displayedComments.add(comment);
          }
        }
        i++;
      }

      // Set Hidden & Displayed Comment Set
      setHiddenCommentSet(hiddenComments);
      setDisplayedCommentSet(displayedComments);
    } else {
      setDisplayedCommentSet(dbCommentSet);
    }
  }

  /**
   * Same rule as AbstractDBComment.isNew, but the reader tracker is fetched once per computation
   * and passed in instead of being looked up for each comment.
   */
  private boolean isNew(ReaderTracker rt, Publication pub, AbstractDBComment dbComment, Member m) {
    if (JcmsUtil.isSameId(m, dbComment.getAuthor())) {
      return false;
    }
    if (pub == null) {
      return false;
    }
    if (!pub.isTracked()) {
      return false;
    }
    if (rt == null) {
      return false;
    }
    Date date = dbComment.getPdate() == null ? dbComment.getCdate() : dbComment.getPdate();
    if ((rt.getMdate() != null ? rt.getMdate().before(date) : rt.getCdate().before(date))) {
      return true;
    }

    return false;
  }

  public Set<AbstractDBComment> getDisplayedCommentSet() {
    return displayedCommentSet;
  }

  public Set<AbstractDBComment> getHiddenCommentSet() {
    return hiddenCommentSet;
  }

  public Publication getPub() {
    return pub;
  }

  public void setPub(Publication pub) {
    this.pub = pub;
  }

  /**
   * Whether all Comments should be displayed
   */
  public boolean isDisplayAllComments() {
    return displayAllComments;
  }

  public void setDisplayAllComments(boolean displayAllComments) {
    this.displayAllComments = displayAllComments;
  }

  public void setDisplayedCommentSet(Set<AbstractDBComment> displayedCommentSet) {
    this.displayedCommentSet = displayedCommentSet;
  }

  public void setHiddenCommentSet(Set<AbstractDBComment> hiddenCommentSet) {
    this.hiddenCommentSet = hiddenCommentSet;
  }

  public boolean isUseMajorUpdate() {
    return useMajorUpdate;
  }

  public void setUseMajorUpdate(boolean useMajorUpdate) {
    this.useMajorUpdate = useMajorUpdate;
  }
  
}
