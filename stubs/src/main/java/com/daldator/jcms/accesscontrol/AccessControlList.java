// Stand-in for the host's AccessControlList (not in the repo): a named set of ACL resources granted (or
// refused) explicitly; a group holds one and grants it to its members (Member.checkAccess).
package com.daldator.jcms.accesscontrol;

import com.daldator.jcms.Data;

import java.util.LinkedHashMap;
import java.util.Map;

public class AccessControlList extends Data {

  private String name;
  private boolean workspaceACL;
  private Map<String, Boolean> explicitAccessMap = new LinkedHashMap<String, Boolean>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isWorkspaceACL() {
    return workspaceACL;
  }

  public void setWorkspaceACL(boolean workspaceACL) {
    this.workspaceACL = workspaceACL;
  }

  public void clearExplicitAccessAuthorization() {
    explicitAccessMap.clear();
  }

  public void setExplicitAccessAuthorization(String resource, boolean authorized) {
    explicitAccessMap.put(resource, authorized);
  }

  /** Whether the resource is explicitly granted. */
  public boolean checkAccess(String resource) {
    return Boolean.TRUE.equals(explicitAccessMap.get(resource));
  }

  @Override
  public String getDataName(String lang) {
    return name;
  }
}
