// Stand-in for the host's WSTypeEntry (not in the repo): how a workspace takes a type: its workflow and the
// categories offered to its publications.
package com.daldator.jcms.workspace;

import com.daldator.jcms.Workflow;

public class WSTypeEntry {

  private Workflow workflow;
  private String[] availableCategories;

  public WSTypeEntry(Workflow workflow, String[] availableCategories) {
    this.workflow = workflow;
    this.availableCategories = availableCategories;
  }

  public Workflow getWorkflow() {
    return workflow;
  }

  /** The ids of the categories offered to publications of the type. */
  public String[] getAvailableCategories() {
    return availableCategories;
  }
}
