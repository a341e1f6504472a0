/*
 * Covers the refusal branches behind the poll jobs. These include bad input or unreadable polls on
 * the vote page, closed polls and anonymous withdrawals, and the vote controller used directly. It
 * also covers per-language title and option checks, when options may change, the expiration
 * property, and how switching and current-poll lookup treat trashed or unreadable polls.
 */
package com.daldator.jcmsplugin.dbpoll;

import static com.daldator.jcmsplugin.dbpoll.PollFixtures.*;
import static org.junit.Assert.*;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.workspace.Workspace;

import generated.Poll;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;

/** The rules, branches and error paths the poll jobs rest on. */
public class PollRulesTest {

    /**
     * Clears the current context that opened pages leave on the channel, so later tests start
     * without it.
     */
    @After
    public void closePage() {
        Channel.setCurrentJcmsContext(null);
    }

    @Test
    public void voteRefusedForBadNumberUnknownClosedOrUnreadablePoll() throws Exception {
        Member m = member("voter");
        Poll poll = poll(workspace(), "Yes", "No");
        // A non-numeric vote gets the generic bad-number message naming the vote field. An unknown
        // poll id gets the bad-link message naming the poll field.
        JcmsContext ctx = votePage(m, "opVote", "true", "vote", "x", "poll", poll.getId());
        assertEquals(msg("msg.edit.bad-number-format", "vote"), warning(ctx));
        ctx = votePage(m, "opVote", "true", "vote", "1", "poll", "j_unknown");
        assertEquals(msg("msg.edit.bad-link-id", "poll"), warning(ctx));

        // A poll whose authorized members exclude the voter is treated like an unknown id and gets
        // the bad-link message.
        Poll hidden = poll(workspace(), "Yes", "No");
        Poll copy = (Poll) hidden.getUpdateInstance();
        copy.setAuthorizedMemberSet(new HashSet<Member>(Collections.singleton(member("reader"))));
        copy.performUpdate(CHANNEL.getDefaultAdmin());
        ctx = votePage(m, "opVote", "true", "vote", "1", "poll", hidden.getId());
        assertEquals(msg("msg.edit.bad-link-id", "poll"), warning(ctx));

        // After the switch closes the poll, a valid vote gets the closed-poll warning. None of
        // these attempts stores a vote.
        PollManager.getInstance().switchPollStatus(poll, CHANNEL.getDefaultAdmin());
        ctx = votePage(m, "opVote", "true", "vote", "1", "poll", poll.getId());
        assertEquals(msg("jcmsplugin.dbpoll.msg.closed-poll"), warning(ctx));
        assertNull(PollManager.getInstance().getMemberPollVote(poll, m));
        assertNull(PollManager.getInstance().getMemberPollVote(hidden, m));
    }

    @Test
    public void withdrawRefusedOnClosedPollAndForAnonymous() throws Exception {
        Member m = member("voter");
        Poll poll = poll(workspace(), "Yes", "No");
        votePage(m, "opVote", "true", "vote", "1", "poll", poll.getId());
        // An anonymous withdrawal gets the no-vote warning even though the member's vote exists.
        assertEquals(msg("jcmsplugin.dbpoll.msg.no-vote"), warning(votePage(null, "opDelete", "true", "poll", poll.getId())));

        // On a closed poll the withdrawal is refused with the closed-poll warning, and the
        // member's vote stays.
        PollManager.getInstance().switchPollStatus(poll, CHANNEL.getDefaultAdmin());
        assertEquals(msg("jcmsplugin.dbpoll.msg.closed-poll"), warning(votePage(m, "opDelete", "true", "poll", poll.getId())));
        assertNotNull(PollManager.getInstance().getMemberPollVote(poll, m));
    }

    @Test
    public void voteControllerRefusesARepeatVoteOutsideTheHandler() throws Exception {
        Member m = member("voter");
        Poll poll = poll(workspace(), "Yes", "No");
        votePage(m, "opVote", "true", "vote", "1", "poll", poll.getId());
        // A PollVote built by hand and created through the controller is still refused with
        // already-voted and is not written. The one-vote rule therefore holds outside the vote
        // page too.
        PollVote again = new PollVote();
        again.setAuthor(m);
        again.setPoll(poll);
        again.setVote(2);
        ControllerStatus cs = again.checkAndPerformCreate(m);
        assertEquals(msg("jcmsplugin.dbpoll.msg.already-voted"), cs.getMessage("en"));
        assertFalse(again.isInDatabase());
    }

    @Test
    public void otherLanguagesNeedTitleAndTwoOptions() {
        Poll poll = new Poll();
        poll.setTitle("Poll");
        poll.setOptions(new String[] { "Yes", "No" });
        // Each extra language needs its own title and at least two non-empty options. French with
        // "Oui","" fails the options check, and the message names the language by its display
        // name.
        poll.setOptionsML(new HashMap<String, String[]>(Collections.singletonMap("fr", new String[] { "Oui", "" })));
        assertEquals(msg("jcmsplugin.dbpoll.cs.optionsml", "French"), poll.checkAndPerformCreate(CHANNEL.getDefaultAdmin()).getMessage("en"));

        // With two French options in place, the missing French title is the next error reported.
        poll.getOptionsML().put("fr", new String[] { "Oui", "", "Non" });
        assertEquals(msg("msg.edit.empty-titleml", "French"), poll.checkAndPerformCreate(CHANNEL.getDefaultAdmin()).getMessage("en"));

        poll.setTitleML(new HashMap<String, String>(Collections.singletonMap("fr", "Sondage")));
        // A French title with no French options fails the options check again, so a language with
        // a title also needs options.
        poll.getOptionsML().clear();
        assertEquals(msg("jcmsplugin.dbpoll.cs.optionsml", "French"), poll.checkAndPerformCreate(CHANNEL.getDefaultAdmin()).getMessage("en"));

        // With a title and "Oui","","Non", create passes and the French options are compacted to
        // "Oui","Non".
        poll.getOptionsML().put("fr", new String[] { "Oui", "", "Non" });
        assertFalse(poll.checkAndPerformCreate(CHANNEL.getDefaultAdmin()).hasFailed());
        assertArrayEquals(new String[] { "Oui", "Non" }, poll.getOptions("fr"));
    }

    @Test
    public void optionsMayChangeWithoutVotesOrWithAStatusChange() throws Exception {
        Poll poll = poll(workspace(), "Yes", "No");
        // While no vote exists, the option list may grow from two to three.
        Poll copy = (Poll) poll.getUpdateInstance();
        copy.setOptions(new String[] { "Yes", "No", "Maybe" });
        assertFalse(copy.checkAndPerformUpdate(CHANNEL.getDefaultAdmin()).hasFailed());

        // Once a vote is stored, an option change passes when the same update also changes the
        // status.
        votePage(member("voter"), "opVote", "true", "vote", "1", "poll", poll.getId());
        copy = (Poll) copy.getUpdateInstance();
        copy.setOptions(new String[] { "Yes" , "No" });
        copy.setPstatus(10);
        assertFalse(copy.checkAndPerformUpdate(CHANNEL.getDefaultAdmin()).hasFailed());
    }

    @Test
    public void expirationDelayComesFromTheProperty() {
        String key = "jcmsplugin.dbpoll.poll-expiration-delay";
        try {
            // With the delay property at 5, a new poll ends five days from now. A non-numeric
            // value makes getExpirationDate throw NumberFormatException.
            CHANNEL.updateAndSaveProperties(Collections.singletonMap(key, "5"));
            assertTrue(near(poll(workspace(), "Yes", "No").getEdate(), System.currentTimeMillis() + 5 * DAY));
            CHANNEL.updateAndSaveProperties(Collections.singletonMap(key, "soon"));
            try {
                PollManager.getInstance().getExpirationDate();
                fail();
            } catch (NumberFormatException expected) {
            }
        } finally {
            // Restores 30 whatever happens above, so the other tests' 30-day expectations still
            // hold.
            CHANNEL.updateAndSaveProperties(Collections.singletonMap(key, "30"));
        }
    }

    @Test
    public void switchSkipsTrashedPolls() {
        Poll poll = poll(workspace(), "Yes", "No");
        Poll trashed = (Poll) poll.getUpdateInstance();
        // The update copy sets status 1884, which this test treats as trashed. Switching that poll
        // leaves the stored status unchanged.
        trashed.setPstatus(1884);
        trashed.performUpdate(CHANNEL.getDefaultAdmin());
        PollManager.getInstance().switchPollStatus(trashed, CHANNEL.getDefaultAdmin());
        assertEquals(1884, ((Poll) CHANNEL.getData(poll.getId())).getPstatus());
    }

    @Test
    public void currentPollSkipsUnreadablePollsAndMayBeNone() {
        Workspace ws = workspace();
        Member m = member("reader");
        JcmsContext ctx = PageMock.open(m);
        // With no poll in the workspace and none passed, the lookup returns null.
        assertNull(PollManager.getInstance().getCurrentPoll(null, ctx.getRequest(), m, ws));

        Poll readable = poll(ws, "A", "B");
        Poll hidden = poll(ws, "A", "B");
        // Only the admin may read this poll. It is named by the request attribute, by the pollId
        // parameter and by the argument, yet the reader's lookup skips it and falls back to the
        // readable poll.
        Poll copy = (Poll) hidden.getUpdateInstance();
        copy.setAuthorizedMemberSet(new HashSet<Member>(Collections.singleton(CHANNEL.getDefaultAdmin())));
        copy.performUpdate(CHANNEL.getDefaultAdmin());
        ctx = PageMock.open(m, "pollId", hidden.getId());
        ctx.getRequest().setAttribute("PortletPoll_poll", copy);
        assertSame(readable, PollManager.getInstance().getCurrentPoll(copy, ctx.getRequest(), m, ws));
    }
}
