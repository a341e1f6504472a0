/*
 * Guards poll writes. An update that changes the options of a poll that already has votes is
 * refused, unless the same update also changes the publication status. After a write, a newly
 * created poll gets its end date and a deleted poll has its votes removed.
 */
package com.daldator.jcmsplugin.dbpoll;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.util.Util;

import java.util.Map;

public class PollController extends BasicDataController {

  public static final Channel CHANNEL = Channel.getChannel();
  public static final String REVISION = "$Revision: 14756 $";


  @Override
  public ControllerStatus checkWrite(Data data, int action, Member member, boolean isReallyEdited, Map checkData) {
    // Only check update (action 1)
    if (action != 1) {
      return ControllerStatus.OK;
    }
    AbstractPoll poll = (AbstractPoll) data;
    // A status change is always allowed
    AbstractPoll dbPoll = (AbstractPoll) Channel.getChannel().getData(poll.getId());
    // A changed publication status lets the update through even when the options changed as well.
    if (poll.getPstatus() != dbPoll.getPstatus()) {
      return ControllerStatus.OK;
    }
    // Check choices change
    if (Util.isSameContent(poll.getOptions(), dbPoll.getOptions())) {
      return ControllerStatus.OK;
    }
    // If here, have to check if some votes exist
    PollManager pm = PollManager.getInstance();
    if (!pm.pollVotesExist(poll)) {
      return ControllerStatus.OK;
    }
    ControllerStatus cs = new ControllerStatus();
    cs.setProp("jcmsplugin.dbpoll.msg.option-change");
    return cs;
  }

  public void afterWrite(Data data, int action, Member member, Map checkData) {
    // action 0 is a creation
    if (action == 0) {
      AbstractPoll poll = (AbstractPoll) data;
      PollManager pm = PollManager.getInstance();
      // The end date comes from PollManager's expiration date.
      poll.setEdate(pm.getExpirationDate());
      return;
    }
    // action 2 is a deletion
    if (action == 2) {
      AbstractPoll poll = (AbstractPoll) data;
      PollManager pm = PollManager.getInstance();
      // Deleting a poll also removes every vote stored for it through PollManager.
      pm.deleteAllPollVotes(poll);
      return;
    }
  }
}
