// Stand-in for the host's ReaderTrackerManager (not in the repo): the reader trackers of the tracked
// publications, by publication and member; a page showing a tracked publication calls trackRead.
package com.daldator.jcms.tracking;

import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReaderTrackerManager {

  private static final ReaderTrackerManager instance = new ReaderTrackerManager();

  private final Map<String, ReaderTracker> trackers = new ConcurrentHashMap<String, ReaderTracker>();

  public static ReaderTrackerManager getInstance() {
    return instance;
  }

  private static String key(Publication pub, Member member) {
    return pub.getId() + "/" + member.getId();
  }

  /** The member's tracker on the publication, or null if the member never read it. */
  public ReaderTracker getReaderTracker(Publication pub, Member member) {
    if (pub == null || member == null || pub.getId() == null) {
      return null;
    }
    return trackers.get(key(pub, member));
  }

  /** Records a read of a tracked publication now. */
  public void track(Publication pub, Member member) {
    trackRead(pub, member, new Date());
  }

  /** Records a read of a tracked publication at the date: the first read makes the tracker, later ones set its mdate. */
  public void trackRead(Publication pub, Member member, Date date) {
    if (pub == null || member == null || !pub.isTracked()) {
      return;
    }
    ReaderTracker rt = trackers.get(key(pub, member));
    if (rt == null) {
      trackers.put(key(pub, member), new ReaderTracker(date));
    } else {
      rt.setMdate(date);
    }
  }

  /** Reads are tracked for browsers (robots, shown by a "bot" in the user agent, are not). */
  public boolean isPerformTrack(Object browser) {
    return browser == null || !String.valueOf(browser).toLowerCase().contains("bot");
  }
}
