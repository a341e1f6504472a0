package com.daldator.jcmsplugin.dbpoll;

import java.util.Comparator;

/**
 * Sorts by vote count descending, then index ascending. It never returns 0, so a TreeSet keeps
 * every element even when two share both values.
 */
public class PollOptionResultComparator implements Comparator<PollOptionResult> {

    public static final String REVISION = "$Revision$";

    @Override
    public int compare(PollOptionResult e1, PollOptionResult e2) {
        // Compare on value

        int intValue1 = e1.getVoteCount();
        int intValue2 = e2.getVoteCount();

        if (intValue1 > intValue2) {
            return -1;
        }
        if (intValue2 > intValue1) {
            return 1;
        }

        // Same Value so compare on index
        int id1 = e1.getIndex();
        int id2 = e2.getIndex();

        // The higher has to be after
        if (id1 > id2) {
            return 1;
        }
        if (id2 > id1) {
            return -1;
        }

        // Same index two different objects so return 1
        return 1;

    }
}
