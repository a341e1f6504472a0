/*
 * Persistent record of one vote: the chosen option index, the poll it belongs to and, for
 * anonymous voters, the client address. The poll reference is transient; the stored poll id is
 * turned back into the poll object by setPollId. XML import and export carry the same three
 * fields: vote, poll and ip.
 */
package com.daldator.jcmsplugin.dbpoll;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;

import org.jdom.Element;

public class PollVote extends Data implements DBData {
    public PollVote() {
        super();
    }

    /**
     * Copy Constructor
     */
    public PollVote(PollVote other) {
        super(other);
        this.vote = other.vote;
        this.poll = other.poll;
        this.ip = other.ip;
    }

    @Override
    public void importXml(Element elt, ImportOptions io) {
        super.importXml(elt, io);
        setVote(ImportUtil.parseFieldInt(elt, "vote"));
        setPoll((AbstractPoll) ImportUtil.parseFieldData(elt, "poll"));
        setIp(ImportUtil.parseFieldText(elt, "ip"));
    }

    @Override
    public void exportXmlField(StringBuffer sb, int offset) {
        super.exportXmlField(sb, offset);
        // Not Collection member
        sb.append(ExportUtil.exportField(offset, "vote", vote));
        sb.append(ExportUtil.exportField(offset, "poll", poll));
        sb.append(ExportUtil.exportField(offset, "ip", ip));
    }

    /**
     * Defaults to 0, a value PollVoteHandler rejects as no option chosen.
     */
    protected int vote = 0;
    public int getVote() {
        return vote;
    }

    public void setVote(int vote) {
        this.vote = vote;
    }

    protected transient AbstractPoll poll;
    public AbstractPoll getPoll() {
        return this.poll;
    }

    /**
     * Clearing pollId makes getPollId fall back to the new poll's own id.
     */
    public void setPoll(AbstractPoll data) {
        pollId = null;
        poll = data;
    }

    protected transient String pollId;
    public String getPollId() {
        if (poll == null) {
            return pollId;
        }
        return poll.getId();
    }

    /**
     * Keeps the raw id and resolves the poll through the channel, so getPollId still returns the
     * id when it matches no poll.
     */
    public void setPollId(String dataId) {
        pollId = dataId;
        poll = (AbstractPoll) channel.getData(dataId);
    }

    protected String ip = "";
    public String getIp() {
        return this.ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
