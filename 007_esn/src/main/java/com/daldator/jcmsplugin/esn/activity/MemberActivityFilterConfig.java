/*
 * Holds a parsed filter configuration: the activity filters to keep, a set of workspaces, and
 * excludeWS, which marks whether activities in those workspaces are excluded. Both sets start
 * empty, never null. Getters return the live sets, and setters replace them by reference, so
 * callers share one set object.
 */
package com.daldator.jcmsplugin.esn.activity;

import com.daldator.jcms.workspace.Workspace;

import java.util.HashSet;
import java.util.Set;

public class MemberActivityFilterConfig {

  /** The activity filters configuration. */
  private Set<MemberActivityFilter> filterActivitySet = new HashSet<>();

  /** The workspace filter configuration. */
  private Set<Workspace> filterWSSet = new HashSet<>();
  /** Flag to exclude result if they belongs to filtered workspace. */
  private boolean excludeWS;

  public Set<MemberActivityFilter> getFilterActivitySet() {
    return filterActivitySet;
  }

  public void setFilterActivitySet(Set<MemberActivityFilter> filterActivitySet) {
    this.filterActivitySet = filterActivitySet;
  }

  public Set<Workspace> getFilterWSSet() {
    return filterWSSet;
  }

  public void setFilterWSSet(Set<Workspace> filterWSSet) {
    this.filterWSSet = filterWSSet;
  }

  public boolean isExcludeWS() {
    return excludeWS;
  }

  public void setExcludeWS(boolean excludeWS) {
    this.excludeWS = excludeWS;
  }
}
