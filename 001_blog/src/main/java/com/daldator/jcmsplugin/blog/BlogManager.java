package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Category;
import com.daldator.jcms.CategoryRight;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Form;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.WFState;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.tracking.ReaderTrackerManager;
import com.daldator.jcms.wiki.WikiRenderer;
import com.daldator.jcms.workspace.WSTypeEntry;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.dbcomment.AbstractDBComment;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import generated.Blog;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;

/**
 * Singleton class that holds some methods to manage the data (Blog, BlogPost) of
 * the plugin.
 */
public class BlogManager implements JPropertiesListener, DBConstants {
  
  private static final Logger LOGGER = Logger.getLogger(BlogManager.class);
  
  private static final Channel CHANNEL = Channel.getChannel();
  
  private static final String GENERATED_BLOG_CLASSNAME = "generated.Blog";
  private static final String GENERATED_BLOG_POST_CLASSNAME = "generated.BlogPost";
  private static final String GENERATED_BLOG_REQUEST_CLASSNAME = "generated.BlogRequest";
  
  public static final String VIRTUAL_POSTCAT  = "$id.BlogPost.tags";
  
  public static final String VIRTUAL_BLOGMODEL  = "$id."+ Blog.class.getSimpleName() + ".model";
  
  protected static final String CREATE_BLOGOSPHERE_PROP = "jcmsplugin.blog.create-blogosphere";
  
  private static final String AGREEMENT_REQUIRED_PROP = "jcmsplugin.blog.agreement.required";
  private static final String AGREEMENT_PUB_PROP = "$id.jcmsplugin.blog.agreement.terms.pub";
  private static final String AGREEMENT_FIELD_PROP = "jcmsplugin.blog.agreement.terms.field";
  
  /**
   * Static initializers run in textual order, so this line must stay below CHANNEL and the
   * property-name constants. The constructor reads properties and registers a listener through
   * CHANNEL, which would still be null if this line moved above it.
   */
  private static final BlogManager SINGLETON = new BlogManager();
  
  private boolean isAgreementRequired = false;  
  private Publication agreementPub;
  
  private BlogManager() {
    init();
  }
  
  public static BlogManager getInstance() {
    return SINGLETON;
  }
  
  private void init() {
    initProperties();
    CHANNEL.addPropertiesListener(this);
  }
  
  private void initProperties() {
    // Both values are re-read on every property change, so toggling the requirement or pointing
    // the id property at another publication takes effect without a restart. An id that resolves
    // to nothing leaves agreementPub null, which turns the check off.
    isAgreementRequired = CHANNEL.getBooleanProperty(AGREEMENT_REQUIRED_PROP, false);
    agreementPub = CHANNEL.getPublication(CHANNEL.getProperty(AGREEMENT_PUB_PROP));
  }

  /**
   * Called by the channel after properties change, because the constructor registered this
   * instance as a listener.
   */
  public void propertiesChange(JProperties properties) {
    initProperties();
  }
  
  /**
   * Cached after the first successful lookup by name through the channel.
   */
  private static Class<Publication> blogClass = null;
  
  /**
   * Return the <code>generated.Blog</code> class. 
   * @return the class, or <code>null</code> if it cannot be found.
   */
  public static Class<Publication> getBlogClass() {
    // A failed lookup leaves the cache null, so the next call retries and logs the warning again.
    // Callers must handle a null class.
    if (blogClass == null) {
      try {
        blogClass = (Class<Publication>) CHANNEL.getClass(GENERATED_BLOG_CLASSNAME);
      }  catch(ClassNotFoundException ex) {
        getBlogPlugin().getLogger().warn(GENERATED_BLOG_CLASSNAME + " not found: " + ex.getMessage());
      }
    }
    return blogClass;
  }
  
  private static Class<Publication> postClass = null;
  
  /**
   * Return the <code>generated.BlogPost</code> class. 
   * @return the class, or <code>null</code> if it cannot be found.
   */
  public static Class<Publication> getPostClass() {
    if (postClass == null) {
      try {
        postClass = (Class<Publication>) CHANNEL.getClass(GENERATED_BLOG_POST_CLASSNAME);
      } catch(ClassNotFoundException ex) {
        getBlogPlugin().getLogger().warn(GENERATED_BLOG_POST_CLASSNAME + " not found: " + ex.getMessage());
      }
    }
    return postClass;
  }
  
  private static Class<Publication> blogRequestClass = null;
  public static Class<Publication> getBlogRequestClass() {
    if (blogRequestClass == null) {
      try {
        blogRequestClass = (Class<Publication>) CHANNEL.getClass(GENERATED_BLOG_REQUEST_CLASSNAME);
      } catch(ClassNotFoundException ex) {
        getBlogPlugin().getLogger().warn(GENERATED_BLOG_REQUEST_CLASSNAME + " not found: " + ex.getMessage());
      }
    }
    return blogRequestClass;
  }
  
  /**
   * Returns a <code>Set</code> of the blogs available to the member
   * <code>Member member</code>, restricted to the given workspace <code>Workspace workspace</code>
   * if it is not <code>null</code>.
   * 
   * @param member - A member of which we want to find the blogs.
   * @param workspace - The workspace. Can be <code>null</code>.
   * @return A <code>Set</code> containing the blogs.
   */
  public Set getLastBlogSet(Member member, Workspace workspace) {
    Set set = null;
    if (workspace == null)
      set = CHANNEL.getPublicationSet(AbstractBlog.class, member);
    else
      set = CHANNEL.getPublicationSet(AbstractBlog.class, member, true, workspace);
    return set;
  }
  
  /**
   * Return the blog posts seen by the viewer, restricted to the given workspace
   * if it is not <code>null</code>.
   * 
   * @param sortField
   * @param asc
   * @param startPos
   * @param pageSize
   * @param viewer
   * @param ws
   *          if null, no workspace restriction is applied
   * 
   */
  public PageResult getBlogPostPageResult(String sortField, boolean asc, int startPos, int pageSize, Member viewer, Workspace ws) {
    BlogPostQueryBuilder bpqb = new BlogPostQueryBuilder();
    bpqb.loggedMember(viewer)
      .start(startPos)
      .pageSize(pageSize)
      .sort(sortField)
      .reverse(!asc)
      .pstatus(0);
  
    if (ws != null) {
      bpqb.workspace(ws);
    }
    return bpqb.getResults();
  }
  
  /**
   * @return the blog posts written by the viewer that belong to a blog.
   */
  public PageResult getBlogosphereMemberBlogPostPageResult(String sortField, boolean asc, int startPos, int pageSize, Member viewer) {
    // Get default publication criteria
    PublicationCriteria pubCriteria = getBlogPostPubCriteria(viewer);
    pubCriteria.setFirstResult(startPos);
    pubCriteria.setMaxResults(pageSize);
    pubCriteria.setOrder(sortField);
    pubCriteria.setAscendingOrder(!asc);
    
    // Filter on blogs that are not null
    Criterion blogNotNull = Restrictions.isNotNull("blogId");
    // Viewer is the author of blogPost
    Criterion authorIs = Restrictions.eq("authorId", viewer.getId());
    
    // Combine the two criteria
    pubCriteria.setCustomCriterion(HibernateUtil.buildAndCriterion(blogNotNull, authorIs));

    // No pstatus filter is set here, so only the read-rights check from getBlogPostPubCriteria
    // limits the result.
    return HibernateUtil.queryPublication(pubCriteria);
  }
  
  /**
   * Return the number of blog posts written by <code>author</code> in the blog
   * <code>blog</code> (or in any blog if <code>blog</code> is <code>null</code>),
   * as seen by the viewer.
   * 
   * @param author
   *          The author of the posts.
   * @param viewer
   *          The viewer.
   * @param blog
   *          The blog.
   * @return the number of blog posts for that author, or -1 if the viewer is <code>null</code>.
   */
  public int getMemberBlogPostCount(Member author, Member viewer, AbstractBlog blog) {
    // The value -1 separates "no viewer" from a real count of zero. Callers that test with > 0
    // treat both the same way.
    if (viewer == null) {
      return -1;
    }

    // Get default publication criteria
    PublicationCriteria pubCriteria = getBlogPostPubCriteria(viewer);
    
    // Filter on blogs that are not null
    Criterion blogNotNull = Restrictions.isNotNull("blogId");
    // Given member is the author of blogPost
    Criterion authorIs = Restrictions.eq("authorId", author.getId());

    // Combine the two criteria
    Criterion blogCrit = HibernateUtil.buildAndCriterion(blogNotNull, authorIs);
    
    if (blog != null) {
      // Filter on a blog
      blogCrit = HibernateUtil.buildAndCriterion(Restrictions.eq("blogId", blog.getId()), blogCrit);
    }
    
    pubCriteria.setCustomCriterion(blogCrit);
    
    return HibernateUtil.queryCount(pubCriteria.buildCriteria(true));
  }
  
  /**
   * Return the blog posts written by <code>author</code> in the blog
   * <code>blog</code> (or in any blog if <code>blog</code> is <code>null</code>),
   * as seen by the viewer.
   * 
   * @param sortField
   *          The sort field.
   * @param asc
   *          ascending order.
   * @param startPos
   * @param pageSize
   * @param author
   *          The author of the posts.
   * @param viewer
   *          The viewer.
   * @param blog
   *          The blog.
   * @return the blog posts for that author, or <code>null</code> if the author is <code>null</code>.
   */
  public PageResult getMemberBlogPostPageResult(String sortField, boolean asc, int startPos, int pageSize, Member author, Member viewer, AbstractBlog blog) {
    if (author == null) {
      return null;
    }
    
    PublicationCriteria pubCriteria = getBlogPostPubCriteria(viewer);
    pubCriteria.setFirstResult(startPos);
    pubCriteria.setMaxResults(pageSize);
    pubCriteria.setOrder(sortField);
    pubCriteria.setAscendingOrder(!asc);
    // Only pstatus 0 is included. getBlogosphereMemberBlogPostPageResult and
    // getMemberBlogPostCount set no pstatus filter and rely on the read-rights check alone.
    pubCriteria.setPstatusArray(new int[] { 0 });
    pubCriteria.setIncludePstatus(true);
    
    if (blog != null) {
      pubCriteria.setCustomCriterion(HibernateUtil.buildAndCriterion(HibernateUtil.buildAndCriterion(Restrictions.isNotNull("blogId"), Restrictions.eq("blogId", blog.getId())), Restrictions.eq("authorId", author.getId())));
    } else {
      pubCriteria.setCustomCriterion(HibernateUtil.buildAndCriterion(Restrictions.isNotNull("blogId"), Restrictions.eq("authorId", author.getId())));
    }
    
    return HibernateUtil.queryPublication(pubCriteria);
  }
  
  /**
   * Return the blog posts written by <code>author</code> in the given blogs,
   * as seen by the viewer.
   * 
   * @param sortField
   *          The sort field.
   * @param asc
   *          ascending order.
   * @param startPos
   * @param pageSize
   * @param author
   *          The author of the posts.
   * @param viewer
   *          The viewer.
   * @param blogs
   *          The blogs.
   * @return the blog posts for that author on these blogs, or <code>null</code>
   *         if there is no blog or no author.
   */
  public PageResult getMemberBlogPostPageResult(String sortField, boolean asc, int startPos, int pageSize, Member author, Member viewer, Set<AbstractBlog> blogs) {
    // Null, not an empty page, is returned when there is no blog or no author. The check also
    // keeps an empty id collection out of the IN restriction below.
    if (Util.isEmpty(blogs) || author == null)
      return null;
    
    PublicationCriteria pubCriteria = getBlogPostPubCriteria(viewer);
    pubCriteria.setFirstResult(startPos);
    pubCriteria.setMaxResults(pageSize);
    pubCriteria.setOrder(sortField);
    pubCriteria.setAscendingOrder(!asc);
    pubCriteria.setPstatusArray(new int[] { 0 });
    pubCriteria.setIncludePstatus(true);
    
    pubCriteria.setCustomCriterion(HibernateUtil.buildAndCriterion(HibernateUtil.buildAndCriterion(Restrictions.isNotNull("blogId"),
                                                                                                  Restrictions.in("blogId",
                                                                                                                  JcmsUtil.dataCollectionToIdSet(blogs))),
                                                                   Restrictions.eq("authorId", author.getId())));
    
    return HibernateUtil.queryPublication(pubCriteria);
  }
  
  /**
   * @return the blog posts of the blogosphere workspace.
   */
  public PageResult getMembersBlogPostPageResult(String sortField, boolean asc,
                                                  int startPos, int pageSize, Member viewer) {
    // Filter on blogosphere workspace
    SimpleExpression wsCriterion = Restrictions.eq("workspaceId",
                                                   CHANNEL.getProperty("$id.jcmsplugin.blog.blogosphere"));
    // Get default publication criteria
    PublicationCriteria pubCriteria = getBlogPostPubCriteria(viewer);
    pubCriteria.setFirstResult(startPos);
    pubCriteria.setMaxResults(pageSize);
    pubCriteria.setOrder(sortField);
    pubCriteria.setCustomCriterion(wsCriterion);
    pubCriteria.setAscendingOrder(!asc);
    pubCriteria.setPstatusArray(new int[] { 0 });
    pubCriteria.setIncludePstatus(true);

    return HibernateUtil.queryPublication(pubCriteria);
  }
  
  /**
   * Return true if the blog is referenced in the blogosphere, that is if the
   * workspace <code>blog.getWorkspace</code> is the blogosphere workspace.
   * 
   * @param blog - a <code>generated.Blog</code> object.
   * @return <code>true</code> if the blog is in the blogosphere.
   */
  public boolean isBlogInBlogosphere(AbstractBlog blog) {
    boolean ret = false;
    
    String blogosphereWSId = CHANNEL.getProperty("$id.jcmsplugin.blog.blogosphere");
    
    if (blogosphereWSId != null && blog.getWorkspace() != null && blogosphereWSId.equals(blog.getWorkspace().getId()))
      ret = true;
    
    return ret;
  }
  
  /**
   * Return <code>true</code> iff the member is linked to a <code>generated.Blog</code>
   * object referred in the blogosphere workspace.
   * 
   * @param member
   * @return <code>true</code> if the member <code>member</code> has published a blog
   *         in the blogosphere.
   */
  public boolean memberHasBlog(Member member) {
    if (member == null)
      return false;
    
    String blogosphereWSId = CHANNEL.getProperty("$id.jcmsplugin.blog.blogosphere");
    Workspace blogosphereWS = CHANNEL.getWorkspace(blogosphereWSId);
    
    if (blogosphereWS == null)
      return false;
    
    Set blogosphereWSPublicationBlogSet = blogosphereWS.getPublicationSet(AbstractBlog.class);
    Set memberPublicationSet = member.getPublicationSet(); 

    // Any of the member's publications that is also a blog of the blogosphere workspace counts.
    return !Util.interSet(memberPublicationSet, blogosphereWSPublicationBlogSet).isEmpty(); 
  }
  
  /**
   * Return the blog that belongs to the member <code>member</code> and is referenced
   * in the blogosphere.
   * 
   * @param member
   * @return a blog that is published in the blogosphere.
   */
  public AbstractBlog getMemberBlog(Member member) {
    if (member == null)
      return null;
    
    String blogosphereWSId = CHANNEL.getProperty("$id.jcmsplugin.blog.blogosphere");
    Workspace blogosphereWS = CHANNEL.getWorkspace(blogosphereWSId);
    
    if (blogosphereWS == null)
      return null;
    
    Set blogosphereWSPublicationBlogSet = blogosphereWS.getPublicationSet(AbstractBlog.class);
    
    Set memberPublicationSet = member.getPublicationSet();
    
    // With several matching blogs, the first one in the intersection's iteration order is
    // returned.
    return (AbstractBlog) Util.getFirst(Util.interSet(memberPublicationSet, blogosphereWSPublicationBlogSet));
  }
  
  /**
   * Return the list of the blog posts written by the member.
   * 
   * @param member - The author.
   * @return The list of his blog posts.
   */
  public List<Publication> getMemberBlogPostList(Member member) {
    if (member == null)
      return Collections.emptyList();
    
    // Get default publication criteria
    PublicationCriteria pubCriteria = getBlogPostPubCriteria(member);

    // Filter on member
    pubCriteria.setCustomCriterion(Restrictions.eq("authorId", member.getId()));

    return HibernateUtil.queryPublication(pubCriteria).getResultList();
  }
  
  /**
   * Return the blogs where the user <code>member</code> has written blog posts.<br/>
   * Note that only the blogs that the <code>reader</code> <code>Member</code> can read
   * are returned.
   * 
   * @param member
   *          The author.
   * @param reader
   *          The reader (may differ from the author).
   * @return The blogs where the author has written.
   */
  public Set<AbstractBlog> getMemberBlogSet(Member member, Member reader) {
    if (member == null || reader == null)
      return Collections.emptySet();
    
    Criteria criteria = HibernateUtil.getSession().createCriteria(getPostClass());
    criteria.add(Restrictions.eq("authorId", member.getId()));
    // Grouping on blogId yields one row per blog the author wrote in. The query is marked
    // cacheable, so repeated calls can be served from Hibernate's query cache when it is enabled.
    criteria.setProjection(Projections.distinct(Projections.groupProperty("blogId")));
    criteria.setCacheable(true);
    
    List list = criteria.list();
    if (Util.isEmpty(list))
      return Collections.emptySet();

    Set<AbstractBlog> blogSet = new HashSet<AbstractBlog>();
    
    for (Object object : list) {
      String blogStr = String.valueOf(object);
      Publication blog = CHANNEL.getPublication(blogStr);
      // Rows that do not resolve to an AbstractBlog readable by reader are skipped, such as those
      // of posts without a blog.
      if (!(blog instanceof AbstractBlog) || !blog.canBeReadBy(reader))
        continue;
      
      blogSet.add((AbstractBlog)blog);
    }
    
    return blogSet;
  }
  
  /**
   * Return the blogs where the user <code>member</code> has written blog posts. Always
   * return an empty set if the given member is <code>null</code>.
   * 
   * @param member A member.
   * @return The blogs where he has written.
   */
  public Set<AbstractBlog> getMemberBlogSet(Member member) {
    if (member == null)
      return Collections.emptySet();
    
    Criteria criteria = HibernateUtil.getSession().createCriteria(getPostClass());
    criteria.add(Restrictions.eq("authorId", member.getId()));
    criteria.setProjection(Projections.distinct(Projections.groupProperty("blogId")));
    criteria.setCacheable(true);
    
    if (Util.isEmpty(criteria.list()))
      return Collections.emptySet();
    
    Set<AbstractBlog> blogSet = new HashSet<AbstractBlog>();
    
    // Unlike the two-argument overload, no read-right filter is applied here. Every resolved id is
    // cast to AbstractBlog.
    for (Object object : criteria.list()) {
      String blogStr = String.valueOf(object);
      AbstractBlog blog = (AbstractBlog) CHANNEL.getPublication(blogStr);
      if (blog == null)
        continue;
      
      blogSet.add(blog);
    }
    
    return blogSet;
  }
  
  /**
   * Return the blogs that are accessible to the member <code>member</code>.
   * 
   * @param member
   * @return the set of blogs that can be seen by the member.
   */
  public TreeSet<AbstractBlog> getBlogSet(Member member) {
    return CHANNEL.getPublicationSet(AbstractBlog.class, member);
  }
  
  /**
   * Return <code>true</code> iff the user has checked the option 'Mark all Comments as
   * Read' of the comments box, in which case the targets of the comments are tracked
   * as read by the member.
   * 
   * @param ctx
   *          the JSP context
   * @param comments
   *          the comment list
   * @param member
   *          the member
   */
  public boolean processMarkAllCommentAsRead(JcmsJspContext ctx, List<AbstractDBComment> comments, Member member) {
    if (ctx == null) {
      return false;
    }
    HttpServletRequest request = ctx.getRequest();
    if (request == null) {
      return false;
    }
    if (member == null) {
      return false;
    }
    // The finally flush runs on every exit from the try: an early false, a true after tracking, or
    // an exception thrown by tracking.
    try {
      boolean markAllCommentAsRead = false; 
      // When the parameter is absent the flag stays false. When it is present, it is parsed with
      // false as the default.
      if (HttpUtil.hasParameter(request, "opMarkAllAsRead")) {
        markAllCommentAsRead = HttpUtil.getBooleanParameter(request, "opMarkAllAsRead", false);
      }
      
      if (markAllCommentAsRead && Util.notEmpty(comments)) {
        for (AbstractDBComment comment : comments) {
          Publication targetContent = comment.getTargetContent();
          ReaderTrackerManager.getInstance().track(targetContent, member);
        }
        // The finally block flushes the session a second time after this flush.
        HibernateUtil.getSession().flush();
        return true;
      }
      return false;
    } finally {
      HibernateUtil.getSession().flush();
    }
  }
  
  /**
   * Check if the agreement is required and is signed by the member.<br/>
   * 
   * @param member
   *          The checked member.
   * @return <code>true</code> if the member has accepted the charter, if it is not
   *         required or if there is not any charter referenced.
   */
  public boolean checkAgreement(Member member) {
    // An acceptance is valid only when it was recorded strictly after the charter's last update,
    // so editing the charter makes every member accept again. Example: accepted at 1,000 ms with
    // the charter updated at 2,000 ms returns false; accepted at 3,000 ms returns true.
    if (isAgreementRequired && agreementPub != null) {
      // The value is the millisecond string written by acceptAgreement. A non-numeric value makes
      // parseLong throw NumberFormatException.
      String date = member.getExtraDBData("jcmsplugin.blog.agreement.date");
      if (date != null) {
        // Compare the date of acceptance and the latest update date of the charter
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.parseLong(date));
        if (calendar.getTime().after(agreementPub.getUdate())) {
          return true;
        }
      }
      return false;
    }
    // Without the requirement flag, or without a resolvable charter publication, every member
    // passes.
    return true;
  }
  
  /**
   * Set the member's date of acceptance.
   * 
   * @param member - The member who accepted the charter.
   * @see #checkAgreement(Member)
   */
  public void acceptAgreement(Member member) {
    member.setExtraDBData("jcmsplugin.blog.agreement.date", String.valueOf(System.currentTimeMillis()));
  }
  
  /**
   * @param lang The lang in which we need the title.
   * @return The charter's title translated in <code>lang</code> if it exists. Else,
   *         the key <code>jcmsplugin.blog.agreement.title</code> is translated in <code>lang</code> and is returned.
   */
  public String getAgreementTitle(String lang) {
    if (agreementPub == null)
      return JcmsUtil.glp(lang, "jcmsplugin.blog.agreement.title");
    
    return agreementPub.getTitle(lang);
  }
  
  /**
   * Return the charter text or a default label if there is not any accessible charter.
   * 
   * @param locale - The locale to use to translate the default label if needed.
   * @return The charter's text or a default translated label if there is not any charter.
   */
  public String getAgreementText(Locale locale) {
    String text = JcmsUtil.glp(locale == null ? "" : locale.getLanguage(), "jcmsplugin.blog.agreement.text", AGREEMENT_PUB_PROP, AGREEMENT_FIELD_PROP);
    if (agreementPub == null)
      return text;
    
    String fieldName = CHANNEL.getProperty(AGREEMENT_FIELD_PROP);
    try {
      text = agreementPub.getFieldValue(fieldName, locale == null ? "" : locale.getLanguage()).toString();
    } catch (NoSuchFieldException ex) {
      LOGGER.warn("Cannot access field '" + fieldName + "' for publication '" + agreementPub + "': " + ex.getMessage());
      return text;
    }
    
    if (CHANNEL.getTypeFieldEntry(agreementPub.getClass(), fieldName).isFieldWiki()) {
      text = WikiRenderer.wiki2html(text, locale, null);
    }
    return text;
  }
  
  /**
   * @param blog The AbstractBlog.
   * @return The given blog, with a root category set if it is in the blogosphere and had none.
   */
  public AbstractBlog initBlog(AbstractBlog blog) {
    // Only the given instance is changed. Nothing here persists the new category list, so the
    // caller must store the blog.
    if (isBlogInBlogosphere(blog)) {
      // A blogosphere blog gets its own category when it has none
      if (Util.isEmpty(blog.getCategorySet())) {
        Category rootCat = createMemberBlogCategory(blog, blog.getAuthor());
        blog.setCategories(new Category[] { rootCat });
      }
    }
    return blog;
  }
  
  /**
   * Find the root category of the blog. If the blog is in the blogosphere and has no
   * category, one may be created.
   * @return the first category of the blog, or the workspace blog root category if there is none. 
   */
  public Category getBlogRootCategory(AbstractBlog blog, boolean isAutoCreate) {
    if (blog == null)  {
      return null;
    }
    
    Category rootCategory = (Category) Util.getFirst(blog.getCategorySet());
    // With isAutoCreate false no category is created here and the blog is left unchanged.
    if (rootCategory == null && isBlogInBlogosphere(blog)) {
      if (isAutoCreate) {
        rootCategory = createMemberBlogCategory(blog, blog.getAuthor());
      } 
      if (rootCategory != null) {
        // Set the created category the blog's root category
        AbstractBlog updateBlog = (AbstractBlog) blog.getUpdateInstance();
        updateBlog.setCategories(new Category[] { rootCategory });
        updateBlog.performUpdate(blog.getAuthor());
      }
    }
    
    if (rootCategory == null) {
      // if blog does not have any category, we take the
      // workspace blog category root.
      rootCategory = getWorkspaceBlogCategoryRoot(blog.getWorkspace());
    }
    
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("[getBlogRootCategory({0}, {1})] return {2} for {3}",
                                        blog.getId(), isAutoCreate, 
                                        JcmsUtil.dataToString(rootCategory),
                                        JcmsUtil.dataToString(blog)));
    }
    
    return rootCategory;
  }
  
  /**
   * Same as {@link #getBlogRootCategory(AbstractBlog, boolean)} but <code>isAutoCreate</code> is <code>true</code>.
   */
  public Category getBlogRootCategory(AbstractBlog blog) {
    return getBlogRootCategory(blog, true);
  }
  
  /**
   * Return the categories of the post <code>post</code>. 
   */
  public Set<Category> getBlogPostCategorySet(AbstractBlogPost post) {
    if (post == null) {
      return Collections.emptySet();
    }
    return post.getCategorySet();
  }
  
  /**
   * Return the categories of the post <code>post</code> that are readable by the member <code>member</code>.
   */
  public Set<Category> getBlogPostCategorySet(AbstractBlogPost post, Member member) {
    if (post == null) {
      return Collections.emptySet();
    }
    TreeSet<Category> categoryList = post.getCategorySet();
    JcmsUtil.applyDataSelector(categoryList, new Category.AuthorizedSelector(member));
    return categoryList;
  }
  
  /**
   * Return true if the workspace is the blogosphere workspace, false
   * otherwise
   * 
   * @return whether the workspace is the blogosphere Workspace
   */
  public boolean isWorkspaceBlogosphere(Workspace ws) {
    // This is a reference comparison, so it relies on getWorkspace returning the same instance for
    // a given id. When the blogosphere property resolves to no workspace, a null ws makes this
    // true.
    return ws == getBlogosphereWorkspace();
  }
  
  /**
   * Get the blogosphere Workspace object
   * 
   * @return the blogosphere Workspace
   */
  public Workspace getBlogosphereWorkspace() {
    final String wsId = CHANNEL.getProperty( "$id.jcmsplugin.blog.blogosphere");
    return CHANNEL.getWorkspace(wsId);
  }
  
  /**
   * Get the category where the blogosphere's blogs' categories must be inserted.
   * 
   * @return the category that is Blogosphere rootCategory.
   */
  public Category getBlogosphereRootCategory() {
    String cid = CHANNEL.getProperty("$id.jcmsplugin.blog.blogosphere.category.root");
    return CHANNEL.getCategory(cid);
  }
  
  /**
   * Return the category's root of a <code>Workspace</code> used to store all the blogs.
   * 
   * @param ws
   *          The workspace.
   * @return The category's root of the blogs in the workspace.
   */
  public Category getWorkspaceBlogCategoryRoot(Workspace ws) {
    // The search runs in order. First come the workspace's own categories, matched by the stored
    // workspace id. Then their direct children, matched by resolving the stored id to the same
    // workspace instance. Then all descendants, matched by id again. The first match wins. If none
    // is found, a new root is created as the default admin, so this getter can write.
    if (isWorkspaceBlogosphere(ws)) {
      return getBlogosphereRootCategory();
    }
    
    Set categories = ws.getCatSet();
    
    Set childrenSet = new HashSet();
    Set descendantSet = new HashSet();
    for (Iterator iter = categories.iterator(); iter.hasNext();) {
      Category category = (Category) iter.next();
      
      if (category.getExtraData("jcmsplugin.blog.workspace-root") != null && category.getExtraData("jcmsplugin.blog.workspace-root").equals(ws.getId())) {
        return category;
      }
      childrenSet.addAll(category.getChildrenSet());
      descendantSet.addAll(category.getDescendantSet());
    }
    
    for (Iterator iter = childrenSet.iterator(); iter.hasNext();) {
      Category category = (Category) iter.next();
      if (category.getExtraData("jcmsplugin.blog.workspace-root") != null) {
        String wsId = category.getExtraData("jcmsplugin.blog.workspace-root");
        Workspace workspaceRoot = CHANNEL.getWorkspace(wsId);
        if (workspaceRoot == ws) {
          return category;
        }
      }
    }
    
    for (Iterator iter = descendantSet.iterator(); iter.hasNext();) {
      Category category = (Category) iter.next();
      if (category.getExtraData("jcmsplugin.blog.workspace-root") != null && category.getExtraData("jcmsplugin.blog.workspace-root").equals(ws.getId())) {
        return category;
      }
    }
    
    // This is reached only when no category carries the marker. The created category gets the
    // marker, so later calls find it instead of creating another one when its parent is one of the
    // workspace's categories.
    return createWorkspaceBlogRootCategory(ws, CHANNEL.getDefaultAdmin());
  }
  
  /**
   * Create a category root for a workspace that stores the blogs of this workspace. 
   * 
   * @param ws
   * @param actor
   * @return the created category
   */
  public Category createWorkspaceBlogRootCategory(Workspace ws, Member actor) {
    Category category = new Category();
    // The new root hangs under the first category of the workspace's category set.
    category.setParent((Category) Util.getFirst(ws.getCatSet()));
    category.setExtraData("jcmsplugin.blog.workspace-root", ws.getId());
    category.setAuthor(actor);
    // Example: a workspace titled "Sales" yields the name "Sales - Blogs".
    String title = ws.getTitle(ws.getLanguage(), true) + " - Blogs";
    category.setName(title);
    category.setNameML(buildI8NMap(title));
    category.performCreate(actor);
    
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("[createWorkspaceBlogRootCategory] Generate category {0} in {1} for {2}",
                                        JcmsUtil.dataToString(category),
                                        JcmsUtil.dataToString(ws),
                                        JcmsUtil.dataToString(actor)));
    }
    
    return category;
  }
  
  /**
   * Create a translation map (i18n).
   */
  public HashMap<String,String> buildI8NMap(String s) {
    // Only "en" and "fr" are filled, both with the same text. Other languages get no entry.
    HashMap<String,String> map = new HashMap<String,String>();
    map.put("en", s);
    map.put("fr", s);
    return map;
  }
  
  /**
   * Create a category on the fly to store blog posts in the blog's workspace.
   * 
   * @param blog - The <code>generated.Blog</code> for which a category will be created.
   * @return the created <code>Category</code> if it is possible to create the category.
   */
  public Category createBlogCategory(AbstractBlog blog) {
    // Null is returned both when the blog already has categories and when creation is refused.
    // Callers cannot tell the two cases apart.
    if (Util.isEmpty(blog.getCategorySet())) {
      Category wsRootCat = getWorkspaceBlogCategoryRoot(blog.getWorkspace());
      if (wsRootCat == null) {
        return null;
      }
      Category category = new Category();
      // Names are set only for "en" and "fr", taken from the blog title in each.
      category.setName("en", blog.getTitle("en"));
      category.setName("fr", blog.getTitle("fr"));

      category.setAuthor(blog.getAuthor());
      category.setParent(wsRootCat);

      // The category is checked and created as the default admin. The blog's author is only
      // recorded as its author.
      ControllerStatus status = category.checkCreate(CHANNEL.getDefaultAdmin());
      if (!status.isOK()) {
        LOGGER.warn(MessageFormat.format("#createBlogCategory() - Category cannot be created on {0}: {1}", JcmsUtil.dataToString(blog), status.getMessage(CHANNEL.getLanguage())));
        return null;
      }
      category.performCreate(CHANNEL.getDefaultAdmin());
      return category;  
      
    }
    return null;
  }
  
  /**
   * Create a category that will store only blogs of a member <code>member</code>.
   * 
   * @param blog - The <code>generated.Blog</code> for which a category will be created.
   * @param member - The member who owns the blog.
   * @return the created <code>Category</code> if it is possible to create the category.
   */
  public Category createMemberBlogCategory(AbstractBlog blog, Member member) {
    Member admin = CHANNEL.getDefaultAdmin();
    String lang = CHANNEL.getLanguage();
    
    Category category = null;
    
    // Nothing is created for a blog that already has categories, and null is then returned.
    if (Util.isEmpty(blog.getCategorySet())) {
      Category bdpCat = CHANNEL.getCategory("$id.jcmsplugin.blog.blogosphere.category.root");
      if (Util.isEmpty(bdpCat)) {
        LOGGER.warn(JcmsUtil.glp(lang, "jcmsplugin.blog.warning.blogosphere-root-cat"));
        return null;
      }
      
      category = new Category();
      category.setName("en", blog.getTitle("en"));
      category.setName("fr", blog.getTitle("fr"));
      category.setAuthor(blog.getAuthor());
      category.setParent(bdpCat);

      ControllerStatus cs = category.checkCreate(admin);
      if (!cs.isOK()) {
        String msg = cs.getMessage(lang);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(MessageFormat.format("[createMemberBlogCategory({0}, {1})] failed for mbr {2}: {3}",
                                            blog.getId(), 
                                            JcmsUtil.getId(member), 
                                            JcmsUtil.dataToString(member), 
                                            msg));
        }
        LOGGER.warn(msg);
        return null;
      }
      category.performCreate(admin);
      
      // add the new category to the categories the author can use
      Member m = new Member(blog.getAuthor());
      if (m.getUseCategoryMode() == 2) {
        m.setUseCategoryMode(0);
      }
      Set useCategorySet = m.getUseCategorySet();
      TreeSet newUseCategorySet = new TreeSet();
      if (Util.notEmpty(useCategorySet)) {
        newUseCategorySet.addAll(useCategorySet);
      }
      // The new category goes into a fresh set, so the member's existing set is not modified in
      // place.
      newUseCategorySet.add(category);
      m.setUseCategorySet(newUseCategorySet);
      
      // add the manage category right
      addMemberManageCategoryRights(category, m, admin);
      
      cs = m.checkUpdate(admin);
      // The category created above is not removed when this check fails; null is still returned.
      if (!cs.isOK()) {
        LOGGER.warn(cs.getMessage(lang));
        return null;
      }
      m.performUpdate(admin);
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("[createMemberBlogCategory({0}, {1})] return {2} for mbr {3}",
                                        blog.getId(), 
                                        JcmsUtil.getId(member), 
                                        JcmsUtil.dataToString(category),
                                        JcmsUtil.dataToString(member)));
    }
    return category;
  }
  
  /**
   * Grant root 'manage category' right.
   * 
   * @param cat The root category
   * @param m The member who owns the blog.
   * @param creator Who is performing the category add right
   */
  private void addMemberManageCategoryRights(Category cat, Member m, Member creator) {
    // Without an existing category right, a new one rooted at cat is created. Otherwise cat is
    // merged into the existing roots and the mode is set to 0.
    CategoryRight right = (CategoryRight) m.getRight(Category.class, false);

    HashSet roots = new HashSet();
    roots.add(cat);
    if (right == null) {
      right = new CategoryRight(roots, 0, true, true, true, creator, null);

      // The member's map is replaced by a copy holding the new right only when the member already
      // has a map.
      if (m.getRightFromClassMap() != null) {
        Map map = new HashMap(m.getRightFromClassMap());
        map.put(Category.class.getName(), right);
        m.setRightFromClassMap(map);
      }

      ControllerStatus cs = right.checkCreate(creator);
      if (!cs.isOK()) {
        LOGGER.warn(cs.getMessage(CHANNEL.getLanguage()));
        return;
      }
      right.performCreate(creator);
    } else {
      if (Util.notEmpty(right.getRoots())) {
        roots.addAll(right.getRoots());
      }
      // The changes go to a new CategoryRight built from the existing one, which is then checked
      // and updated by creator.
      right = new CategoryRight(right);
      right.setMode(0);
      right.setRoots(roots);
      ControllerStatus cs = right.checkUpdate(creator);
      if (!cs.isOK()) {
        LOGGER.warn(cs.getMessage(CHANNEL.getLanguage()));
        return;
      }
      right.performUpdate(creator);
    }
  }
  
  /**
   * Add categories to a parent category.
   * @param parent
   * @param names comma separated names of the categories to create
   * @param member
   * @return the status of the first failed creation, or OK
   */
  public ControllerStatus addCat(Category parent, String names, Member member) {
    // Empty input returns null rather than ControllerStatus.OK.
    if (Util.isEmpty(names)) {
      return null;
    }
    String[] tagArray = Util.split(names, ",");
    
    int nextOrder = 0;
    // Children are read only for a custom-ordered node parent. last() would throw
    // NoSuchElementException on an empty set.
    if (parent.isCustomOrder() && parent.isNode()) {
      TreeSet<Category> childrenSet = new TreeSet<Category>(Category.getOrderComparator(member.getLanguage()));
      childrenSet.addAll(parent.getChildrenSet());
      Category lastChild = childrenSet.last();
      // Example: children ordered 0, 1 and 4 give three new categories the orders 5, 6 and 7.
      nextOrder = lastChild.getOrder() + 1;
    }
    
    for (int i = 0 ; i < tagArray.length ; ++i) {
      Category cat = new Category();
      // Each name is trimmed, so "a, b ,c" creates "a", "b" and "c".
      cat.setName(tagArray[i].trim());
      cat.setParent(parent);
      cat.setAuthor(member);
      
      if (parent.isCustomOrder()) {
        cat.setOrder(nextOrder++);
      }
      ControllerStatus status = cat.checkCreate(member);
      // Creation stops at the first refused category. Categories created before it stay.
      if (status.hasFailed()) {
        return status;
      }
      cat.performCreate(member);
    }
    
    return ControllerStatus.OK;
  }
  
  /**
   * Returns whether the given <code>Member</code> have made a <code>BlogRequest</code> in
   * the blogosphere, that is if he wanted to create a blog in the blogosphere.<br/>
   * The method returns <code>true</code> even if the request is rejected.<br/>
   * Note: if the blogosphere ID is not valid or if the data are not accessible, the
   * method will return <code>false</code>.
   * 
   * @param member
   *          The member that may have done a <code>BlogRequest</code>.
   * @return True if the member has made a <code>BlogRequest</code>.
   */
  public boolean hasMemberMadeRequest(Member member) {
    if (member == null)
      return false;
    
    Workspace blogosphere = CHANNEL.getWorkspace("$id.jcmsplugin.blog.blogosphere");
    if (blogosphere == null)
      return false;

    // Any request counts, whatever its workflow state, including a rejected one.
    return HibernateUtil.queryCount(getBlogRequestClass(),
                                    new String[] { "workspaceId", "submitMemberId" },
                                    new String[] { blogosphere.getId(), member.getId() })
                                    > 0;
  }
  
  /**
   * Return <code>true</code> if the <code>BlogRequest</code> for the member
   * <code>member</code> in the blogosphere is rejected.
   * 
   * @param member
   *          The member that may have his <code>BlogRequest</code> rejected.
   * @return <code>true</code> if his request is rejected.
   */
  public boolean isMemberRequestRejected(Member member) {
    Workspace blogosphere = CHANNEL.getWorkspace("$id.jcmsplugin.blog.blogosphere");
    if (blogosphere == null)
      return false;
    
    List requestList = HibernateUtil.query(getBlogRequestClass(),
                                           new String[] { "workspaceId", "submitMemberId" },
                                           new String[] { blogosphere.getId(), member.getId()});
    // Only the first request found is examined. If a member has several, the result depends on
    // query order.
    Form f = (Form) Util.getFirst(requestList);
    if (f != null && f.getWFState().getPstatus() == 50)
      return true;
    
    return false;
  }
  
  /**
   * Return <code>true</code> if the <code>BlogRequest</code> for the member
   * <code>member</code> in the blogosphere is accepted.
   * 
   * @param member
   *          The member that may have his <code>BlogRequest</code> accepted.
   * @return <code>true</code> if his request is accepted.
   */
  public boolean isMemberRequestAccepted(Member member) {
    Workspace blogosphere = CHANNEL.getWorkspace("$id.jcmsplugin.blog.blogosphere");
    if (blogosphere == null)
      return false;
    
    List requestList = HibernateUtil.query(getBlogRequestClass(),
                                           new String[] { "workspaceId", "submitMemberId" },
                                           new String[] { blogosphere.getId(), member.getId()});
    // As in isMemberRequestRejected, only the first request found decides the result.
    Form f = (Form) Util.getFirst(requestList);
    if (f != null && f.getWFState().getPstatus() == 60)
      return true;
    
    return false;
  }
  
  /**
   * Create a <code>generated.Blog</code> when we accept a <code>BlogRequest</code> in
   * the blogosphere.
   * 
   * @param title
   *          The title of the blog.
   * @param description
   *          Its description.
   * @param author
   *          The author.
   * @param creator
   *          The creator of the blog if it is not the author's.
   * @return The blog created or <code>null</code> if there is an error.
   */
  public AbstractBlog createBlogFromRequest(String title,
                                            String description,
                                            Member author,
                                            Member creator) {
    AbstractBlog blog = null;
    try {
      // A missing generated class, a failed instantiation or a failed create all land in the catch
      // below, which logs a warning instead of rethrowing.
      blog = (AbstractBlog) getBlogClass().getDeclaredConstructor().newInstance((Object[]) null);
      
      blog.setTitle(title);
      blog.setDescription(description);
      blog.setWorkspace(getBlogosphereWorkspace());
      blog.setAuthor(author);
      blog.setPdate(new Date());
      
      // Attache l'auteur du blog au groupe pour être la liste des auteurs potentiels
      Group chkGroup = CHANNEL.getGroup("$id.jcmsplugin.blog.blogger.group-attendees");
      // The author joins the attendees group, updated by the default admin, before the blog itself
      // is created.
      Member m = (Member) author.clone();
      m.addGroup(chkGroup);
      m.performUpdate(CHANNEL.getDefaultAdmin());
      
      blog.performCreate(creator);
            
    } catch(Exception ex) {
      LOGGER.warn("Cannot instantiate class " + GENERATED_BLOG_CLASSNAME, ex);
      blog = null;
    }
    
    return blog;
  }
  
  /**
   * Check from the Workspace <code>ws</code>, the <code>Workflow</code> of the
   * <code>BlogPost</code> of the blog <code>blog</code> and if <code>member</code> can edit and
   * publish a blog post in <code>ws</code> if the 'Draft' state (-100, if it
   * exists) is included in the states reachable from the initial state.
   * 
   * @param ws
   *          The workspace of the <code>blog</code>.
   * @param blog
   *          The blog of the post.
   * @param member
   *          The member who tries to create a post.
   * @return <code>true</code> if he can create or update a draft of blog post.
   */
  public boolean canPublishDraft(Workspace ws, AbstractBlog blog, Member member) {
    if (ws == null)
      return false;
    
    // Check that data write mode is enabled and that the blog plug-in is active.
    if(!validateCommonWriteAction())
      return false;
    
    Workflow wfDraft = ws.getWorkflow(getPostClass());
    
    WFState wfDraftState = wfDraft.getState(-100);
    Set nextStateSet = wfDraft.getNextStateSet(null, member, wfDraft.getInitState(), ws);
    
    
    // The initial state is added to the set returned by the workflow, so the state -100 counts
    // when it is the initial state.
    nextStateSet.add(wfDraft.getInitState());
    if (ws.isAdmin(member)) {
      // Workspace admins may reach every state of the workflow.
      nextStateSet = wfDraft.getStateSet();
    }

    nextStateSet = (Set) Util.cleanCollection(nextStateSet);
    
    if (Util.isEmpty(nextStateSet))
      nextStateSet.add(wfDraft.getInitState());

    // A workflow without state -100 always answers false.
    if (wfDraftState != null && nextStateSet.contains(wfDraftState)) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Check from the Workspace <code>ws</code>, the <code>Workflow</code> of the
   * <code>BlogPost</code> of the blog <code>blog</code> and if <code>member</code> can
   * edit document until given state <code>pstatus</code>.
   * 
   * @param ws
   *          The workspace of the <code>blog</code>.
   * @param blog
   *          The blog of the post.
   * @param member
   *          The member who tries to create a post.
   * @param pstatus
   *          The state to reach.
   * @return <code>true</code> if he can reach the given state.
   */
  public boolean canReachState(Workspace ws, AbstractBlog blog, Member member, int pstatus) {
    if (ws == null)
      return false;
    
    // Check that data write mode is enabled and that the blog plug-in is active.
    if(!validateCommonWriteAction())
      return false;
    
    Workflow wf = ws.getWorkflow(getPostClass());

    WFState targetState = wf.getState(pstatus);
    Set nextStateSet = wf.getNextStateSet(null, member, wf.getInitState(), ws);
    
    if (ws.isAdmin(member)) {
      // As in canPublishDraft, workspace admins may reach every state.
      nextStateSet = wf.getStateSet();
    }

    nextStateSet = (Set) Util.cleanCollection(nextStateSet);
    
    if (Util.isEmpty(nextStateSet))
      nextStateSet.add(wf.getInitState());
    
    if (nextStateSet.contains(targetState)) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Return <code>true</code> if there is at least one not yet published blog post
   * in the blog <code>blog</code> and the user <code>member</code> is either an admin,
   * the author of the blog or an admin of the blog's workspace.
   * 
   * Note that it is only used when the blog post workflow is the 'draft workflow'.
   * 
   * @param blog
   *          The blog
   * @param member
   *          The member.
   */
  public boolean canSeeDraftPosts(AbstractBlog blog, Member member) {
    if (member == null)
      return false;
    
    if (!isPostDraftWorkflow(blog.getWorkspace()))
      return false;
    
    // Checks run cheapest first. Unpublished posts are counted only for a member allowed to see
    // them.
    boolean rightToCheckPosts = member.isAdmin() || blog.isAuthor(member) || member.isAdmin(blog.getWorkspace());
    if (!rightToCheckPosts)
      return false;
    
    return blog.getAllBlogPostNotPublishedCount(member) > 0;
  }
  
  /**
   * Return <code>true</code> if the property {@value #CREATE_BLOGOSPHERE_PROP} is
   * <code>true</code>.
   * 
   * @return <code>true</code> if blog creation in the blogosphere is enabled.
   */
  public boolean isCreateBlogosphereEnabled() {
    return CHANNEL.getBooleanProperty(CREATE_BLOGOSPHERE_PROP, false);
  }

  /**
   * Return the first blog readable by the viewer in the workspace if it is a
   * collaborative space.
   * 
   * @param ws
   *          - Workspace in which we want to get the blog.
   * @param viewer The viewer.
   * @return the blog of the collaborative space, or null otherwise.
   */
  public AbstractBlog getCollaborativeSpaceBlog(Workspace ws, Member viewer) {
    if (ws == null)
      return null;
    
    if (!ws.isCollaborativeSpace())
      return null;
    
    // Only blogs the viewer can read count. With several, the first in the intersection's
    // iteration order is returned.
    Set wsFileAndMemberBlogs = Util.interSet(CHANNEL.getPublicationSet(AbstractBlog.class, viewer),
                                             ws.getPubSet());
    if (Util.notEmpty(wsFileAndMemberBlogs)) {
      return (AbstractBlog) Util.getFirst(wsFileAndMemberBlogs);
    }
    return null;
  }
  
  /**
   * Send (on alert <code>jcmsplugin-blog::new-blogpost</code>) a notification to the
   * blog's followers for a <code>BlogPost</code>.
   * 
   * @param post
   *          The created <code>BlogPost</code>.
   * @param member
   *          The member who created (published) the post.
   */
  public void notify(AbstractBlogPost post, Member member) {
    if (post == null)
      return;
    
    if (!post.isInVisibleState())
      return;
    
    AbstractBlog blog = post.getBlog();
    if (blog == null)
      return;
    
    // Recipients are the blog's followers
    Set notifyMemberList = new HashSet();
    // Followers are collected into a new set that is passed to sendAlert.
    notifyMemberList.addAll(blog.getFollowerList(false));

    if (Util.isEmpty(notifyMemberList))
      return;
    
    // Send the alert
    if (member == null)
      member = post.getAuthor();
    
    AlertBuilder alertBuilder = new AlertBuilder(Alert.Level.INFO, "jcmsplugin-blog", "new-blogpost", post, member) {
      public boolean isRecipient(Member m) {
        // Reject the author
        if (JcmsUtil.isSameId(m, author))
          return false;
        
        // Reject members who cannot read the post
        if (!post.canBeReadBy(m))
          return false;
        
        return true;
      }
      
      @Override
      protected void addParams(Member member, Map<String, String> paramsMap, String key) {
        // The parent name and link use the current user's language and locale, not the
        // recipient's.
        paramsMap.put("parent", blog.getDataName(CHANNEL.getCurrentUserLang()));
        paramsMap.put("parent.link", blog.getDisplayLink(CHANNEL.getCurrentUserLocale()));

        super.addParams(member, paramsMap, key);
      }
      
      public String getMessage(Member member) {
        // The message is the post abstract in the recipient's language. getMessageMarkup declares
        // it as wiki markup.
        return post.getAbstract(member.getLanguage());
      }
      
      public String getMessageMarkup() {
        return "wiki";
      }
      
    };
    
    alertBuilder.sendAlert(notifyMemberList);
  }
  
  /**
   * Send (on alert <code>jcmsplugin-blog::update-blogpost</code>) a notification to the
   * post's followers for {@link AbstractBlogPost#performUpdate(Member)}.
   * 
   * @param post
   *          the <code>BlogPost</code> that has been updated.
   * @param member
   *          the user who has updated the <code>BlogPost</code> (if not
   *          <code>null</code>).
   */
  public void notifyUpdate(AbstractBlogPost post, Member member) {
    if (post == null) {
      return;
    }
    
    if (!post.isInVisibleState()) {
      return;
    }
    
    // Unlike notify, an update without a known actor sends nothing.
    if (member == null) {
      return;
    }
    
    // Send the alert to the post's followers
    Set notifyMemberList = new HashSet();
    notifyMemberList.addAll(post.getFollowerList(false));
    
    if (Util.isEmpty(notifyMemberList))
      return;
    
    /*
     * Check if the BlogPost's author performs an update.
     */  
    final boolean isAuthorUpdater = JcmsUtil.isSameId(post.getAuthor(), member);
    
    // Send the alert
    AlertBuilder alertBuilder = new AlertBuilder(Alert.Level.INFO, "jcmsplugin-blog", "update-blogpost", post, member) {
      public boolean isRecipient(Member m) {
        
        // The post author is not notified of his own update.
        boolean check = !JcmsUtil.isSameId(data.getAuthor(), m) || !isAuthorUpdater;
        
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(MessageFormat.format("notifyUpdate({0})\n\tmember: {1}\n\tpostAuthor: {2}\n\tisRecipient: {3}",
                                            JcmsUtil.dataToString(post),
                                            JcmsUtil.dataToString(post.getAuthor()),
                                            JcmsUtil.dataToString(m),
                                            check));
        }

        return check;
      }
      
      @Override
      protected void addParams(Member member, Map<String, String> paramsMap, String key) {
        // A post without a blog gets no parent parameters.
        if(post.getBlog() == null) { return; }
        paramsMap.put("parent", post.getBlog().getDataName(CHANNEL.getCurrentUserLang()));
        paramsMap.put("parent.link", post.getBlog().getDisplayLink(CHANNEL.getCurrentUserLocale()));
      }
    };
    
    alertBuilder.sendAlert(notifyMemberList);
  }
  
  /**
   * Return whether the <code>Member</code> <code>member</code> can create a
   * <code>generated.Blog</code> in the blogosphere if the member has no linked blog on
   * the blogosphere.
   * 
   * @param member
   *          The tested <code>Member</code>.
   * @return <code>true</code> if the member can create a blog in the
   *         blogosphere.
   */
  public boolean canCreateBlogInBlogosphere(Member member) {
    if (member == null)
      return false;
    
    // Check that data write mode is enabled and that the blog plug-in is active.
    if(!validateCommonWriteAction())
      return false;
    
    Workspace bdpWS = getBlogosphereWorkspace();
    if (bdpWS == null)
      return false;
    
    if (bdpWS.isClosed())
      return false;
    
    // A member who already has a blogosphere blog is refused before any right check, admins
    // included.
    if(memberHasBlog(member)) {
      return false;
    }

    if (member.isAdmin() || bdpWS.isAdmin(member)) {
      return true;
    }
    // Any one of the grants from here on is enough: the ACL resource, the blogger group, or
    // publish rights on the blog type in the blogosphere.
    if (member.checkAccess("admin/work/blogospherecreation", null)) {
      return true;
    }
    // Checking the blogger group
    Group bloggerGroup = CHANNEL.getGroup("$id.jcmsplugin.blog.blogger.group");
    if (member.belongsToGroup(bloggerGroup)) {
      return true;
    }
    // Members allowed to publish blogs in the blogosphere
    if (member.canPublish(getBlogClass(), bdpWS)) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Return whether the <code>Member</code> <code>member</code> can create a
   * <code>generated.BlogRequest</code> in the blogosphere if the member has no linked
   * blog on the blogosphere.
   * 
   * @param member
   *          The tested <code>Member</code>.
   * @return <code>true</code> if the member can create a
   *         <code>BlogRequest</code> in the blogosphere.
   */
  public boolean canCreateBlogRequest(Member member) {
    if (member == null)
      return false;
    
    // Check that data write mode is enabled and that the blog plug-in is active.
    if(!validateCommonWriteAction())
      return false;
    
    Workspace bdpWS = getBlogosphereWorkspace();
    if(bdpWS == null) {
      return false;
    }
    
    if (bdpWS.isClosed())
      return false;
    
    if(memberHasBlog(member)) {
      return false;
    }
    
    // This asks only whether the workspace accepts the request type. The member's own rights are
    // not checked.
    if (bdpWS.canPublish(getBlogRequestClass())) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Check if the member <code>member</code> can create a <code>generated.Blog</code> in the workspace <code>ws</code>.<br/>
   * It checks if the blog can be created in a standard workspace or in a collaborative space (since it changes the blogger rule).
   * @param member
   *          The tested <code>Member</code>.
   * @param ws
   *          The workspace in which the member could create a blog.
   * @return <code>true</code> if the user <code>member</code> can create one (or more) blog in
   *         the workspace <code>ws</code>.
   */
  public boolean canCreateBlog(Member member, Workspace ws) {
    if (member == null || ws == null) {
      return false;
    }
    
    // Check that data write mode is enabled and that the blog plug-in is active.
    if (!validateCommonWriteAction())
      return false;
    
    if (ws.isClosed())
      return false;
    
    /*
     * In a collaborative space, only one blog is allowed:
     * check if there is not any blog readable by the member and referenced in the WS.
     */
    Set blogSet = Util.interSet(CHANNEL.getPublicationSet(AbstractBlog.class, member), ws.getPubSet());
    // In a collaborative space, one blog readable by the member is enough to refuse. Other
    // workspaces allow several blogs.
    if (ws.isCollaborativeSpace() && Util.notEmpty(blogSet))
      return false;
    
    if (member.isAdmin() || ws.isAdmin(member)) {
      return true;
    }
    
    // Members allowed to publish blogs in the workspace
    if (member.canPublish(getBlogClass(), ws)) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Return true if the Member m can publish a blog post in the workspace.
   * 
   * <li>in a collaborative space if the member is a worker and has the right to publish blog posts</li>
   * <li>in other workspaces if the member has the right to publish blog posts</li>
   * 
   * @param m
   *          the user
   * @param ws
   *          the workspace where the blog belongs to
   * @return true if the user is allowed to publish a post, false otherwise.
   */
  public boolean canPublishBlogPost(Member m, Workspace ws) {
    if (m == null || ws == null)
      return false;
    
    // Check if data write is enabled
    if(!validateCommonWriteAction()) {
      return false;
    }
    
    // Check action enabled
    if (ws.isClosed())
      return false;
    
    if (m.isAdmin() || ws.isAdmin(m))
      return true;
    
    // Only workers are allowed to write
    if (ws.isCollaborativeSpace()) {
      // In a collaborative space, a non-worker is refused even with publish rights on the post
      // type.
      if (m.isWorker(ws)) {
        // check write ability
        if (m.canPublish(getPostClass(), ws)) {
          return true;
        }
      } 
    } else {
      // check write ability
      if (m.canPublish(getPostClass(), ws)) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Return <code>true</code> if the member <code>member</code> can read the post
   * <code>post</code>.<br/>
   * 
   * <p>
   * The post can be read if the blogosphere and collaborative space rules allow it and:
   * <li>the post has no blog,</li>
   * <li>or the member belongs to one of the post's attached workspaces,</li>
   * <li>or the post's blog can be read by the member.</li>
   * </p>
   * 
   * @param post
   *          The evaluated blog post.
   * @param member
   *          The member.
   * @return <code>true</code> if he can read the blog post.
   */
  public boolean canReadBlogPost(AbstractBlogPost post, Member member) {
    if (post == null) { return false; }
    
    // A post that is not visible cannot be read anonymously
    if (!post.isInVisibleState() && member == null){ return false; }
    
    // Ability check for the blogosphere
    if (!canReadBlogosphereBlogPost(post, member)) {
      return false;
    }
    
    // Ability check for collaborative space
    if (!canReadCollaborativeSpaceBlogPost(post, member)) {
      return false;
    }

    // A post without a blog passes once both rule checks above have passed.
    if (post.getBlog() == null) {
      return true;
    }
   
    // Additional workspace check for a member
    if(member != null) {
      // Membership in any attached workspace grants reading even when the post's blog is not
      // readable by the member.
      Set wsSet = post.getAttachWorkspaceSet();
      if(Util.notEmpty(wsSet)) {
        for (Iterator iterator = wsSet.iterator(); iterator.hasNext();) {
          Workspace ws = (Workspace) iterator.next();
          if (member.belongsToWorkspace(ws)) {
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace(MessageFormat.format("Member {0} can read post {1} since he is member of attached Workspace {2}",
                                                JcmsUtil.dataToString(member), 
                                                JcmsUtil.dataToString(post),
                                                JcmsUtil.dataToString(ws)));
            }
            // As long as we got one attached WS of which  member belongs to, we return true. 
            return true;
          }
        }
      }
    }
    
    // Can be read by member, means depending on the blog's visibility...
    return post.getBlog() != null && post.getBlog().canBeReadBy(member);
  }
  
  /**
   * Return whether the post <code>post</code> can be read by the <code>Member</code>
   * <code>member</code> if the <code>BlogPost</code> is set in a collaborative
   * space.<br/>
   * 
   * <p>
   * If the post's workspace is not a collaborative space, the post can be read.<br/>
   * Otherwise, if the post is 'visible' or if the member is an admin, the author
   * or a worker, the post can be read.
   * </p>
   * 
   * @param post
   *          The post to read.
   * @param member
   *          The member.
   * @return <code>true</code> if the member can read the post.
   */
  private boolean canReadCollaborativeSpaceBlogPost(AbstractBlogPost post, Member member) {
    if (post == null)
      return false;
    
    /*
     * If the post's workspace is not a collaborative space, the user has the right
     * to read the post.
     */
    if (post.getWorkspace() != null && !post.getWorkspace().isCollaborativeSpace())
      return true;


    /*
     * A post that is not 'visible' can only be seen by an admin, the author
     * or a worker of the post's workspace
     */
    if (!post.isInVisibleState()) {
      // A post whose workspace is null also reaches these collaborative-space rules.
      if (member == null)
        return false;
      
      if (member.isAdmin() || member.isAdmin(post.getWorkspace()))
        return true;
    
      if (JcmsUtil.isSameId(member, post.getAuthor()))
        return true;
      
      // After the admin and author checks, only a worker of the post's workspace may read a hidden
      // post.
      if (!member.isWorker(post.getWorkspace()))
        return false;
    }
    
    // Visible posts, and posts in non-collaborative workspaces, always pass this check.
    return true;
  }
  
  /**
   * Return whether the post <code>post</code> can be read by the <code>Member</code>
   * <code>member</code> if the blog of the <code>BlogPost</code> is set in the blogosphere.
   * 
   * <p>
   * If the blog is not set in a blogosphere, the post can be read.<br/>
   * Otherwise, if the post is 'visible' or if the member
   * is an admin or the author, the post can be read.
   * </p>
   * 
   * @param post
   *          The post to read.
   * @param member
   *          The member.
   * @return <code>true</code> if the member can read the post.
   */
  private boolean canReadBlogosphereBlogPost(AbstractBlogPost post, Member member) {
    if (post == null)
      return false;

    if (post.getBlog() == null || !post.getBlog().isInBlogosphere())
      return true;

    if (!post.isInVisibleState()) {
      // A hidden blogosphere post is readable only by a global admin, a blogosphere workspace
      // admin or the post author.
      if (member == null)
        return false;
      // If the member is not an admin and the post author is not the member then don't display
      if (!(member.isAdmin() || member.isAdmin(getBlogosphereWorkspace()))) {
        if(!JcmsUtil.isSameId(member, post.getAuthor())) {
          return false;
        }
      }
    }

    return true;
  }
  
  /**
   * Return <code>true</code> if the member <code>member</code> can publish a post in
   * the blog <code>blog</code>.
   * 
   * @param member
   *          The tested <code>Member</code>.
   * @param blog
   *          The blog.
   * @return <code>true</code> if the member can publish a post in the blog.
   */
  public boolean canPublishPostInBlog(Member member, AbstractBlog blog) {
    if (member == null || blog == null)
      return false;
    
    // Check that data write mode is enabled and that the blog plug-in is active.
    if (!validateCommonWriteAction())
      return false;
    
    Workspace ws = blog.getWorkspace();
    if (ws.isClosed())
      return false;
    
    // Only the author can post in a blogosphere blog
    if (isBlogInBlogosphere(blog) && !JcmsUtil.isSameId(member, blog.getAuthor()))
      return false;
    
    // The blogosphere author rule above and this publish check both come before the admin
    // shortcut, so they bind admins too.
    if (!member.canPublish(getPostClass(), blog.getWorkspace()))
      return false;
    
    if (member.isAdmin() || blog.getWorkspace().isAdmin(member))
      return true;
    
    // When the blog has a blogger group, only its members can post
    if (blog.getBloggerGroup() != null) {
      // When the blog has a blogger group, members of it pass and non-members are refused. The
      // rules below apply only when there is no group.
      if (member.belongsToGroup(blog.getBloggerGroup()) && member.canPublish(getPostClass(), ws))
        return true;
      
      if (!member.belongsToGroup(blog.getBloggerGroup()))
        return false;
    }
    
    if (!blog.isInBlogosphere() && member.canPublish(getPostClass(), ws))
      return true;
    
    if (blog.isInBlogosphere() && JcmsUtil.isSameId(member, blog.getAuthor())
        && member.canPublish(getPostClass(), ws))
      return true;
    
    return false;
  }
  
  /**
   * If member can manage the blog root category. Also call
   * {@link #canAddCategories(Member, AbstractBlog, Category)} when the category on
   * which the add operation is called is known.
   * 
   * @param member
   *          the user
   * @param blog
   *          the blog
   * @return true if the user is allowed to add categories, false otherwise
   */
  public boolean canAddCategories(Member member, AbstractBlog blog) {
    // The root is resolved with auto-creation on, so asking this question can create and persist a
    // blogosphere category for a blog that has none.
    return canAddCategories(member,blog, getBlogRootCategory(blog));
  }
  
  /**
   * If member can manage and add sub categories the given categoryRoot.
   * 
   * @param member
   *          the user
   * @param blog
   *          the blog
   * @param categoryRoot
   *          the category, can be null.
   * @return true if the user is allowed to add categories under the given
   *         categoryRoot, false otherwise
   */
  public boolean canAddCategories(Member member, AbstractBlog blog, Category categoryRoot) {
    if(member == null || blog == null || categoryRoot == null) { return false; }
    // Only data-write mode is checked here, not whether the plugin is active.
    if(!CHANNEL.isDataWriteEnabled()) { return false; }
    if (blog.getWorkspace().isClosed()) { return false; }
    if (!member.canManageCategory( categoryRoot)) {return false;}
    return true;
  }
  
  /**
   * Delete BlogPosts, Categories before deleting a Blog.
   */
  public void deleteAllBlogContent(AbstractBlog data, Member m, Map ctx) {
    // Both flags stay in the caller's ctx after this method returns, so the request and category
    // deletions below also run with them.
    List l = HibernateUtil.query(AbstractBlogPost.class, "blogId", data.getId());
    ctx.put("publication-follower.notify", false);
    ctx.put("isDeleteForced", true);
    for (Iterator iterator = l.iterator(); iterator.hasNext();) {
      Data blogPost = (Data) iterator.next();
      blogPost.performDelete(m, ctx);
    }
    // Post deletions are committed before requests, group membership and categories are handled. A
    // failure in those later steps does not roll the posts back, and the rest runs in a fresh
    // transaction.
    HibernateUtil.commitTransaction();
    HibernateUtil.beginTransaction();
    
    // This flag is set only around the request deletions and the group removal. It is removed
    // again before the categories are deleted.
    ctx.put("jcmsplugin.esn.activity.skip", true);
    // If the blog is in the blogosphere, remove all BlogRequests
    l = getBlogRequestList(data);
    for (Iterator iterator = l.iterator(); iterator.hasNext();) {
      Data request = (Data) iterator.next();
      request.performDelete(m, ctx);
    }
    // Remove the member from the attendees group
    removeMemberFromBlogosphere(data);
    ctx.remove("jcmsplugin.esn.activity.skip");
    
    // Delete the blog categories
    Category rootCat = (Category) Util.getFirst(data.getCategorySet());
    
    if(Util.notEmpty(rootCat)) {
      Set descendants = rootCat.getDescendantSet();
      if(Util.getSize(descendants) > 0) {
        // Each category is deleted only when its checkDelete passes. A refused check is skipped
        // silently and the loop goes on with the next one.
        for (Iterator iterator = descendants.iterator(); iterator.hasNext();) {
          Category cat = (Category) iterator.next();
          for (Iterator iterator2 = cat.getChildrenSet().iterator(); iterator2.hasNext();) {
            Category child = (Category) iterator2.next();
            ControllerStatus s = child.checkDelete(m);
            if(s.isOK()) {
              child.performDelete(m, ctx);
            }
          }
          ControllerStatus s = cat.checkDelete(m);
          if(s.isOK()) {
            cat.performDelete(m, ctx);
          }
        }
      }
      ControllerStatus s = rootCat.checkDelete(m);
      if(s.isOK()) {
        rootCat.performDelete(m, ctx);
      }
    }
  }
  
  /**
   * Return a list of the blog requests that are linked to the blog <code>data</code>.<br/>
   * Will return an empty list if <code>data</code> is not in the blogosphere.
   * 
   * @param data
   *          The blog.
   * @return The blog requests linked to <code>data</code>.
   */
  private List getBlogRequestList(AbstractBlog data) {
    if (data == null)
      return Collections.emptyList();

    if (!data.isInBlogosphere())
      return Collections.emptyList();
    
    // Requests are matched by the blog author's id, so every request made by that author is
    // returned and later deleted.
    return HibernateUtil.query(getBlogRequestClass(), "authorId", data.getAuthor().getId());
  }
  
  /**
   * Remove a <code>Member</code> from the blogosphere that is to say remove him from the
   * linked <code>Users Group</code>.
   * 
   * @param data The blog.
   */
  private void removeMemberFromBlogosphere(AbstractBlog data) {
    if (data == null)
      return;
    
    if (!data.isInBlogosphere())
      return;
    
    Member m = data.getAuthor();
    
    /*
     * As the list of the members that can write in the blogosphere is the related
     * 'Users Group', it is necessary to remove the member from it.  
     */
    Group chkGroup = CHANNEL.getGroup("$id.jcmsplugin.blog.blogger.group-attendees");
    // When the attendees group is not configured, the author's groups are left unchanged.
    if (chkGroup != null) {
      // Remove the group to the member
      Member mc = new Member(m);
      mc.removeGroup(chkGroup);
      mc.performUpdate(CHANNEL.getDefaultAdmin());
    }
  }
  
  /**
   * Get the translated label for each language that is supposed to say
   * 'The blog of ' then the workspace name.
   * 
   * @param workspace
   *          the worspace of reference to translate
   * @return the map of translated label key by language
   */
  public Map<String, String> getBlogTitleLangMap(Workspace workspace) {
    List<String> langList = CHANNEL.getLanguageList();
    if (Util.isEmpty(langList)) {
      return new HashMap<String, String>();
    }
    Map<String, String> langMap = new HashMap<String, String>();
    for (String lang : langList) {
      // Each language present in the channel's list gets the label, with the workspace title in
      // that language as its parameter.
      String title = JcmsUtil.glp(lang, "jcmsplugin.blog.label.the-blog-of",
                                  workspace.getTitle(lang));
      langMap.put(lang, title);
    }
    return langMap;
  }
  
  /**
   * Print hidden inputs for the available categories of the blog post type in the workspace.
   * 
   * @param workspace the workspace of the blog post
   */
  public String printHiddenBlogPostWSTypeEntryCategories(Workspace workspace) {
    StringBuilder html = new StringBuilder();
    if (workspace == null) { return ""; }

    // Get the wsTypeEntry
    WSTypeEntry wsTypeEntry = workspace.getWSTypeEntry(getPostClass());
    if (wsTypeEntry == null) { return ""; }
    
    String[] availableCategories = wsTypeEntry.getAvailableCategories();
    // Duplicate category ids collapse, so each id yields a single hidden input.
    Set<String> tags = Util.stringArrayToCleanSet(availableCategories);
    
    if (Util.isEmpty(tags)) { return ""; } // null or no param
    
    for (String t : tags) {
      html.append("<input type=\"hidden\" name=\"cids\" value=\""+t+"\" />");
    }
    
    return html.toString();
  }
  
  /**
   * Return the <code>PublicationCriteria</code> for the <code>BlogPost</code> class,
   * with the <code>checkReadRights</code> field set to <code>true</code> to enable the
   * reading rights' checking for the given member.
   * 
   * @param member
   *          The member.
   * @return the <code>PublicationCriteria</code> for the blog posts.
   */
  protected static PublicationCriteria getBlogPostPubCriteria(Member member) {
    PublicationCriteria pubCriteria = new PublicationCriteria(AbstractBlogPost.class);
    pubCriteria.setMember(member);
    // Queries built from this criteria return only posts that member may read.
    pubCriteria.setCheckReadRights(true);
    
    return pubCriteria;
  }
  
  /**
   * @param ws
   * @return true if the given ws uses the 'wfdraft' workflow for the blog posts.
   */
  private static boolean isPostDraftWorkflow(final Workspace ws) {
    // The two workflows are compared by id.
    Workflow postWorkflow = ws.getWorkflow(getPostClass()); 
    Workflow draftWorkflow = WorkflowManager.getInstance().getWorkflow("wfdraft");
    return postWorkflow != null && draftWorkflow != null && postWorkflow.getId().equals(draftWorkflow.getId());
  }

  /**
   * @return The <code>Plugin</code> object for the Blog plugin.
   */
  protected static Plugin getBlogPlugin() {
    PluginManager pm = PluginManager.getPluginManager();
    // The name must match the plugin's registered name. Otherwise null is returned and
    // validateCommonWriteAction refuses every write.
    return pm.getPlugin("BlogPlugin");
  }

  /**
   * @return Does plug-in admin active flag is true for Blog plug-in.
   */
  protected static boolean isBlogPluginActive() {
    Plugin p = getBlogPlugin();
    return p != null && p.isActive();
  }

  /**
   * Check common write / publish conditions for a blog action.<br/>
   * Return <code>true</code> if data write is enabled and plug-in blog is active.
   * 
   * @return <code>true</code> if we can perform a write action like creating a blog or a
   *         post.
   * @see Channel#isDataWriteEnabled()
   * @see #getBlogPlugin()
   */
  protected static boolean validateCommonWriteAction() {
    // The && short-circuits, so the plugin lookup runs only when data write is enabled.
    return CHANNEL.isDataWriteEnabled()
             && isBlogPluginActive();
  }

  /**
   * Add the blogPost post's attachedWorkspaces to the 
   * set of medias extracted from the post content.
   * 
   * @param post the Actual post for which we wanna sync medias with attached workspaces
   */
  public void syncMediasAttachWorkspaceSet(AbstractBlogPost post, Member actor) {
    if (post == null) { return; }
    
    // Media only gain workspaces here; none are removed.
    Set<Workspace> postAttachWS = post.getAttachWorkspaceSet();
    if (Util.isEmpty(postAttachWS)) { return; }

    // Retrieve all BlogPost's medias linked with the post
    String content = post.getAllWysiwygText();
    Set<Publication> medias = new HashSet<Publication>();
    
    // Collect any media from the post featuredImage fields
    String featuredImage = post.getFeaturedImage();
    if (Util.notEmpty(featuredImage)) {
      Publication pubBD = FileDocument.getFileDocumentFromFilename(featuredImage);
      if (pubBD != null) {
        medias.add(pubBD);
      }
    }
    String thumbnailImage = post.getThumbnailImage();
    if (Util.notEmpty(thumbnailImage)) {
      Publication pubBD = FileDocument.getFileDocumentFromFilename(thumbnailImage);
      if (pubBD != null) {
        medias.add(pubBD);
      }
    }
    
    // Media come from the featured image, the thumbnail image and the data-daldator-source ids in
    // the post's wysiwyg text. Duplicates collapse in the set.
    Set<Publication> bdpPubSet = extractMSetFromJHTML(content);
    if (Util.notEmpty(bdpPubSet)) {
      medias.addAll(bdpPubSet);
    }
    
    if (Util.isEmpty(medias)) { return; }
    
    for (Publication pubBD : medias) {
      if (LOGGER.isDebugEnabled()) {
        // In MessageFormat a single quote must be doubled to appear, hence post''s.
        String msg = MessageFormat.format("syncMediasAttachWorkspaceSet: Sync attachWSSet of Media {0}) (in post {1}) with post''s one: {2}",
                                          JcmsUtil.dataToString(pubBD),
                                          JcmsUtil.dataToString(post),
                                          postAttachWS);
        LOGGER.debug(msg);
      }
      
      // Get media attached WS and add post attached WS to it
      Set<Workspace> pubBDAttachWS = pubBD.getAttachWorkspaceSet();
      Set<Workspace> fullSet = new HashSet<Workspace>();
      if (Util.notEmpty(pubBDAttachWS)) {
        fullSet.addAll(pubBDAttachWS);
      }
      fullSet.addAll(postAttachWS);
      
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("syncMediasAttachWorkspaceSet: actual/new media''s attachWorkspaceSet: {0} / {1}",
                                          pubBDAttachWS, fullSet));
      }
      
      // Each media is updated through its own update instance as actor, with batch and silent
      // flags in a fresh context per media.
      Publication draftMedia = (Publication) pubBD.getUpdateInstance();
      draftMedia.setAttachWorkspaceSet(fullSet);
      
      Map<String, Object> ctx = new HashMap<String, Object>();
      ctx.put("isBatchOperation", Boolean.TRUE);
      ctx.put("isSilentWrite", Boolean.TRUE);
      
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("syncMediasAttachWorkspaceSet: call performUpdate on {0} with context: {1}",
                                          JcmsUtil.dataToString(draftMedia), ctx));
      }
      
      draftMedia.performUpdate(actor, ctx);
    }
  }
  
  /**
   * 1) Retrieve the set of medias {@link Data} referenced within the html parameter through their data-daldator-source attribute </br>
   * 2) Mapped medias in a {@code Set<Publication>} object which is returned as is. </br>
   * 
   * @param html the block of html in which the set of medias {@link Data} will be extract
   * 
   * @return A new set of medias ({@link Data} objects) - or an empty one if no
   *         such medias could be found.
   */
  Set<Publication> extractMSetFromJHTML(String html) {
    Set<Publication> mediaSet = new HashSet<Publication>();
    
    if(Util.isEmpty(html)) { return mediaSet; }
    
    // Pattern used to capture media ID, contained in data-daldator-source attribute.
    Pattern oRO_pattern = null;
    try {
      Perl5Compiler pc = new Perl5Compiler();
      // This captures the value of a data-daldator-source attribute preceded by whitespace and
      // wrapped in single or double quotes. Example: ` data-daldator-source="x_1"` yields "x_1".
      oRO_pattern = pc.compile("\\sdata-daldator-source=[\"']([^'\"]+)[\"']");
    } catch (MalformedPatternException e) {
      // This should not happen because we use a valid Pattern.
      LOGGER.error("An exception occured while compiling the regexp.", e);
    }
    
    Perl5Matcher oRO_matcher = new Perl5Matcher();
    oRO_matcher.setMultiline(true);
    
    PatternMatcherInput oRO_input = new PatternMatcherInput(html);
    
    // contains advances the input's offset past each match, so the loop visits every occurrence
    // once.
    while (oRO_matcher.contains(oRO_input, oRO_pattern)) {
      String id = oRO_matcher.getMatch().group(1);
      Data curMedia = CHANNEL.getPublication(id);
      // Ids that resolve to no publication are ignored.
      if (curMedia != null)
        mediaSet.add((Publication) curMedia);
    }
    return mediaSet;
  }
  
  /**
   * Find blog linked to post:
   *  - first higher priority, blog linked to post 
   *  - then loop through each attached workspaces to find a blog. The first blog found is used
   *  
   * @param post       The post to find blog
   * @param loggedMember     Member to check if can be read
   * 
   * @return blog linked to the post
   * 
   * @see #findBlog(AbstractBlogPost, Workspace, Member) 
   */
  public AbstractBlog findBlog(AbstractBlogPost post, Member loggedMember) {
   
    if (post == null) {
      return null;
    }
    
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("findBlog: search a blog for post {0} and member {1}",
          JcmsUtil.dataToString(post), JcmsUtil.dataToString(loggedMember)));
    }
    
    AbstractBlog blog = post.getBlog();
    // An unreadable own blog is dropped so that a blog from an attached workspace can be used
    // instead.
    if (blog != null && !blog.canBeReadBy(loggedMember)) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("findBlog: cannot use post''s blog {0}, cannot be read by member: {1}",
                                          JcmsUtil.dataToString(blog), JcmsUtil.dataToString(loggedMember)));
      }
      blog = null;
    }
    
    try {
      // If post has no attach Workspace, skip command
      if (!post.getHasAttachWS()) {
        return blog;
      }
      
      // Only attached workspaces readable by the member are searched. The set has no defined
      // order, so when several of them hold a blog, which one is picked is not fixed.
      Set<Workspace> readableWS = post.getAttachWorkspaceSet().stream().filter(w -> w.canBeReadBy(loggedMember)).collect(Collectors.toSet());
      
      Iterator<Workspace> iterator = readableWS.iterator();
      // The loop stops at the first blog found. With a readable own blog it does not run at all.
      while (iterator.hasNext() && blog == null) {
        Workspace ws = iterator.next();
        
        // Find blog linked to the workspace
        blog = findBlog(ws, loggedMember);
        
        if (blog != null && LOGGER.isTraceEnabled()) {
          LOGGER.trace(MessageFormat.format("findBlog: using blog {0} found in attached workspace: {1}",
                                            JcmsUtil.dataToString(blog), JcmsUtil.dataToString(ws)));
        }
      }
    } finally {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("findBlog: return {0} for post: {1}, post ws: {2}, loggedMember: {3}",
                                          JcmsUtil.dataToString(blog),
                                          JcmsUtil.dataToString(post),
                                          JcmsUtil.dataToString(post.getWorkspace()),
                                          JcmsUtil.dataToString(loggedMember)));
      }
    }
    
    return blog;
  }
  
  /** Return the best blog for the given post.
   * 
   *  Rules:
   *  1. if the post has no attached workspace and its blog is readable by the member, use it
   *  2. if the post has attached workspaces and the context workspace is the post's workspace or
   *     one of its attached workspaces, use the readable blog of the context workspace
   *  3. otherwise, use {@link #findBlog(AbstractBlogPost, Member)}
   * 
   *  @param post          The post to find an associated blog
   *  @param ctxWorkspace  The current context Workspace
   *  @param loggedMember  The logged member requesting the Blog
   *  @return the blog
   *  
   *  @see #findBlog(Workspace, Member) 
   */
  public AbstractBlog findBlog(AbstractBlogPost post, Workspace ctxWorkspace, Member loggedMember) {
    if (post == null) {
      return null;
    }
    
    Data best = null;
    
    try {
      // Post is linked to readable Blog and is not shared among attached Workspaces
      AbstractBlog blog = post.getBlog();
      boolean hasAttachedWS = post.getHasAttachWS();
      // The conditional operator binds looser than &&, so this reads as (no attached workspace and
      // a blog) ? readable : false. The post's own blog is used here only when all three hold.
      if (!hasAttachedWS && blog != null ? blog.canBeReadBy(loggedMember) : false) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace("findBlog: using readable post''s Blog: " + JcmsUtil.dataToString(blog));
        }
        best = blog;
      } 
      
      // Ctx ws --> attached WS --> post ws.
      if (best == null && hasAttachedWS && isPublicationWorkspaceOrAttached(post, ctxWorkspace)) {
        
        Blog ctxWSBlog = findBlog(ctxWorkspace, loggedMember);
        if (ctxWSBlog != null) {
          if (LOGGER.isTraceEnabled()) {
            String msg = MessageFormat.format("findBlog: using alternate Blog {0} (from ctxt workspace ({1}) post is attached to)",
                                              JcmsUtil.dataToString(ctxWSBlog),
                                              JcmsUtil.dataToString(ctxWorkspace));
            LOGGER.trace(msg);
          }
          best = ctxWSBlog;
        }
      }
      
      if (best == null) {
        // This fallback tries the post's own blog if readable, then the readable attached
        // workspaces.
        best = findBlog(post, loggedMember);
        if (best != null && LOGGER.isTraceEnabled()) {
          String msg = MessageFormat.format("findBlog: using alternate Blog {0} (from post''s attached workspaces)",
                                            JcmsUtil.dataToString(best));
          LOGGER.trace(msg);
        }
      }
    } finally {
      
      if (LOGGER.isTraceEnabled()) {
       String msg = MessageFormat.format("findBlog: using final Blog {0} for post: {1}, post ws: {2}, loggedMember: {3}",
                                          JcmsUtil.dataToString(best),
                                          JcmsUtil.dataToString(post),
                                          JcmsUtil.dataToString(post.getWorkspace()),
                                          JcmsUtil.dataToString(loggedMember));
       LOGGER.trace(msg);
      }
    }
    
    return (AbstractBlog) best;
  }
  
  /**
   * Provided a blog, return the <code>PortletBlog</code> associated with the blog.
   * 
   * @param blog
   *          - The <code>Blog</code>
   * @param loggedMember -
   *          The logged in member.
   * @return The <code>PortletBlog</code> that is associated to the blog.
   */
  protected PortalElement findPortletBlog(AbstractBlog blog, Member loggedMember) {
    if (blog == null)
      return null;
    
    return findPortletBlog(blog.getWorkspace(), loggedMember);
  }
  
  /** Return the <code>PortletBlog</code> application of the collaborative space of
   * the workspace.
   * 
   * @param workspace - The <code>Workspace</code>.
   * @param loggedMember - The logged in member.
   * 
   * @return The <code>PortletBlog</code> of the collaborative space, or null.
   */
  protected PortalElement findPortletBlog(Workspace workspace, Member loggedMember) {
    if (workspace == null)
      return null;
    
    PortletCollection collabSpace = workspace.getCollaborativeSpace();
    if (collabSpace == null)
      return null;
    
    Class pbc = CHANNEL.getClassOrNull("generated.PortletBlog");
    if (pbc == null)
      return null;
    
    PortalElement[] es = collabSpace.getChildren();
    if (Util.isEmpty(es))
      return null;
    
    for (PortalElement e : es) {
      if (e == null)
        continue;
      
      // The class must match exactly, so subclasses of the portlet class are not accepted. The
      // portlet must also carry the application ability.
      if (e.getClass() == pbc && e.hasAbility("portlet.ability.jcmsplugin.collaborativespace.application")) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(MessageFormat.format("findPortletBlog: return CS portlet: {0}, for ws: {1}, loggedMember: {2}",
                                            JcmsUtil.dataToString(e),
                                            JcmsUtil.dataToString(e.getWorkspace()),
                                            JcmsUtil.dataToString(loggedMember)));
        }
        return e;
      }
    }
    
    return null;
  }
  
  /** Try to retrieve a <code>Blog</code>
   * 
   * - for the <code>workspace</code> and the logged in <code>member</code>.
   * 
   * @param workspace - The workspace.
   * @param loggedMember - The logged in member.
   * 
   * @return the first <code>Blog</code> of the workspace readable by the member, or null.
   */
  public Blog findBlog(Workspace workspace, Member loggedMember) {
    if (workspace == null)
      return null;
   
    Set bSet = workspace.getPublicationSet(Blog.class);
    // A null or empty set becomes an empty set, so the stream below yields no blog.
    if (!Util.notEmpty(bSet)) 
      bSet = Collections.emptySet();
   
   // The first readable blog in the set's iteration order is returned.
   Optional filteredBlog = bSet.stream().filter(b -> ((Blog) b).canBeReadBy(loggedMember)).findFirst();
   Blog blog = filteredBlog.isPresent() ? (Blog) filteredBlog.get() : null;
   
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("findBlog: return {0} for ws: {1}, loggedMember: {2}",
                                        JcmsUtil.dataToString(blog),
                                        JcmsUtil.dataToString(workspace),
                                        JcmsUtil.dataToString(loggedMember)));
    }

    return blog;
  }
  
  // Check post's workspace or post workspace attached set contains a specific Workspace
  protected boolean isPublicationWorkspaceOrAttached(Publication pub, Workspace ws) {
    if (pub == null || ws == null) { return false; }
    
    if (JcmsUtil.isSameId(pub.getWorkspace(), ws)) { return true; }
    
    Set<Workspace> attachedWSSet = pub.getAttachWorkspaceSet();
    // The attached set is matched through its own equality test.
    if (attachedWSSet.contains(ws)) { return true; }
    
    return false;
  }
}
