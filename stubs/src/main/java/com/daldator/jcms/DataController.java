// Stand-in for the host's DataController (not in the repo): called by the write pipeline for the types it watches.
package com.daldator.jcms;

import java.util.Map;

public interface DataController {

  public ControllerStatus checkIntegrity(Data data);

  public ControllerStatus checkWrite(Data data, int op, Member member, boolean checkIntegrity, Map context);

  public void beforeWrite(Data data, int op, Member member, Map context);

  public void afterWrite(Data data, int op, Member member, Map context);

  public int getOrder();
}
