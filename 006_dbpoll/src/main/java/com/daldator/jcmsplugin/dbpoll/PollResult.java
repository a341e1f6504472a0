package com.daldator.jcmsplugin.dbpoll;

import com.daldator.util.ObjectIntTreeMap;

/**
 * Vote counts of a poll: option number ("1".."n") to count, and the total.
 */
public class PollResult {

    private final ObjectIntTreeMap map;
    private final int voteCount;

    public PollResult() {
        this(new ObjectIntTreeMap(), 0);
    }

    public PollResult(ObjectIntTreeMap results, int voteCount) {
        this.map = results;
        this.voteCount = voteCount;
    }

    public ObjectIntTreeMap getMap() {
        return map;
    }
}
