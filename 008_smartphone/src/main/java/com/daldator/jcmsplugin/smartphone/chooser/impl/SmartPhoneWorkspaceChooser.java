/*
 * Searches workspaces by title for a smartphone chooser and returns one page sorted by name in the
 * user's language. getPageResult starts from the workspaces that Workspace.getAllWorkspaceSet
 * returns for the logged member. It keeps those whose title matches the query and that pass
 * AccessSelector, then slices the page in memory. AccessSelector looks up each workspace's
 * collaborative space through SmartPhoneManager and checks read access on it.
 */
package com.daldator.jcmsplugin.smartphone.chooser.impl;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.smartphone.SmartPhoneManager;
import com.daldator.jcmsplugin.smartphone.chooser.AbstractSmartPhoneChooser;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class SmartPhoneWorkspaceChooser extends AbstractSmartPhoneChooser<Workspace> {

  public SmartPhoneWorkspaceChooser(String query, Workspace workspace, Member loggedMember, String userLang) {
    super(query, workspace, loggedMember, userLang);
  }

  @Override
  public PageResult<Workspace> getPageResult(int start, int pageSize) {
    PageResult result = new PageResult();
    if (Util.isEmpty(getQuery())) {
      return result;
    }
    Set<Workspace> data = Workspace.getAllWorkspaceSet(getLoggedMember());
    Collection<Workspace> workspaceSet = new TreeSet<>(Workspace.getNameComparator(this.getUserLang()));
    workspaceSet.addAll(data);
    DataSelector selector = new Workspace.TitleSelector(getQuery(), this.getUserLang());
    // Chained with AND, so a workspace must match the title and also pass the access check.
    selector = new AndDataSelector(selector, new AccessSelector(getLoggedMember()));
    TreeSet<Workspace> tmpData = JcmsUtil.select(workspaceSet,
                                                 selector,
                                                 Workspace.getNameComparator(this.getUserLang()));
    if (Util.isEmpty(tmpData)) {
      return result;
    }
    int totalSize = Util.getSize(tmpData);
    // The same clamping applies: start 0, pageSize 20, total 3 gives all three workspaces.
    int maxPos = (pageSize + start) > totalSize ? totalSize : pageSize + start;
    result.setTotalSize(totalSize);
    result.setResultList(new ArrayList<>(tmpData).subList(start, maxPos));
    return result;
  }

  public static class AccessSelector implements DataSelector {
    private Member loggedMember;

    public AccessSelector(Member loggedMember) {
      this.loggedMember = loggedMember;
    }

    @Override
    public boolean isSelected(Data data) {
      // Data that is not a workspace is rejected, a workspace with no collaborative space is
      // accepted, and otherwise the result is whether the logged member can read that space.
      if (!(data instanceof Workspace)) {
        return false;
      }
      Workspace workspace = (Workspace) data;
      PortletCollection portletCollection = SmartPhoneManager.getInstance().getCollaborativeSpace(workspace);
      if (portletCollection == null) {
        return true;
      }
      return portletCollection.canBeReadBy(loggedMember);
    }
  }
}
