// Stand-in for the host's JcmsFormHandler (not in the repo): a page bean that takes the thread's current
// page (request, response, logged member, workspace) when made; the page then calls its setters and validate().
package com.daldator.jcms.handler;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.workspace.Workspace;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JcmsFormHandler {

  protected static Channel channel = Channel.getChannel();

  protected HttpServletRequest request;
  protected HttpServletResponse response;
  protected Member loggedMember;
  protected boolean isLogged;
  protected String userLang;
  protected Workspace workspace;

  public JcmsFormHandler() {
    JcmsContext ctx = channel.getCurrentJcmsContext();
    request = ctx.getRequest();
    response = ctx.getResponse();
    loggedMember = ctx.getLoggedMember();
    isLogged = loggedMember != null;
    userLang = channel.getCurrentUserLang();
    workspace = ctx.getWorkspace();
  }

  public Member getLoggedMember() {
    return loggedMember;
  }

  /** Prepares the bean's values for the page; a page bean overrides it. */
  public void compute() {
  }

  /** Runs the handler's action; true when it was performed. */
  public boolean validate() throws IOException {
    return processAction();
  }

  public boolean processAction() throws IOException {
    return false;
  }

  public String glp(String key, Object... args) {
    return JcmsUtil.glp(userLang, key, args);
  }

  /** Leaves a warning for the next page in the session attribute warningMsg. */
  protected void setWarningMsgSession(String msg) {
    request.getSession().setAttribute("warningMsg", msg);
  }
}
