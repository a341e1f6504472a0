// Stand-in for the host's FavoriteWorkspaceManager (not in the repo): each member's favourite workspaces, in
// order, kept in the member's extra DB data "favorite-workspaces" (ids, comma separated).
package com.daldator.jcms.workspace;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FavoriteWorkspaceManager {

  private static final String EXTRA = "favorite-workspaces";
  private static final FavoriteWorkspaceManager instance = new FavoriteWorkspaceManager();

  public static FavoriteWorkspaceManager getInstance() {
    return instance;
  }

  /** The member's favourite workspaces, in order. */
  public List<Workspace> get(Member member) {
    return member == null ? new ArrayList<Workspace>() : JcmsUtil.stringToDataList(member.getExtraDBData(EXTRA), ",", Workspace.class);
  }

  /** Replaces the member's favourites by these, in this order. */
  public void set(Member member, Workspace[] workspaces) {
    member.setExtraDBData(EXTRA, Util.join(JcmsUtil.dataCollectionToIdList(Arrays.asList(workspaces)), ","));
  }

  public boolean isFavorite(Member member, Workspace ws) {
    return get(member).contains(ws);
  }

  /** Adds the workspaces at the end of the member's favourites. */
  public void add(Member member, Workspace... workspaces) {
    List<Workspace> list = get(member);
    for (Workspace ws : workspaces) {
      if (!list.contains(ws)) {
        list.add(ws);
      }
    }
    set(member, list.toArray(new Workspace[0]));
  }

  public void remove(Member member, Workspace... workspaces) {
    List<Workspace> list = get(member);
    list.removeAll(Arrays.asList(workspaces));
    set(member, list.toArray(new Workspace[0]));
  }
}
