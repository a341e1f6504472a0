/*
 * Searches groups by name for a smartphone chooser, keeping those that pass Group.MemberSelector
 * for the logged member and, when a workspace filter is set, Group.WorkspaceSelector for it.
 * getPageResult picks candidate groups from the parent set, or from every group in the channel
 * when there are no parents. It sorts them by name in the user's language, filters them through
 * the chained selectors and slices one page in memory.
 */
package com.daldator.jcmsplugin.smartphone.chooser.impl;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.smartphone.chooser.AbstractSmartPhoneChooser;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class SmartPhoneGroupChooser extends AbstractSmartPhoneChooser<Group> {

    private Set<Group> parentGroupSet;
    private Workspace workspaceFilter;

    public SmartPhoneGroupChooser(String query, Workspace workspace, Member loggedMember, String userLang, Set<Group> parentGroupSet, Workspace workspaceFilter) {
        super(query, workspace, loggedMember, userLang);
        this.parentGroupSet = parentGroupSet;
        this.workspaceFilter = workspaceFilter;
    }

    @Override
    public PageResult<Group> getPageResult(int start, int pageSize) {
        PageResult result = new PageResult();
        if (Util.isEmpty(getQuery())) {
            return result;
        }
        Set<Group> data = null;
        // No parent groups means every Group in the channel is a candidate; one parent uses its
        // descendant set directly; several parents merge their descendant sets into a name-sorted
        // set.
        if (Util.isEmpty(parentGroupSet)) {
            data = Channel.getChannel().getDataSet(Group.class);
        } else if (parentGroupSet.size() == 1) {
            data = parentGroupSet.iterator().next().getDescendantSet();
        } else {
            data = new TreeSet<>(Group.getNameComparator(this.getUserLang()));
            for (Group parent : parentGroupSet) {
                data.addAll(parent.getDescendantSet());
            }
        }

        // Candidates are copied into a set sorted by name in the user's language before selection.
        Collection<Group> groupSet = new TreeSet<>(Group.getNameComparator(this.getUserLang()));
        groupSet.addAll(data);
        AndDataSelector selector = new AndDataSelector(new Group.NameSelector(getQuery()), new Group.MemberSelector(getLoggedMember()));

        if (workspaceFilter != null) {
            selector = new AndDataSelector(selector, new Group.WorkspaceSelector(workspaceFilter.getId()));
        }

        TreeSet<Group> tmpData = JcmsUtil.select(groupSet, selector, Group.getNameComparator(this.getUserLang()));
        int totalSize = Util.getSize(tmpData);
        // The page end is clamped to the total: start 0, pageSize 10, total 4 gives items 0 to 3.
        int maxPos = (pageSize + start) > totalSize ? totalSize : pageSize + start;
        result.setTotalSize(totalSize);
        result.setResultList(new ArrayList<>(tmpData).subList(start, maxPos));
        return result;
    }
}
