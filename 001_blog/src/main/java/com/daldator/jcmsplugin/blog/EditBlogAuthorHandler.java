/*
 * Lets a logged member who can work on a blog make the selected authors that blog's blogger group.
 * processAction runs validateUpdate and calls performUpdate only if it passes, so blog, authors
 * and the opUpdate flag must be set by the form first. performUpdate first removes deselected
 * bloggers, then adds new ones. getAvailableAuthors lists current bloggers plus the selected
 * authors for display.
 */
package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

public class EditBlogAuthorHandler extends JcmsFormHandler {

  @Override
  public boolean processAction() throws IOException {
    if (validateUpdate()) {
      return performUpdate();
    }
    return false;
  }

  public boolean validateUpdate() throws IOException {
    // All five conditions must hold, so an empty author list or a missing blog fails validation
    // instead of emptying the group.
    if (channel.isDataWriteEnabled() && isLogged && opUpdate && blog != null && !Util.isEmpty(authors)) {
      if (blog.getBloggerGroup() == null) {
        return false;
      }
      // Check access
      if (!this.loggedMember.canWorkOn(blog)) {
        return false;
      }
      return true;
    }

    return false;
  }

  public boolean performUpdate() throws IOException {
    // Remove from the blogger group the members who are no longer selected
    Set<Member> allBlogger = new TreeSet<>();
    JcmsUtil.addData(allBlogger, Member.class, authors);

    // Members who are in the blogger group but not among the selected authors are removed. Each
    // change is made on the member's update instance and saved on behalf of the logged member.
    for (Member m : (Set<Member>) (Set) Util.subSet(blog.getBloggerGroup().getMemberSet(), allBlogger)) {
      m = (Member) m.getUpdateInstance();
      m.removeGroup(blog.getBloggerGroup());
      m.performUpdate(this.loggedMember);
    }

    // Add selected authors to the blogger group
    for (Member m : authors) {
      // Null entries are skipped, and members already in the group are left alone, so submitting
      // the same list again writes nothing.
      if (m != null && !Util.arrayContains(m.getGroups(), blog.getBloggerGroup())) {
        m = (Member) m.getUpdateInstance();
        m.addGroup(blog.getBloggerGroup());
        m.performUpdate(this.loggedMember);
      }
    }

    return true;
  }

  protected Member[]    authors     = new Member[0];

  String[]              __authorsStr  = null;

  protected AbstractBlog blog;

  protected boolean     opUpdate;

  public void setAuthors(String[] param) {
    this.authors = (Member[]) JcmsUtil.stringArrayToDataArray(Member.class, param);
  }

  public Member[] getAvailableAuthors() {
    TreeSet<Member> members = new TreeSet<>();
    members.addAll(blog.getBloggerGroup().getMemberSet());
    JcmsUtil.addData(members, Member.class, this.authors);
    return members.toArray(new Member[members.size()]);
  }

  public void setBlog(AbstractBlog blog) {
    this.blog = blog;
  }

  public void setOpUpdate(String crap) {
    this.opUpdate = true;
  }

}
