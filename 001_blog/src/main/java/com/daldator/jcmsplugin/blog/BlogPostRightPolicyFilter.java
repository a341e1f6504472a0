/*
 * Adds blog-post rules to the platform's right checks. Read checks can only take access away,
 * while work and delete checks can grant it. For a member, read checks go to BlogManager; for a
 * group, they go to the post's blog. Posts without a blog keep the incoming answer in the read and
 * work checks.
 */
package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.policy.BasicRightPolicyFilter;

public class BlogPostRightPolicyFilter extends BasicRightPolicyFilter {

  private Channel channel;

  public BlogPostRightPolicyFilter() {
    super();
    this.channel = Channel.getChannel();
  }

  /**
   * True when pubclass is the configured post class or one of its supertypes.
   */
  public boolean callCanBeReadBy(Class pubclass) {
    return pubclass.isAssignableFrom(BlogManager.getPostClass());
  }

  /**
   * Never turns a refusal into a grant: previousBoolean is returned unless BlogManager refuses the
   * member.
   */
  public boolean canBeReadBy(boolean previousBoolean, Publication pub, Member loggedMember, boolean writeAccess) {
    if (!(pub instanceof AbstractBlogPost)) {
      return previousBoolean;
    }

    if (!previousBoolean) {
      return previousBoolean;
    }

    AbstractBlogPost blogPost = (AbstractBlogPost) pub;

    BlogManager mgr = BlogManager.getInstance();
    if (!mgr.canReadBlogPost(blogPost, loggedMember)) {
      return false;
    }

    return previousBoolean;
  }

  /**
   * A group is refused when the post's blog refuses it; posts without a blog keep previousBoolean.
   */
  public boolean canBeReadBy(boolean previousBoolean, Publication pub, Group group) {
    if (!(pub instanceof AbstractBlogPost)) {
      return previousBoolean;
    }

    if (!previousBoolean) {
      return previousBoolean;
    }

    AbstractBlogPost blogPost = (AbstractBlogPost) pub;

    AbstractBlog blog = blogPost.getBlog();
    if (blog == null) {
      return previousBoolean;
    }

    if (!blog.canBeReadBy(group)) {
      return false;
    }

    return previousBoolean;
  }

  @Override
  public boolean canWorkOn(boolean previousBoolean, Publication pub, Member loggedMember) {
    if (!(pub instanceof AbstractBlogPost)) {
      return previousBoolean;
    }

    AbstractBlogPost blogPost = (AbstractBlogPost) pub;
    AbstractBlog blog = blogPost.getBlog();

    // No-blog situation
    if (blog == null) {
      return previousBoolean;
    }

    // In a collaborative space, the post's author may work on it, even if previousBoolean was
    // false, when that author is a worker and a member of the workspace.
    if (pub.getWorkspace().isCollaborativeSpace()) {
      if (loggedMember.isWorker(pub.getWorkspace()) && JcmsUtil.isSameId(pub.getAuthor(), loggedMember)
          && loggedMember.belongsToWorkspace(pub.getWorkspace())) {
        return true;
      }
    }

    if (super.canWorkOn(previousBoolean, pub, loggedMember)) {
      return true;
    }

    // Final fallback: the right to work on the blog itself grants work on its posts.
    return loggedMember.canWorkOn(blog);
  }

  @Override
  public boolean canDeleteOther(boolean previousBoolean, Member loggedMember, Data data) {
    if (!(data instanceof AbstractBlogPost)) {
      return previousBoolean;
    }

    // post may be outside any blog
    AbstractBlog blog = ((AbstractBlogPost) data).getBlog();
    if (blog == null) {
      return super.canDeleteOther(previousBoolean, loggedMember, data);
    }

    // The author of a blogosphere blog may delete any post in that blog.
    if (blog.isInBlogosphere() && JcmsUtil.isSameId(blog.getAuthor(), loggedMember)) {
      return true;
    }

    return super.canDeleteOther(previousBoolean, loggedMember, data);
  }

}
