/*
 * Holds a titled link with a URL, a description and a sort order, and validates it before it is
 * saved. The title must be present, and the URL must be non-empty and start with http, https, ftp
 * or mailto, in any letter case. Editing is also restricted through ESNManager.canEdit, which
 * checks the link's author against the current workspace.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.DBData;
import com.daldator.util.Util;

import java.util.Map;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Bean for user link
 */
public class MemberLink extends Data implements DBData {

  public static final String REVISION = "$Revision$";

  protected String           title;
  protected String           url;
  protected String           description;
  protected int              order;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public String toString() {
    return title;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getOrder() {
    return order;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  /**
   * The checks run in order and the first failure wins, each returning a new status with its own
   * message key, so a missing title hides any URL problem.
   */
  @Override
  public ControllerStatus checkIntegrity() {
    ControllerStatus cs = super.checkIntegrity();
    if (cs.hasFailed()) {
      return cs;
    }
    if (Util.isEmpty(title)) {
      cs = new ControllerStatus();
      cs.setProp("jcmsplugin.esn.link.msg.empty-title");
      return cs;
    }
    if (!checkPatternWebSite()) {
      cs = new ControllerStatus();
      cs.setProp("jcmsplugin.esn.link.msg.bad-url");
      return cs;
    }
    if (Util.isEmpty(url)) {
      cs = new ControllerStatus();
      cs.setProp("jcmsplugin.esn.link.msg.empty-url");
      return cs;
    }
    return ControllerStatus.OK;
  }

  /**
   * Compiled once when the class loads and shared by all instances; because of the trailing .*,
   * only the scheme prefix decides a full match.
   */
  static Pattern _webSitePattern;
  static {
    try {
      _webSitePattern = new Perl5Compiler().compile("^((http)|(https)|(ftp)|(mailto)):.*", Perl5Compiler.CASE_INSENSITIVE_MASK);
    } catch (MalformedPatternException e) {
      // Nothing
    }
  }

  public boolean checkPatternWebSite() {
    return Util.notEmpty(url) ? new Perl5Matcher().matches(url, _webSitePattern)
        : true;
  }
  
  /**
   * If the base check fails, its status is returned unchanged. Otherwise the workspace of the
   * current context is passed when a context exists, and null is passed when it does not.
   */
  @Override
  public ControllerStatus checkMember(int action, Member loggedMember, Map params) {
    ControllerStatus cs = super.checkMember(action, loggedMember, params);
    if (cs.hasFailed()) {
      return cs;
    }
    return ESNManager.getInstance().canEdit(loggedMember, getAuthor(true), channel.getCurrentJcmsContext() != null ? channel.getCurrentJcmsContext().getWorkspace() : null) ? ControllerStatus.OK : ControllerStatus.FORBIDDEN;
  }
}
