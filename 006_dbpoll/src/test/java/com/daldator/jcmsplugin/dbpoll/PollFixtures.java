package com.daldator.jcmsplugin.dbpoll;

import static org.junit.Assert.assertFalse;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.workspace.Workspace;

import generated.Poll;

import java.util.Date;

/** Data and page helpers shared by the poll tests. */
final class PollFixtures {

    static final Channel CHANNEL = Channel.getChannel();
    static final long DAY = 24L * 60 * 60 * 1000;

    static Member member(String name) {
        Member m = new Member();
        m.setName(name);
        CHANNEL.load(m);
        return m;
    }

    static Workspace workspace() {
        Workspace ws = new Workspace();
        ws.addAdmin(CHANNEL.getDefaultAdmin());
        CHANNEL.load(ws);
        return ws;
    }

    /** A poll created by the admin through the write pipeline with its checks. */
    static Poll poll(Workspace ws, String... options) {
        Poll poll = new Poll();
        poll.setTitle("Poll");
        poll.setWorkspace(ws);
        poll.setOptions(options);
        assertFalse(poll.checkAndPerformCreate(CHANNEL.getDefaultAdmin()).hasFailed());
        return poll;
    }

    /** Plays the vote page (PollVoteHandler) for the member with these parameters; the page's context is returned. */
    static JcmsContext votePage(Member member, String... params) throws Exception {
        JcmsContext ctx = PageMock.open(member, params);
        PageMock.submit(new PollVoteHandler());
        return ctx;
    }

    static Object warning(JcmsContext ctx) {
        return ctx.getRequest().getSession().getAttribute("warningMsg");
    }

    static String msg(String key, Object... args) {
        return JcmsUtil.glp("en", key, args);
    }

    static boolean near(Date date, long expected) {
        return date != null && Math.abs(date.getTime() - expected) < 60000;
    }

    private PollFixtures() {
    }
}
