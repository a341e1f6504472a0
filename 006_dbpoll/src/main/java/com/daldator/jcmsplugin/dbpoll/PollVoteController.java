/*
 * Hooks into the data write cycle for PollVote. Before any write other than a delete, it rejects
 * the vote when the author has already voted. After a successful create, it sets the per-poll
 * cookie that later marks anonymous visitors as having voted.
 */
package com.daldator.jcmsplugin.dbpoll;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;

import java.util.Map;

public class PollVoteController extends BasicDataController {

    public static final String REVISION = "$Revision$";

    public void afterWrite(Data data, int operation, Member loggedMember, Map params) {
        // Only create case
        if (operation != 0) {
            return;
        }
        // Runs only after the create has been written, so the cookie marks only votes that were
        // actually stored.
        PollManager.getInstance().addCookie((PollVote) data);
    }

    @Override
    public ControllerStatus checkWrite(Data data, int operation, Member loggedMember, boolean isConsole, Map params) {

        // Any operation except delete
        if (operation != 2) {
            AbstractPoll poll = ((PollVote) data).getPoll();
            if (PollManager.getInstance().hasAlreadyVoted(poll, loggedMember)) {
                ControllerStatus status = new ControllerStatus();
                status.setProp("jcmsplugin.dbpoll.msg.already-voted");
                return status;
            }
        }

        return super.checkWrite(data, operation, loggedMember, isConsole, params);
    }
}
