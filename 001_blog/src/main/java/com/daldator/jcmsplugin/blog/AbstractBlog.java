package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Content;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcmsplugin.dbcomment.DBCommentManager;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the blog type: a publication kept in the store whose posts (database publications) point to it by
 * their blogId.
 */
public abstract class AbstractBlog extends Content {

  public AbstractBlog() {
    super();
  }

  public AbstractBlog(AbstractBlog other) {
    super(other);
  }

  public abstract String getDescription();

  public abstract void setDescription(String description);

  /** The group whose members may write in the blog, or null. */
  public abstract Group getBloggerGroup();

  /** True when the blog's workspace is the blogosphere. */
  public boolean isInBlogosphere() {
    return BlogManager.getInstance().isBlogInBlogosphere(this);
  }

  public boolean isAuthor(Member member) {
    return member != null && member.equals(getAuthor());
  }

  /** The posts of this blog, whatever their state. */
  public List<AbstractBlogPost> getBlogPostList() {
    return HibernateUtil.query(AbstractBlogPost.class, BlogConstants.BLOG_DB_ID_FIELD, getId());
  }

  /** The comments on this blog and on its posts. */
  public Set<Publication> getDBCommentSet() {
    Set<Publication> set = new LinkedHashSet<Publication>(DBCommentManager.getInstance().getDBCommentSet(this));
    for (AbstractBlogPost post : getBlogPostList()) {
      set.addAll(DBCommentManager.getInstance().getDBCommentSet(post));
    }
    return set;
  }

  /** The number of posts of this blog not yet published (negative state) that the member can read. */
  public int getAllBlogPostNotPublishedCount(Member member) {
    int count = 0;
    for (AbstractBlogPost post : getBlogPostList()) {
      if (post.getPstatus() < 0 && post.canBeReadBy(member)) {
        count++;
      }
    }
    return count;
  }
}
