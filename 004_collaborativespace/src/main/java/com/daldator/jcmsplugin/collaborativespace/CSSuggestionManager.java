/*
 * Builds ranked suggestions of collaborative spaces a member might join, and keeps each member's
 * list of dismissed suggestions. getSuggestionSet works out the member's colleagues and ignored
 * space IDs once. It passes both to a SuggestionSelector, which filters every CollaborativeSpace
 * in the channel, and to a CSAffinityComparator, which orders the result. Colleagues are the
 * people who share a non-model collaborative space with the member. ignoreSuggestion and
 * resetSuggestions edit the ignored IDs, which are stored on the member as one space-separated
 * string, and then flush the Hibernate session.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Util class to manage suggestions about collaborative spaces (aka Co.CS)
 * 
 */
public class CSSuggestionManager {

    /**
     * Member extra-DB data key whose value holds the ignored space IDs joined by single spaces;
     * getIgnoreCSSet reads it and ignoreSuggestion writes it.
     */
    private static final String IGNORED_SUGGESTION_MBR_EXTRADBDATA = "jcmsplugin.collaborativespace.suggestion.ignored";

    private static final CSSuggestionManager SINGLETON = new CSSuggestionManager();

    /**
     * Fetched once when the class loads and shared by every call to getSuggestionSet.
     */
    private static final Channel channel = Channel.getChannel();

    private CSSuggestionManager() {
        init();
    }

    public static CSSuggestionManager getInstance() {
        return SINGLETON;
    }

    private void init() {
    }

    /**
     * Non-static inner class: the short constructor calls the enclosing manager's getColleagueSet,
     * so each instance needs a CSSuggestionManager.
     */
    public class SuggestionSelector implements DataSelector {

        private Member mbr;
        private int threshold;
        private Set<Category> typologySet;
        private Set<Member> colleagueSet;
        private Set<String> ignoreSet;

        /**
         * Computes colleagues from mbr on every construction; getSuggestionSet uses the long form
         * instead, so the same set can also feed the comparator.
         */
        public SuggestionSelector(Member mbr, int threshold, Set<String> ignoreSet, Set<Category> typologySet) {
            this(mbr, getColleagueSet(mbr), ignoreSet, threshold, typologySet);
        }

        public SuggestionSelector(Member mbr, Set<Member> colleagues, Set<String> ignoreSet, int threshold,
                Set<Category> typologySet) {
            this.mbr = mbr;
            this.colleagueSet = colleagues;
            this.ignoreSet = ignoreSet;
            this.threshold = threshold;
            this.typologySet = typologySet;
        }

        @Override
        public boolean isSelected(Data data) {
            // Assumes every candidate is a CollaborativeSpace, since getSuggestionSet supplies
            // only data of that class; a null space or member selects nothing.
            CollaborativeSpace cs = (CollaborativeSpace) data;
            if (cs == null || (mbr) == null) {
                return false;
            }
            Workspace ws = cs.getWorkspace();

            if (ws.isClosed()) { // skip closed CS
                return false;
            }
            if (ws.isModel()) { // skip WK Model
                return false;
            }
            if (ignoreSet.contains(cs.getId())) { // skip ignored CS
                return false;
            }
            if (mbr.belongsToWorkspace(ws)) { // Mbr is already in workspace
                return false;
            }
            if (CSHelper.isSecret(cs)) { // skip secret CS
                return false;
            }
            // skip admin private sign up CS
            if (CSHelper.isPrivate(cs) && CSHelper.isAdminSignup(cs)) {
                return false;
            }
            // Has no right on it
            if (!cs.canBeReadBy(mbr)) {
                return false;
            }
            // check threshold
            if (threshold > 0
                    && (Util.getSize(Util.interSet(cs.getWorkspace().getMemberSet(), colleagueSet)) < threshold)) {
                // Rejected when fewer than threshold of the space's members are colleagues; a
                // threshold of 0 or below turns this check off. Example: threshold 2, members {A,
                // B, C} and colleagues {B, D} give an overlap of 1, so the space is dropped.
                return false;
            }
            // filter by topic
            if (Util.notEmpty(typologySet)) {
                // Passes if any typology in the set yields a non-empty descendant category set on
                // the space; only a non-empty typologySet applies this filter, and the first match
                // ends the loop.
                boolean ok = false;
                for (Category typology : typologySet) {
                    if (Util.notEmpty(cs.getDescendantCategorySet(typology, true))) {
                        ok = true;
                        break;
                    }
                }
                if (!ok) {
                    return false;
                }
            }

            return true;
        }

    }

    /**
     * return suggestion list for the given mbr
     */
    public SortedSet<CollaborativeSpace> getSuggestionSet(Member mbr, int threshold) {
        return getSuggestionSet(mbr, threshold, null);
    }

    /**
     * return suggestion ordered set for the given mbr
     */
    public SortedSet<CollaborativeSpace> getSuggestionSet(Member mbr, int threshold, Set<Category> typologySet) {
        // Returns null rather than an empty set when mbr is null or the channel holds no
        // collaborative spaces.
        if (mbr == null) {
            return null;
        }
        TreeSet<CollaborativeSpace> allCS = channel.getDataSet(CollaborativeSpace.class);
        if (allCS == null) {
            return null;
        }

        // Computed once here and shared by the selector and the comparator, so filtering and
        // ordering see the same colleagues.
        Set<Member> colleagues = getColleagueSet(mbr);
        Set<String> ignoreSet = getIgnoreCSSet(mbr);

        return JcmsUtil.select(allCS, new SuggestionSelector(mbr, colleagues, ignoreSet, threshold, typologySet),
                new CSAffinityComparator<>(colleagues));
    }

    public int getAffinity(Member mbr, CollaborativeSpace cs) {
        return getAffinity(getColleagueSet(mbr), cs);
    }

    /**
     * Affinity is the size of the overlap between the space's members and the colleagues; a null
     * space scores 0.
     */
    private int getAffinity(Set<Member> colleagues, CollaborativeSpace cs) {
        if (cs == null) {
            return 0;
        }
        return Util.getSize(Util.interSet(cs.getWorkspace().getMemberSet(), colleagues));
    }

    /**
     * return collaborator list for the given mbr
     */
    public Set<Member> getColleagueSet(Member mbr) {
        if (mbr == null) {
            return null;
        }
        Set<Workspace> mySpaces = (Set) mbr.getWorkspaceSet();
        if (mySpaces == null) {
            return null;
        }

        Set<Member> res = new HashSet();
        for (Workspace ws : mySpaces) {
            // Only non-model collaborative spaces contribute colleagues.
            if (!ws.isCollaborativeSpace() || ws.isModel()) {
                continue;
            }
            res.addAll((Set) ws.getMemberSet());
        }

        // remove the given mbr from collegues
        res.remove(mbr);

        return res;
    }

    /**
     * return a set of co.cs id ignored by the mbr
     */
    private Set<String> getIgnoreCSSet(Member mbr) {
        String data = mbr.getExtraDBData(IGNORED_SUGGESTION_MBR_EXTRADBDATA);
        // Always returns a new mutable HashSet, so ignoreSuggestion can add to it before writing
        // it back.
        if (Util.isEmpty(data)) {
            return new HashSet();
        } else {
            return new HashSet(Util.splitToList(data, " "));
        }
    }

    /**
     * ignore a suggestion for the mbr
     */
    public void ignoreSuggestion(Member mbr, CollaborativeSpace cs) {
        if (mbr == null || cs == null) {
            return;
        }

        Set<String> ignoreSet = getIgnoreCSSet(mbr);
        // Adding an ID that is already present leaves the set unchanged, so ignoring the same
        // space twice does not repeat it in the stored string.
        ignoreSet.add(cs.getId());
        mbr.setExtraDBData(IGNORED_SUGGESTION_MBR_EXTRADBDATA, Util.join(ignoreSet, " "));
        HibernateUtil.getSession().flush();
    }

    /**
     * reset the list of ignored suggestion for a a mbr
     */
    public void resetSuggestions(Member mbr) {
        if (mbr == null) {
            return;
        }

        // Once the key is removed, getIgnoreCSSet returns an empty set, so every previously
        // ignored space can be suggested again.
        mbr.removeExtraDBData(IGNORED_SUGGESTION_MBR_EXTRADBDATA);
        HibernateUtil.getSession().flush();
    }
}
