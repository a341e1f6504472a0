package com.daldator.jcmsplugin.collaborativespace.guest.selector;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.Set;

/**
 * Selects workspace with a group that the specified author can read. The group inside the selected
 * workspace must be readable by the specified author to be selected
 */
public class WithGroupWorkspaceSelector implements DataSelector {

  private Member opAuthor;

  public WithGroupWorkspaceSelector(Member opAuthor) {
    this.opAuthor = opAuthor;
  }

  @Override
  public boolean isSelected(Data d) {
    // data must be a Workspace, otherwise this cast throws ClassCastException.
    Workspace ws = (Workspace) d;
    Set<Group> grSet = ws.getGroupSet();
    boolean hasAtLeastOneGroup = false;

    // A null or empty group set leaves the workspace unselected.
    if (Util.notEmpty(grSet)) {
      for (Group g : grSet) {
        // One readable group is enough, so the loop stops at the first match.
        if (g.canBeReadBy(opAuthor)) {
          hasAtLeastOneGroup = true;
          break;
        }
      }
    }

    return hasAtLeastOneGroup;
  }
}
