// Stand-in for the host's WorkflowManager (not in the repo): the workflows the descriptors declare, by id, and
// the default one (a single published state).
package com.daldator.jcms;

import java.util.LinkedHashMap;
import java.util.Map;

public class WorkflowManager {

  public static final Workflow DEFAULT_WORKFLOW = new Workflow("default");

  static {
    DEFAULT_WORKFLOW.addState(new WFState(0, "wf.state.published"));
  }

  private static final WorkflowManager instance = new WorkflowManager();

  private final Map<String, Workflow> workflows = new LinkedHashMap<String, Workflow>();

  public static WorkflowManager getInstance() {
    return instance;
  }

  public void addWorkflow(Workflow wf) {
    workflows.put(wf.getId(), wf);
  }

  public Workflow getWorkflow(String id) {
    return "default".equals(id) ? DEFAULT_WORKFLOW : workflows.get(id);
  }
}
