/*
 * Immutable pair of a 1-based poll option index and its vote count, built by
 * PollManager.getPollOptionResultSet and ordered by a comparator such as
 * PollOptionResultComparator.
 */
package com.daldator.jcmsplugin.dbpoll;

public class PollOptionResult {
    
    public static final String REVISION = "$Revision$";
    
    private int index;
    private int voteCount;
    
    public PollOptionResult(int optionIndex, int optionVoteCount) {
        this.index = optionIndex;
        this.voteCount = optionVoteCount;
    }

    public int getIndex() {
        return index;
    }

    public int getVoteCount() {
        return voteCount;
    }

    @Override
    public String toString() {
        return "PollOptionResult [index=" + index + ", voteCount=" + voteCount + "]";
    }    
    
}
