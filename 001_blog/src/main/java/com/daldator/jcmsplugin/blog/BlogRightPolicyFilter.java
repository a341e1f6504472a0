package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.policy.BasicRightPolicyFilter;

/**
 * BlogRightPolicyFilter provides a modified {@link BlogRightPolicyFilter#canWorkOn(boolean, Publication, Member)} .
 */
public class BlogRightPolicyFilter extends BasicRightPolicyFilter {

  /**
   * Computes if the logged member can work on a blog instance.
   * 
   * @see com.daldator.jcms.policy.BasicRightPolicyFilter#canWorkOn(boolean, com.daldator.jcms.Publication,
   *      com.daldator.jcms.Member)
   */
  @Override
  public boolean canWorkOn(boolean previousBoolean, Publication pub, Member loggedMember) {

    if (!(pub instanceof AbstractBlog)) {
      return previousBoolean;
    }

    AbstractBlog blog = (AbstractBlog) pub;

    // Only admins, workspace admins and the blog author may work on a blogosphere blog
    if (loggedMember != null && blog.isInBlogosphere() && !loggedMember.isAdmin()
        && !pub.getWorkspace().isAdmin(loggedMember)) {
      // Other members are refused whatever previousBoolean says. A null logged member skips this
      // restriction.
      if (!JcmsUtil.isSameId(loggedMember, blog.getAuthor())) {
        return false;
      }
    }

    // Even allowed members still depend on the default rights computation.
    return super.canWorkOn(previousBoolean, pub, loggedMember);
  }

}
