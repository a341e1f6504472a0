/*
 * Refuses action code 1 on a collaborative-space workspace while that workspace still carries
 * categories from the typology tree, and returns an error status that lists their names. Other
 * actions, non-workspace data, ordinary workspaces and a missing typology root all return OK at
 * once. When no typology category is in use, the parent check decides.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class WorkspaceTypologyDataController extends BasicDataController {

  @Override
  public ControllerStatus checkWrite(Data data, int action, Member m, boolean origin, Map params) {
    if (action != 1) {
      return ControllerStatus.OK;
    }
    if (!(data instanceof Workspace)) {
      return ControllerStatus.OK;
    }

    Workspace ws = (Workspace) data;
    if (!ws.isCollaborativeSpace()) {
      return ControllerStatus.OK;
    }

    Category typologyRoot = CSManager.getInstance().getTypologyRoot();
    if (typologyRoot == null) {
      return ControllerStatus.OK;
    }
    // The candidates are the root plus the categories from its getChildrenSet. Intersecting them
    // with the workspace categories gives those in use. Example: root R with children A and B, and
    // workspace categories {B, X}, gives used = {B}, so the message names only B.
    Set all = new TreeSet();
    all.addAll(typologyRoot.getChildrenSet());
    all.add(typologyRoot);
    Set used = Util.interSet(all, ws.getCatSet());
    if (Util.notEmpty(used)) {
      // The TreeSet sorts the names in the current user's language and drops duplicates before
      // they are joined with ", ".
      Set usedNames = new TreeSet();
      Iterator it = used.iterator();
      while (it.hasNext()) {
        Category cat = (Category) it.next();
        usedNames.add(cat.getName(channel.getCurrentUserLang()));
      }
      return new ControllerStatus(JcmsUtil.glp(channel.getCurrentUserLang(), "jcmsplugin.collaborativespace.msg.edit.workspace.typology-used", Util.join(usedNames, ", ")));
    }

    return super.checkWrite(data, action, m, origin, params);
  }

}
