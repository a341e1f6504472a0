// Stand-in for the host's BasicDataController (not in the repo): a data controller that accepts and changes nothing.
package com.daldator.jcms;

import java.util.Map;

public class BasicDataController implements DataController {

  protected Channel channel = Channel.getChannel();

  public ControllerStatus checkIntegrity(Data data) {
    return ControllerStatus.OK;
  }

  public ControllerStatus checkWrite(Data data, int op, Member member, boolean checkIntegrity, Map context) {
    return ControllerStatus.OK;
  }

  public void beforeWrite(Data data, int op, Member member, Map context) {
  }

  public void afterWrite(Data data, int op, Member member, Map context) {
  }

  public int getOrder() {
    return 0;
  }

  public static final int OP_CREATE = 0;
  public static final int OP_UPDATE = 1;
  public static final int OP_DELETE = 2;
}
