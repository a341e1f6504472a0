/*
 * Central service of the poll plugin, reached through a lazily created singleton. It resolves
 * which poll a page should show, reads and counts stored PollVote rows through HibernateUtil
 * queries keyed on the poll id, and tallies per-option results that getPollOptionResultSet turns
 * into sorted PollOptionResult objects. Repeat voting is detected from the database for logged
 * members and from a per-poll cookie for anonymous visitors. addCookie writes that cookie, so it
 * must run while the response is not yet committed. It also opens and closes polls by setting
 * their status and end date, and builds the URL of the poll application view.
 */
package com.daldator.jcmsplugin.dbpoll;

import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ObjectIntTreeMap;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import generated.Poll;
import generated.PortletPoll;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class PollManager implements JcmsConstants {

    // * CONF PROPERTY * //
    private static final String EXPIRATION_DELAY_PROP = "jcmsplugin.dbpoll.poll-expiration-delay";

    /**
     * Number of days getExpirationDate adds to the current date when the configuration property is
     * absent or empty.
     */
    private static final int DEFAULT_EXPIRATION_DELAY = 30;

    /**
     * Name of the field that links a vote to its poll; used both as the key in HibernateUtil
     * lookups and as the request parameter read by getCurrentPoll.
     */
    private static final String POLL_ID_FIELD = "pollId";

    /**
     * Field holding the 1-based option index a vote selected, queried per option by getPollResult.
     */
    private static final String VOTE_FIELD = "vote";

    public static final String REVISION = "$Revision$";

    private static final Logger logger = Logger.getLogger(PollManager.class);

    // * SINGLETON INFRASTRUCTURE * //
    private static PollManager singleton;

    /**
     * Creates the single instance on the first call and returns it afterwards; the constructor is
     * private, so this is the only way to obtain one.
     */
    public static PollManager getInstance() {
        if (singleton == null) {
            singleton = new PollManager();
        }
        return singleton;
    }

    private PollManager() {
    }

    // * CLASS LOOKUP * //
    private static Class<Publication> pollClass = null;

    /**
     * Resolves the Poll class through the channel once and caches it; if the class cannot be found
     * a warning is logged and null is returned, and because the cache stays null the lookup is
     * tried again on the next call.
     */
    public static Class<Publication> getPollClass() {
        if (pollClass == null) {
            try {
                pollClass = Channel.getChannel().getClass("generated.Poll");
            } catch (ClassNotFoundException e) {
                PluginManager.getPluginManager().getPlugin("DBPollPlugin").getLogger().warn("generated.Poll not found: " + e.getMessage());
            }
        }
        return pollClass;
    }

    // * POLL VOTE DEFINITION * //
    public void writeVote(PollVote vote) {
        HibernateUtil.save(vote);
    }

    /**
     * Passes no workspace, so the final fallback searches all polls the member can see rather than
     * those of one workspace.
     */
    public AbstractPoll getCurrentPoll(AbstractPoll rootPoll, HttpServletRequest request, Member member) {
        return getCurrentPoll(rootPoll, request, member, null);
    }

    /**
     * @param rootPoll
     *            Root Poll displayed in the App View
     * @param request
     *            The HTTP request
     * @param member
     *            The logged member
     * @param workspace
     *            The workspace context
     */
    public AbstractPoll getCurrentPoll(AbstractPoll rootPoll, HttpServletRequest request, Member member, Workspace workspace) {
        // Poll set as request attribute
        AbstractPoll requestPoll = request == null ? null : (AbstractPoll) request.getAttribute("PortletPoll_poll");
        // A poll placed in the request attribute wins over every other source, but only if the
        // member may read it; otherwise resolution falls through to the id parameter.
        if (requestPoll != null && requestPoll.canBeReadBy(member)) {
            return requestPoll;
        }

        // Poll view case
        String pollId = request == null ? null : HttpUtil.getDataIdParameter(request, POLL_ID_FIELD);
        if (pollId != null) {
            // An explicit pollId parameter beats the root poll; an unknown id or a poll the member
            // cannot read simply falls through to the next case.
            AbstractPoll pollById = (AbstractPoll) Channel.getChannel().getData(generated.Poll.class, pollId);
            if (pollById != null && pollById.canBeReadBy(member)) {
                return pollById;
            }
        }

        // App view case
        if (rootPoll != null && rootPoll.canBeReadBy(member)) {
            return rootPoll;
        }

        // Last resort: collect every poll the member can access, restricted to the workspace when
        // one is given, order them with the publication-date comparator and return the first; null
        // when there are none.
        TreeSet<AbstractPoll> polls = new TreeSet<AbstractPoll>(Publication.getPdateComparator());
        if (workspace != null) {
            polls.addAll(Channel.getChannel().<AbstractPoll> getPublicationSet(AbstractPoll.class, member, true, workspace));
        } else {
            polls.addAll(Channel.getChannel().<AbstractPoll> getPublicationSet(AbstractPoll.class, member));
        }

        return Util.isEmpty(polls) ? null : polls.first();
    }
    
    /**
     * Returns the member's single stored vote on this poll, or null for anonymous visitors, since
     * their votes carry no author id to match.
     */
    public PollVote getMemberPollVote(AbstractPoll poll, Member member) {
        if (member == null) {
            return null;
        }
        String pollId = poll.getId();
        String memberId = member.getId();
        return (PollVote) HibernateUtil.queryUnique(PollVote.class, new String[] { POLL_ID_FIELD, "authorId" }, new String[] { pollId, memberId });
    }

    /**
     * Logged members are checked by counting stored votes under their author id. Anonymous
     * visitors have no such row, so the cookie named after the poll id in the current request is
     * used instead. A missing request or cookie array counts as not voted.
     */
    public boolean hasAlreadyVoted(AbstractPoll poll, Member member) {
        if (member != null) {
            String pollId = poll.getId();
            String memberId = member.getId();
            int voteCount = HibernateUtil.queryCount(PollVote.class, new String[] { POLL_ID_FIELD, "authorId" }, new String[] { pollId, memberId });
            return voteCount > 0;
        }

        // Retrieving Cookie for current poll
        HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
        if (request == null) {
            return false;
        }

        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return false;
        }

        for (int i = 0; i < cookies.length; i++) {
            if (cookies[i].getName().equals("jcms_poll_" + poll.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs one count query per option, keyed by the 1-based option index as a string, and sums the
     * counts for the total. For example, three options with 4, 0 and 2 votes give keys "1", "2",
     * "3" and a total of 6. A poll with no options yields an empty PollResult.
     */
    public PollResult getPollResult(AbstractPoll poll) {
        String[] options = poll.getOptions();

        if (Util.isEmpty(options)) {
            return new PollResult();
        }
        ObjectIntTreeMap results = new ObjectIntTreeMap();
        int voteCount = 0;
        for (int i = 0; i < options.length; i++) {
            int index = i + 1;
            int count = HibernateUtil.queryCount(PollVote.class, new String[] { POLL_ID_FIELD, VOTE_FIELD }, new Object[] { poll.getId(), index });
            results.inc(index + "", count);
            // Global count
            voteCount += count;
        }
        return new PollResult(results, voteCount);
    }

    /**
     * Marks the browser as having voted on the vote's poll so hasAlreadyVoted can detect anonymous
     * repeat votes. Nothing happens when the vote or its poll is null, when the current context
     * lacks a request or response, or when headers are already sent.
     */
    public void addCookie(PollVote vote) {
        if (vote == null) {
            return;
        }
        AbstractPoll poll = vote.getPoll();
        if (poll == null) {
            return;
        }
        JcmsContext context = Channel.getChannel().getCurrentJcmsContext();
        HttpServletRequest request = context.getRequest();
        HttpServletResponse response = context.getResponse();
        if (request == null || response == null) {
            logger.warn("Request or Response are null can't set cookie");
            return;
        }

        if (response.isCommitted()) {
            logger.warn("Response has been committed");
            return;
        }

        // Create cookie
        Cookie cookie = new Cookie("jcms_poll_" + poll.getId(), "true");
        // The cookie path is the web application root, so the browser sends the cookie back on
        // every page of the site, not only on the page that handled the vote.
        String contextPath = ServletUtil.getContextPath(request);
        String path = contextPath + "/";
        cookie.setPath(path);
        // About 30 days
        cookie.setMaxAge(30 * 24 * 60 * 60);
        // Add it to the response to store it
        HttpUtil.addCookie(response, cookie);
    }

    /**
     * True as soon as at least one vote is stored for the poll, whatever option it chose.
     */
    public boolean pollVotesExist(AbstractPoll poll) {
        int count = HibernateUtil.queryCount(PollVote.class, POLL_ID_FIELD, poll.getId());
        return count > 0;
    }

    /**
     * Returns null, not an empty list, for a null poll.
     */
    public List<PollVote> getPollVoteList(AbstractPoll poll) {
        if (poll == null) {
            return null;
        }
        // Retrieve all votes associated to this poll
        return HibernateUtil.query(PollVote.class, POLL_ID_FIELD, poll.getId());
    }

    /**
     * A null poll is ignored; otherwise every vote row carrying the poll id is removed in one
     * delete query.
     */
    public void deleteAllPollVotes(AbstractPoll poll) {
        if (poll == null) {
            return;
        }
        // Delete all votes associated to this poll
        HibernateUtil.deleteQuery(PollVote.class, POLL_ID_FIELD, poll.getId());
    }

    /**
     * Three checks in order: a logged member, a channel that accepts data writes, and the member's
     * publish right on the Poll class in the given workspace; failing any of them returns false.
     */
    public boolean canPublishPoll(Member member, Workspace workspace) {
        if (member == null) {
            return false;
        }

        // Data can't be created
        if (!Channel.getChannel().isDataWriteEnabled()) {
            return false;
        }

        // creation right on Poll can be checked directly by this call
        if (!member.canPublish(getPollClass(), workspace)) {
            return false;
        }
        return true;
    }

    /**
     * Results come back sorted by the supplied comparator; PollOptionResultComparator, for
     * example, puts the most voted option first. Each translated option gets one entry with its
     * 1-based index.
     */
    public Set<PollOptionResult> getPollOptionResultSet(AbstractPoll poll, Comparator<PollOptionResult> comp, String language) {
        Set<PollOptionResult> returnSet = new TreeSet<PollOptionResult>(comp);

        String[] options = poll.getOptions(language, true);
        // Options not translated skip this one.
        if (options == null) {
            return returnSet;
        }
        ObjectIntTreeMap optionsResult = PollManager.getInstance().getPollResult(poll).getMap();

        for (int i = 0; i < options.length; i++) {
            int index = i + 1;
            // Tally values are int arrays, so the count is read from element 0; options missing
            // from the tally count as 0 votes.
            int[] currentOptionResults = (int[]) optionsResult.get(index + "");
            Integer voteCount = currentOptionResults != null && currentOptionResults.length > 0 ? currentOptionResults[0] : 0;
            PollOptionResult por = new PollOptionResult(index, voteCount);
            returnSet.add(por);
        }
        return returnSet;
    }

    /**
     * Retrieve the first PortletPoll of the workspace collaborative space.
     */
    public PortletPoll getPortletPoll(Workspace workspace) {
        // Returns null when the workspace has no collaborative space or when that space holds no
        // PortletPoll.
        PortletCollection collaborativeSpace = workspace.getCollaborativeSpace();
        if (collaborativeSpace == null) {
            return null;
        }
        
        return (PortletPoll) collaborativeSpace.findFirstPortlet(PortletPoll.class);
    }
    
    /**
     * Adds the configured number of days to now; a property value of 7 gives a date seven days
     * ahead. A non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    public Date getExpirationDate() {
        Date date = new Date();
        String prop = Channel.getChannel().getProperty(EXPIRATION_DELAY_PROP);
        int expirationDelay = Util.notEmpty(prop) ? Integer.parseInt(prop) : DEFAULT_EXPIRATION_DELAY;
        Calendar c = Calendar.getInstance(); 
        c.setTime(date); 
        c.add(Calendar.DATE, expirationDelay);
        return c.getTime();
    }
    
    /**
     * Toggles a poll between open and closed through an update copy, so the change only takes
     * effect when performUpdate runs as the given member. Reopening sets status 0 and a new end
     * date from getExpirationDate; closing sets status 10 and ends the poll now.
     */
    public void switchPollStatus (Poll poll, Member loggedMember ) {
        // Do nothing on trashed polls
        if (isTrashed(poll)) {
            return;
        }
        
        Poll updatedPoll = (Poll) poll.getUpdateInstance();
        // If the poll is closed : it will be re-opened and the edate field will be updated
        if (poll.isClosed()) {
            updatedPoll.setPstatus(0);
            updatedPoll.setEdate(this.getExpirationDate());
        // If the poll is opened  : it will be closed
        } else {
            updatedPoll.setPstatus(10);
            updatedPoll.setEdate(new Date());
        }
        updatedPoll.performUpdate(loggedMember);
    }
    
    /**
     * Compares the poll status with the fixed value 1884; switchPollStatus leaves polls for which
     * this is true untouched.
     */
    public boolean isTrashed(Poll poll) {
        return poll.getPstatus() == 1884;
    }
    
    /**
     * Returns the plugin's own JSP when the workspace has no poll portlet or that portlet lacks
     * the collaborative-space application ability. Otherwise it returns the collaborative space
     * URL in the current user's locale, with the portlet id as the portlet parameter.
     */
    public String getAppDisplayUrl(Workspace workspace) {
        PortletPoll portletPoll = PollManager.getInstance().getPortletPoll(workspace);
        // The PortletPoll has not applicative view : return the type view instead
        if (portletPoll == null || !portletPoll.hasAbility("portlet.ability.jcmsplugin.collaborativespace.application")) {
            return "plugins/DBPollPlugin/jsp/app/dbpoll.jsp";
        }
        // Render collabspace app with a portletCanvas
        PortletCollection collaborativeSpace = (PortletCollection) workspace.getCollaborativeSpace();
        return collaborativeSpace.getDisplayUrl(Channel.getChannel().getCurrentUserLocale())+ "?portlet=" + portletPoll.getId();
    }

}
