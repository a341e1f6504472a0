// Stand-in for the host's licence limits (not in the repo): the addpack limits of this stand-in allow no new workspace.
package com.daldator.jcms;

public class LimitController {

  /** Always refused: no licence allows a new workspace here. */
  public ControllerStatus checkWorkspaceLimit(boolean log) {
    ControllerStatus status = new ControllerStatus();
    status.setProp("msg.limit.workspace");
    return status;
  }

  /** Always refused: no licence allows a new collaborative space here. */
  public ControllerStatus checkCollaborativeSpaceLimit(boolean log) {
    ControllerStatus status = new ControllerStatus();
    status.setProp("msg.limit.collaborative-space");
    return status;
  }

  private static final LimitController instance = new LimitController();

  public static LimitController getInstance() {
    return instance;
  }
}
