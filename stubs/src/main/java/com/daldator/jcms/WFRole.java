// Stand-in for the host's WFRole (not in the repo): a role declared by a workflow.
package com.daldator.jcms;

public class WFRole {

  private final String id;

  public WFRole(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
