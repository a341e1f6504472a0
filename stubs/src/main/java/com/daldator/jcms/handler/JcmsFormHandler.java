// Stand-in for the host's JcmsFormHandler (not in the repo): a page bean that takes the thread's current
// page (request, response, logged member, workspace) when made; the page then calls its setters and validate().
package com.daldator.jcms.handler;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.context.JcmsToastr;
import com.daldator.jcms.workspace.Workspace;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JcmsFormHandler extends com.daldator.jcms.context.JcmsJspContext {

  protected static Channel channel = Channel.getChannel();

  protected HttpServletRequest request;
  protected HttpServletResponse response;
  protected Member loggedMember;
  protected boolean isLogged;
  protected String userLang;
  protected java.util.Locale userLocale;
  protected boolean isAdmin;
  protected Workspace workspace;
  protected String redirect;
  private boolean forbidden;

  public JcmsFormHandler() {
    this(Channel.getChannel().getCurrentJcmsContext());
  }

  private JcmsFormHandler(JcmsContext ctx) {
    super(ctx.getRequest(), ctx.getResponse(), ctx.getLoggedMember());
    request = ctx.getRequest();
    response = ctx.getResponse();
    loggedMember = ctx.getLoggedMember();
    isLogged = loggedMember != null;
    userLang = channel.getCurrentUserLang();
    userLocale = new java.util.Locale(userLang);
    isAdmin = loggedMember != null && loggedMember.isAdmin();
    workspace = ctx.getWorkspace();
  }

  public Member getLoggedMember() {
    return loggedMember;
  }

  /** Prepares the bean's values for the page; a page bean overrides it. */
  public void compute() {
  }

  /** Prepares the handler once the page has set the posted values (before its action). */
  protected void init() {
  }

  /** Runs the handler's action (after init); true when it was performed. */
  public boolean validate() throws IOException {
    init();
    return processAction();
  }

  /** True when the page posted no parameter of this name. */
  public boolean isFieldMissing(String field) {
    return request == null || request.getParameter(field) == null;
  }

  /** The file uploaded in the field (the page puts it in the request attribute DocUploadInfo.ATTRIBUTE_PREFIX + field). */
  public Object getUploadedFile(String field, boolean checkType, boolean multiple) {
    return request == null ? null : request.getAttribute(com.daldator.jcms.upload.DocUploadInfo.ATTRIBUTE_PREFIX + field);
  }

  /** New documents of the class on the files uploaded in the field (one upload or an array of them; failed ones left out). */
  @SuppressWarnings("unchecked")
  protected <T extends com.daldator.jcms.FileDocument> java.util.List<T> getUploadedFileDocuments(String field, Class<T> clazz) {
    java.util.List<T> docs = new java.util.ArrayList<T>();
    Object upload = getUploadedFile(field, true, true);
    for (Object info : upload instanceof Object[] ? (Object[]) upload : new Object[] { upload }) {
      com.daldator.jcms.FileDocument doc = info == null ? null : ((com.daldator.jcms.upload.DocUploadInfo) info).getFileDocument(clazz);
      if (doc != null) {
        docs.add((T) doc);
      }
    }
    return docs;
  }


  public boolean processAction() throws IOException {
    return false;
  }

  /** The attributes of the page's body element (request attribute jcms.body-attributes). */
  @SuppressWarnings("unchecked")
  public java.util.Map<String, String> getBodyAttributes() {
    java.util.Map<String, String> map = (java.util.Map<String, String>) request.getAttribute("jcms.body-attributes");
    if (map == null) {
      request.setAttribute("jcms.body-attributes", map = new java.util.LinkedHashMap<String, String>());
    }
    return map;
  }

  public void addBodyAttributes(String name, String value) {
    getBodyAttributes().put(name, value);
  }

  /** A request attribute the page's ajax refreshes find again. */
  public void setAjaxRequestAttribute(String name, Object value) {
    request.setAttribute(name, value);
  }

  /** The page's title: the given one, else the site's name. */
  public String getPageTitle(String title) {
    return com.daldator.util.Util.notEmpty(title) ? title : channel.getProperty("channel.name", "");
  }

  /** The posted text without markup that could run in the page (script and event attributes); the field is not used. */
  public static String sanitize(Object field, String value) {
    return value == null ? null : value.replaceAll("(?is)<script.*?</script>", "").replaceAll("(?i)\\son\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*')", "");
  }

  public String glp(String key, Object... args) {
    return JcmsUtil.glp(userLang, key, args);
  }

  public String getUserLang() {
    return userLang;
  }

  /** Adds a message to those the page shows (JcmsContext.getMsgList of the request). */
  public void addMsg(JcmsMessage msg) {
    JcmsContext.getMsgList(request).add(msg);
  }

  /** Leaves a toastr in the session for the next page. */
  public void addToastr(JcmsToastr toastr) {
    JcmsContext.addToastrSession(request, toastr);
  }

  /** A hidden input carrying the value (none when the value is null). */
  public String getHiddenField(String name, String value) {
    return value == null ? "" : "<input type=\"hidden\" name=\"" + name + "\" value=\"" + JcmsUtil.escapeHtml(value) + "\" />";
  }

  /** One hidden input per value. */
  public String getHiddenField(String name, String[] values) {
    StringBuilder sb = new StringBuilder();
    for (String value : values == null ? new String[0] : values) {
      sb.append(getHiddenField(name, value));
    }
    return sb.toString();
  }

  /** The hidden fields a multi-step form carries from step to step; a plain handler has none. */
  public String getFormStepHiddenFields() {
    return "";
  }

  public HttpServletRequest getRequest() {
    return request;
  }

  public HttpServletResponse getResponse() {
    return response;
  }

  public boolean isLogged() {
    return isLogged;
  }

  public Workspace getWorkspace() {
    return workspace;
  }

  /** A hidden input carrying the boolean. */
  public String getHiddenField(String name, boolean value) {
    return getHiddenField(name, String.valueOf(value));
  }

  /** The context handed to the checks and writes the handler makes. */
  public java.util.Map getControllerContext() {
    return new java.util.HashMap();
  }

  /** True for an OK status; else its message is left as warning for the next page. */
  public boolean processStatus(com.daldator.jcms.ControllerStatus status) {
    if (status == null || !status.hasFailed()) {
      return true;
    }
    setWarningMsgSession(status.getMessage(userLang));
    return false;
  }

  /** Where the page goes once the action is done. */
  public String getRedirect() {
    return redirect;
  }

  public void setRedirect(String redirect) {
    this.redirect = redirect;
  }

  /** Sends the browser to the URL (kept as the handler's redirect). */
  public void sendRedirect(String url) throws IOException {
    redirect = url;
    if (response != null) {
      response.sendRedirect(url);
    }
  }

  /** Sends the browser to the display of the data (nowhere for none). */
  public void sendRedirect(com.daldator.jcms.Data data) throws IOException {
    if (data != null) {
      sendRedirect(data.getDisplayUrl(userLocale));
    }
  }

  /** Adds a style sheet to the page (request attribute header.css, in order). */
  public void addCSSHeader(String path) {
    addHeader("css", path);
  }

  /** Adds a script to the page (request attribute header.js, in order). */
  public void addJavaScript(String path) {
    addHeader("js", path);
  }

  @SuppressWarnings("unchecked")
  private void addHeader(String kind, String path) {
    if (request == null) {
      return;
    }
    java.util.Set<String> set = (java.util.Set<String>) request.getAttribute("header." + kind);
    if (set == null) {
      request.setAttribute("header." + kind, set = new java.util.LinkedHashSet<String>());
    }
    set.add(path);
  }

  /** Answers 403 to the page of this handler. */
  public void sendForbidden() throws IOException {
    sendForbidden(request, response);
  }

  /** Leaves an information for the next page in the session attribute infoMsg. */
  public void setInfoMsgSession(String msg) {
    request.getSession().setAttribute("infoMsg", msg);
  }

  /** Answers 403 to the page. */
  public void sendForbidden(HttpServletRequest request, HttpServletResponse response) throws IOException {
    forbidden = true;
    if (response != null) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }
  }

  /** True once sendForbidden was called. */
  public boolean isForbidden() {
    return forbidden;
  }

  /** Leaves a warning for the next page in the session attribute warningMsg. */
  public void setWarningMsg(String msg) {
    setWarningMsgSession(msg);
  }

  /** Leaves a warning for the next page in the session attribute warningMsg. */
  protected void setWarningMsgSession(String msg) {
    request.getSession().setAttribute("warningMsg", msg);
  }

  /** Adds an information message to those the page shows. */
  public void setInfoMsg(String msg) {
    addMsg(new JcmsMessage(JcmsMessage.Level.INFO, msg));
  }

  /** The workspace the page works in. */
  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }

  /** Leaves the message in the session for the next page. */
  public static void addMsgSession(HttpServletRequest request, com.daldator.jcms.context.JcmsMessage msg) {
    JcmsContext.addMsgSession(request, msg);
  }

  /** The posted values of a field in the main language (one value a language: the first). */
  public static String[] getMultilingualMainValueArray(com.daldator.jcms.TypeFieldEntry entry, String[] values) {
    return values == null || values.length == 0 ? values : new String[] { values[0] };
  }

  /** Sends the browser to the handler's redirect, when one is set. */
  public void sendRedirect() throws IOException {
    if (redirect != null) {
      sendRedirect(redirect);
    }
  }

  /** The page's title (request attribute "pageTitle"). */
  public void setPageTitle(String title) {
    if (request != null) {
      request.setAttribute("pageTitle", title);
    }
  }

  public String getContextPath() {
    return request == null ? "" : request.getContextPath();
  }

  public void setLoggedMember(Member member) {
    this.loggedMember = member;
    this.isLogged = member != null;
  }

  public void setRequest(HttpServletRequest request) {
    this.request = request;
  }

  public void setResponse(HttpServletResponse response) {
    this.response = response;
  }

  /** The posted value of a field in the main language (the first value). */
  public static String getMultilingualMainValue(com.daldator.jcms.TypeFieldEntry entry, String[] values) {
    return values == null || values.length == 0 ? null : values[0];
  }

  /** The posted values of a field in the other languages, by language. */
  public static java.util.HashMap<String, String> getMultilingualMLMap(com.daldator.jcms.TypeFieldEntry entry, String[] values) {
    java.util.HashMap<String, String> map = new java.util.HashMap<String, String>();
    java.util.List<String> langs = channel.getLanguageList();
    for (int i = 1; values != null && i < values.length && i < langs.size(); i++) {
      map.put(langs.get(i), values[i]);
    }
    return map;
  }

  /** Set by a handler when one of its op flags was posted. */
  protected boolean op;

  /** Each posted text sanitized (see sanitize(Object, String)). */
  public static String[] sanitize(Object field, String[] values) {
    if (values == null) {
      return null;
    }
    String[] result = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      result[i] = sanitize(field, values[i]);
    }
    return result;
  }
}
