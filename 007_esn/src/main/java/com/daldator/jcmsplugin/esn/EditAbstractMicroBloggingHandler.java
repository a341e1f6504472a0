/*
 * Base edit handler that lets creation go ahead only when the opMicroBlog flag parses as true.
 * Otherwise validateCreate returns false without running the parent's create checks.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.util.Util;

import java.io.IOException;

public abstract class EditAbstractMicroBloggingHandler extends EditPublicationHandler {

  /**
   * Raw form value; null or an unparsable string counts as false.
   */
  protected String opMicroBlog;

  @Override
  public boolean validateCreate() throws IOException {
    if (Util.toBoolean(opMicroBlog, false)) {
      return super.validateCreate();
    }
    return false;
  }

  public void setOpMicroBlog(String s) { opMicroBlog = s; }

}
