/*
 * Form handler behind vote and vote-removal requests. Request parameters fill the op flags, the
 * vote number and the poll; processAction then tries creation first and deletion second. Each
 * validation failure stores a localized warning in the session and stops the action. Creating
 * builds and writes a PollVote directly, while deleting removes the vote found for the logged
 * member during validation.
 */
package com.daldator.jcmsplugin.dbpoll;

import com.daldator.jcms.handler.EditDataHandler;
import com.daldator.util.Util;

import generated.Poll;

import java.io.IOException;

/**
 * This handler is used to create and delete a poll vote.
 */
public class PollVoteHandler extends EditDataHandler {

    protected boolean opVote;
    protected boolean opDelete;

    /**
     * Set by validateDelete and consumed by performDelete, so a deletion depends on validation
     * having run first in the same request.
     */
    protected PollVote voteToDelete;

    /**
     * @return the PollVote class
     */
    @Override
    public Class getDataClass() {
        return PollVote.class;
    }

    @Override
    public boolean processAction() throws IOException {
        // When both flags are set only the vote is attempted; deletion is reached only if creation
        // validation fails.
        if (validateCreate()) {
            return performCreate();
        }
        if (validateDelete()) {
            return performDelete();
        }
        return false;
    }

    public boolean validateCommonCreateUpdatePollVote() {
        return true;
    }

    @Override
    public boolean validateCreate() throws java.io.IOException {
        // Only vote case
        if (!opVote) {
            return false;
        }

        // Checks run in order: the vote parsed, an option was chosen, the poll is readable, the
        // vote lies within 1..options.length, the poll is open, and there is no prior vote. With
        // four options, for example, a vote of 5 is rejected with the choose-option message.
        if (!isVoteValidated) {
            request.getSession().setAttribute("warningMsg", glp("msg.edit.bad-number-format", "vote"));
            return false;
        }

        if (vote == 0) {
            request.getSession().setAttribute("warningMsg", glp("jcmsplugin.dbpoll.msg.choose-option"));
            return false;
        }

        // Poll processing
        if (poll == null || !poll.canBeReadBy(loggedMember)) {
            request.getSession().setAttribute("warningMsg", glp("msg.edit.bad-link-id", "poll"));
            return false;
        }

        String[] options = poll.getOptions();
        if (Util.isEmpty(options) || vote < 1 || vote > options.length) {
            request.getSession().setAttribute("warningMsg", glp("jcmsplugin.dbpoll.msg.choose-option"));
            return false;
        }

        if (poll.isClosed()) {
            request.getSession().setAttribute("warningMsg", glp("jcmsplugin.dbpoll.msg.closed-poll"));
            return false;
        }

        if (PollManager.getInstance().hasAlreadyVoted(poll, loggedMember)) {
            request.getSession().setAttribute("warningMsg", glp("jcmsplugin.dbpoll.msg.already-voted"));
            return false;
        }

        return true;
    }

    @Override
    public boolean performCreate() throws java.io.IOException {
       PollVote vote = new PollVote();
        vote.setAuthor(loggedMember);
        vote.setPoll(poll);
        vote.setVote(this.vote);
        if (loggedMember == null) {
            // Anonymous votes record the remote address, defaulted to an empty string and cut to
            // 255 characters; logged votes are identified by their author instead.
            vote.setIp(Util.truncate(Util.getString(request.getRemoteAddr(), ""), 255));
        }
        vote.performCreate(loggedMember); // Write now
        return true;
    }

    @Override
    public boolean validateDelete() {
        if (!opDelete) {
            return false;
        }

        // Deletion is allowed only on open polls and only for a vote stored under the logged
        // member; anonymous visitors always get the no-vote warning, because getMemberPollVote
        // returns null for them.
        if (poll == null) {
            setWarningMsgSession(glp("msg.edit.bad-link-id", "poll"));
            return false;
        }
        if (poll.isClosed()) {
            setWarningMsgSession(glp("jcmsplugin.dbpoll.msg.closed-poll"));
            return false;
        }

        PollVote vote = PollManager.getInstance().getMemberPollVote(poll, loggedMember);
        if (vote == null) {
            setWarningMsgSession(glp("jcmsplugin.dbpoll.msg.no-vote"));
            return false;
        }
        // Perfect validated!
        voteToDelete = vote;
        return true;
    }

    @Override
    public boolean performDelete() throws java.io.IOException {
        voteToDelete.checkAndPerformDelete(loggedMember);
        return true;
    }

    // ---- Operation fields

    public boolean opVote() {
        return opVote;
    }

    public void setOpVote(boolean opVote) {
        this.opVote = opVote;
    }

    public boolean opDelete() {
        return opDelete;
    }

    public void setOpDelete(boolean opDelete) {
        this.opDelete = opDelete;
    }

    // ---- Edition fields

    protected boolean isVoteValidated = true;

    /**
     * Chosen option index; it stays 0 when no value was set, which validateCreate treats as no
     * choice.
     */
    protected int vote = 0;

    protected AbstractPoll poll;

    protected String ip;

    /**
     * Surrounding whitespace is trimmed. Unparseable text leaves the vote unchanged and clears
     * isVoteValidated, which validateCreate reports as a bad number format.
     */
    public void setVote(String value) {
        try {
            this.vote = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            isVoteValidated = false;
        }
    }

    public void setPoll(String dataId) {
        this.poll = (Poll) channel.getData(dataId);
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

}
