/*
 * Runs each poll job the way the host does, using the shared fixtures. Polls are created through
 * the admin write pipeline. Votes and withdrawals go through the vote page played by PageMock.
 * Results are read back through PollManager, HibernateUtil and the channel store. Catalog checks
 * follow a fixed order: open a page with filter parameters, submit a DBPollAppHandler, call init,
 * set any dates, then read getSortedResultSet.
 */
package com.daldator.jcmsplugin.dbpoll;

import static com.daldator.jcmsplugin.dbpoll.PollFixtures.*;
import static org.junit.Assert.*;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.dbpoll.smartphone.JMobileDBPollAppHandler;

import generated.Poll;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.time.DateUtils;
import org.junit.After;
import org.junit.Test;

/** One test a job, each played as the host plays it. */
public class PollJobsTest {

    /**
     * Clears the channel's current JcmsContext, which opened pages and the anonymous-voter case
     * set. Without this, one test's member or cookies would stay visible to the next test's
     * lookups.
     */
    @After
    public void closePage() {
        com.daldator.jcms.Channel.setCurrentJcmsContext(null);
    }

    @Test
    public void voteStoresOneVoteAndSetsTheCookie() throws Exception {
        Poll poll = poll(workspace(), "Yes", "No", "Maybe");
        Member m = member("voter");

        // Vote values are 1-based option numbers, so with three options "2" picks "No".
        JcmsContext ctx = votePage(m, "opVote", "true", "vote", "2", "poll", poll.getId());
        PollVote vote = PollManager.getInstance().getMemberPollVote(poll, m);
        assertEquals(2, vote.getVote());
        assertEquals(poll.getId(), vote.getPollId());
        // The vote response carries one cookie, named jcms_poll_ plus the poll id, with path "/"
        // and a max age of 30 days: 30 × 24 × 60 × 60 = 2,592,000 seconds.
        Cookie cookie = PageMock.getCookies(ctx.getResponse()).get(0);
        assertEquals("jcms_poll_" + poll.getId(), cookie.getName());
        assertEquals("/", cookie.getPath());
        assertEquals(30 * 24 * 60 * 60, cookie.getMaxAge());

        // A second vote by the same member is refused with the already-voted warning, even for
        // another option, and the poll still has exactly one stored vote.
        ctx = votePage(m, "opVote", "true", "vote", "1", "poll", poll.getId());
        assertEquals(msg("jcmsplugin.dbpoll.msg.already-voted"), warning(ctx));
        assertEquals(1, HibernateUtil.queryCount(PollVote.class, "pollId", poll.getId()));

        Member other = member("other");
        // Both bounds are checked: with three options, 0 falls below the first and 4 beyond the
        // last. Each gets the choose-option warning and stores nothing.
        for (String bad : new String[] { "0", "4" }) {
            ctx = votePage(other, "opVote", "true", "vote", bad, "poll", poll.getId());
            assertEquals(msg("jcmsplugin.dbpoll.msg.choose-option"), warning(ctx));
        }
        assertNull(PollManager.getInstance().getMemberPollVote(poll, other));
    }

    @Test
    public void withdrawDeletesTheMembersVote() throws Exception {
        Poll poll = poll(workspace(), "Yes", "No");
        Member m = member("voter");
        votePage(m, "opVote", "true", "vote", "1", "poll", poll.getId());

        // Withdrawing an existing vote sets no warning. A second withdrawal finds no vote and gets
        // the no-vote warning.
        JcmsContext ctx = votePage(m, "opDelete", "true", "poll", poll.getId());
        assertNull(warning(ctx));
        assertNull(PollManager.getInstance().getMemberPollVote(poll, m));

        ctx = votePage(m, "opDelete", "true", "poll", poll.getId());
        assertEquals(msg("jcmsplugin.dbpoll.msg.no-vote"), warning(ctx));
    }

    @Test
    public void integrityNeedsTwoOptionsAndCompactsEmptyOnes() {
        // Empty strings are not counted as options. "Yes","","" has one real option, fewer than
        // the two required, so create fails with the options message and the poll is not stored.
        Poll poll = new Poll();
        poll.setTitle("Too few");
        poll.setOptions(new String[] { "Yes", "", "" });
        ControllerStatus cs = poll.checkAndPerformCreate(CHANNEL.getDefaultAdmin());
        assertTrue(cs.hasFailed());
        assertEquals(msg("jcmsplugin.dbpoll.cs.options"), cs.getMessage("en"));
        assertFalse(poll.isStored());

        // "Yes","","No","" has two real options, so create succeeds and the stored poll keeps only
        // the non-empty ones in order: "Yes","No".
        poll.setOptions(new String[] { "Yes", "", "No", "" });
        assertFalse(poll.checkAndPerformCreate(CHANNEL.getDefaultAdmin()).hasFailed());
        assertTrue(poll.isStored());
        assertArrayEquals(new String[] { "Yes", "No" }, ((Poll) CHANNEL.getData(poll.getId())).getOptions());
    }

    @Test
    public void controllerGuardsOptionsSetsEndDateAndDropsVotes() throws Exception {
        // Create sets the end date about 30 days after now. The time is taken before creating
        // because near allows one minute of drift.
        long before = System.currentTimeMillis();
        Poll poll = poll(workspace(), "Yes", "No");
        assertTrue(near(poll.getEdate(), before + 30 * DAY));

        // Once a vote exists, changing the options from two to three is refused with the
        // option-change message, and the stored poll keeps its two options.
        votePage(member("voter"), "opVote", "true", "vote", "1", "poll", poll.getId());
        Poll copy = (Poll) poll.getUpdateInstance();
        copy.setOptions(new String[] { "Yes", "No", "Maybe" });
        ControllerStatus cs = copy.checkAndPerformUpdate(CHANNEL.getDefaultAdmin());
        assertEquals(msg("jcmsplugin.dbpoll.msg.option-change"), cs.getMessage("en"));
        assertEquals(2, ((Poll) CHANNEL.getData(poll.getId())).getOptions().length);

        // Deleting the poll also deletes its votes, leaving zero PollVote rows for its id.
        poll.performDelete(CHANNEL.getDefaultAdmin());
        assertEquals(0, HibernateUtil.queryCount(PollVote.class, "pollId", poll.getId()));
    }

    @Test
    public void switchClosesThenReopens() {
        Poll poll = poll(workspace(), "Yes", "No");
        // The first switch closes an open poll and moves its end date to now. The second switch
        // reopens it with status 0 and a new end date 30 days ahead. Each result is reread from
        // the store.
        PollManager.getInstance().switchPollStatus(poll, CHANNEL.getDefaultAdmin());
        Poll closed = (Poll) CHANNEL.getData(poll.getId());
        assertTrue(closed.isClosed());
        assertTrue(near(closed.getEdate(), System.currentTimeMillis()));

        PollManager.getInstance().switchPollStatus(closed, CHANNEL.getDefaultAdmin());
        Poll reopened = (Poll) CHANNEL.getData(poll.getId());
        assertEquals(0, reopened.getPstatus());
        assertTrue(near(reopened.getEdate(), System.currentTimeMillis() + 30 * DAY));
    }

    @Test
    public void resultsCountVotesPerOptionSorted() throws Exception {
        Poll poll = poll(workspace(), "A", "B", "C");
        // Three members vote 2, 2 and 1, so option 1 has one vote, option 2 has two and option 3
        // has none. The result map is keyed by option number as a string. The -1 default shows
        // that an unvoted option is present with a count of 0.
        String[] votes = { "2", "2", "1" };
        for (int i = 0; i < votes.length; i++) {
            votePage(member("m" + i), "opVote", "true", "vote", votes[i], "poll", poll.getId());
        }
        PollManager pm = PollManager.getInstance();
        assertEquals(1, pm.getPollResult(poll).getMap().getInt("1", -1));
        assertEquals(2, pm.getPollResult(poll).getMap().getInt("2", -1));
        assertEquals(0, pm.getPollResult(poll).getMap().getInt("3", -1));

        // The comparator orders options by vote count, highest first, giving 2:2, 1:1, 3:0.
        List<String> order = new ArrayList<String>();
        for (PollOptionResult r : pm.getPollOptionResultSet(poll, new PollOptionResultComparator(), "en")) {
            order.add(r.getIndex() + ":" + r.getVoteCount());
        }
        assertEquals("[2:2, 1:1, 3:0]", order.toString());

        // anonymous voter: recognised by the cookie the vote left
        JcmsContext ctx = votePage(null, "opVote", "true", "vote", "3", "poll", poll.getId());
        // The anonymous vote is stored with the request's address, which is the loopback one on
        // the mock page. It is found by poll id together with vote number.
        assertEquals("127.0.0.1", ((PollVote) HibernateUtil.queryUnique(PollVote.class, new String[] { "pollId", "vote" },
            new Object[] { poll.getId(), 3 })).getIp());
        Cookie cookie = PageMock.getCookies(ctx.getResponse()).get(0);
        // A new anonymous request carrying the vote's cookie makes hasAlreadyVoted true for a null
        // member. A fresh page without the cookie makes it false again.
        com.daldator.jcms.Channel.setCurrentJcmsContext(new JcmsContext(PageMock.request(null, cookie), PageMock.response(), null));
        assertTrue(pm.hasAlreadyVoted(poll, null));
        PageMock.open(null);
        assertFalse(pm.hasAlreadyVoted(poll, null));
    }

    @Test
    public void catalogListsPollsByStatusWorkspaceAndDate() throws Exception {
        Workspace ws = workspace();
        Poll open = poll(ws, "A", "B");
        Poll closed = poll(ws, "A", "B");
        PollManager.getInstance().switchPollStatus(closed, CHANNEL.getDefaultAdmin());
        // This poll belongs to another workspace, so the workspace filter must keep it out of
        // every list below.
        poll(workspace(), "A", "B");

        // OPENED and CLOSED each return one poll, and ALL returns both with the open one first. A
        // begin date one day ahead leaves nothing.
        assertEquals(ids(open), catalog(ws, "OPENED", null));
        assertEquals(ids(closed), catalog(ws, "CLOSED", null));
        assertEquals(ids(open, closed), catalog(ws, "ALL", null));
        assertEquals(ids(), catalog(ws, "ALL", new Date(System.currentTimeMillis() + DAY)));

        // The mobile handler maps the CLOSED tab to closed polls. processAction returns false for
        // a logged-in reader and true on an anonymous page.
        PageMock.open(member("reader"));
        JMobileDBPollAppHandler mobile = new JMobileDBPollAppHandler();
        mobile.setSelectedTab("CLOSED");
        assertTrue(mobile.showClosedPolls());
        assertEquals("CLOSED", mobile.getSelectedTabRelatedStatus());
        assertFalse(mobile.processAction());
        PageMock.open(null);
        assertTrue(new JMobileDBPollAppHandler().processAction());
    }

    @Test
    public void catalogDateFilterKeepsTheChosenDays() throws Exception {
        Workspace ws = workspace();
        Poll today = poll(ws, "A", "B");
        // The second poll's publication date is moved back one day through an update copy, so only
        // the first poll falls on today.
        Poll yesterday = (Poll) poll(ws, "A", "B").getUpdateInstance();
        yesterday.setPdate(new Date(System.currentTimeMillis() - DAY));
        yesterday.performUpdate(CHANNEL.getDefaultAdmin());

        PageMock.open(member("reader"), "workspaceFilter", ws.getId());
        DBPollAppHandler handler = new DBPollAppHandler();
        PageMock.submit(handler);
        handler.init();
        // Begin and end are both today truncated to midnight. The settings getters are called
        // after both dates are set and before the results are read. Only the poll published today
        // is kept.
        Date day = DateUtils.truncate(new Date(), Calendar.DATE);
        handler.setBeginDate(day);
        handler.setEndDate(day);
        handler.getBeginDateSettings();
        handler.getEndDateSettings();
        List<String> list = new ArrayList<String>();
        for (Publication p : handler.getSortedResultSet()) {
            list.add(p.getId());
        }
        assertEquals(ids(today), list);
    }

    /**
     * Collects ids in argument order, so comparisons with handler output are order sensitive. No
     * arguments gives an empty list.
     */
    private static List<String> ids(Publication... pubs) {
        List<String> list = new ArrayList<String>();
        for (Publication p : pubs) {
            list.add(p.getId());
        }
        return list;
    }

    /**
     * Opens a reader page with the status and workspace filters, submits a fresh handler and calls
     * init. It then applies the begin date, where null sets no lower bound, and lists ids in
     * result order.
     */
    private static List<String> catalog(Workspace ws, String status, Date begin) throws Exception {
        PageMock.open(member("reader"), "status", status, "workspaceFilter", ws.getId());
        DBPollAppHandler handler = new DBPollAppHandler();
        PageMock.submit(handler);
        handler.init();
        handler.setBeginDate(begin);
        List<String> list = new ArrayList<String>();
        for (Publication p : handler.getSortedResultSet()) {
            list.add(p.getId());
        }
        return list;
    }

    @Test
    public void currentPollOrder() throws Exception {
        Workspace ws = workspace();
        Member m = member("reader");
        // The sleep keeps the two creation times apart so that "newer" is strictly the latest. The
        // third poll is then moved to the epoch, making it the oldest.
        Poll older = poll(ws, "A", "B");
        Thread.sleep(5);
        Poll newer = poll(ws, "A", "B");
        Poll root = poll(ws, "A", "B");
        Poll root2 = (Poll) root.getUpdateInstance();
        root2.setPdate(new Date(0));
        root2.performUpdate(CHANNEL.getDefaultAdmin());
        PollManager pm = PollManager.getInstance();

        // Lookup priority as these calls show. The PortletPoll_poll request attribute wins over
        // both the pollId parameter and the argument. Without the attribute, the pollId parameter
        // wins over the passed poll. With neither, the passed poll is used. With no poll passed,
        // the workspace's newest poll is used.
        JcmsContext ctx = PageMock.open(m, "pollId", older.getId());
        ctx.getRequest().setAttribute("PortletPoll_poll", root2);
        assertSame(root2, pm.getCurrentPoll(null, ctx.getRequest(), m, ws));
        ctx = PageMock.open(m, "pollId", older.getId());
        assertSame(older, pm.getCurrentPoll(root2, ctx.getRequest(), m, ws));
        ctx = PageMock.open(m);
        assertSame(root2, pm.getCurrentPoll(root2, ctx.getRequest(), m, ws));
        assertSame(newer, pm.getCurrentPoll(null, ctx.getRequest(), m, ws));
    }
}
