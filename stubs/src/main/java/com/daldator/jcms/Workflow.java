// Stand-in for the host's Workflow (not in the repo): states (the first declared is the initial one), the
// transitions between them and the roles, as a descriptor declares them.
package com.daldator.jcms;

import com.daldator.jcms.workspace.Workspace;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Workflow {

  private final String id;
  private final Map<Integer, WFState> states = new LinkedHashMap<Integer, WFState>();
  private final Map<String, WFRole> roles = new LinkedHashMap<String, WFRole>();

  public Workflow(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void addState(WFState state) {
    states.put(state.getPstatus(), state);
  }

  public void addRole(WFRole role) {
    roles.put(role.getId(), role);
  }

  public WFState getState(int pstatus) {
    return states.get(pstatus);
  }

  public Set<WFState> getStateSet() {
    return new LinkedHashSet<WFState>(states.values());
  }

  public WFState getInitState() {
    return states.isEmpty() ? null : states.values().iterator().next();
  }

  public WFRole getRoleByRoleId(String roleId) {
    return roles.get(roleId);
  }

  /** The states the transitions of the state lead to. */
  public Set<WFState> getNextStateSet(Publication pub, Member member, WFState state, Workspace ws) {
    Set<WFState> set = new LinkedHashSet<WFState>();
    if (state != null) {
      for (Integer pstatus : state.getNextList()) {
        if (states.get(pstatus) != null) {
          set.add(states.get(pstatus));
        }
      }
    }
    return set;
  }

  @Override
  public String toString() {
    return "Workflow[" + id + "]";
  }
}
