package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Category;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.jcms.taglib.settings.impl.CategorySettings;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import generated.Blog;
import generated.BlogPost;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * Logic controler for handling of publication edition on the BlogPlugin context
 * and its update based on various options set by the user.
 */
public abstract class EditAbstractBlogPostHandler extends EditPublicationHandler {

  private static final Logger                  LOGGER                   = Logger.getLogger(EditAbstractBlogPostHandler.class);

  private static final BlogManager             MGR                      = BlogManager.getInstance();

  // Form parameters
  public static final String                   PARAM_BLOG_ID            = "blogId";

  private boolean                              opCreateDraft;

  private boolean                              opCreatePublished;

  private boolean                              opUpdateDraft;

  private boolean                              opUpdatePublished;

  private boolean                              inFo;

  // Cached blog root category
  private Category                             blogRootCat;

  private boolean                              blogRootCatSet;

  /**
   * When true, line breaks of the content are converted to HTML line breaks on creation
   */
  protected String                             notWysiwyg;

  /**
   * Marks the action as the creation of a draft post
   */
  public void setOpCreateDraft(String crap) {
    // The parameter value is ignored; its presence alone selects the operation. op and opCreate
    // route the base handler to creation, and setFields reads opCreateDraft later.
    this.op = true;
    this.opCreate = true;
    this.opCreateDraft = true;
  }

  /**
   * Determine whether user creates a published post
   */
  public void setOpCreatePublished(String crap) {
    // As for drafts, only the presence of the parameter counts, not its value.
    this.op = true;
    this.opCreate = true;
    this.opCreatePublished = true;
  }

  /**
   * Marks the action as the update of a draft post
   */
  public void setOpUpdateDraft(String crap) {
    // The value is ignored. op and opUpdate route to the update path, and setFields reads
    // opUpdateDraft later.
    this.op = true;
    this.opUpdate = true;
    this.opUpdateDraft = true;
  }

  /**
   * Determine whether user updates a published post
   */
  public void setOpUpdatePublished(String crap) {
    this.op = true;
    this.opUpdate = true;
    this.opUpdatePublished = true;
  }

  public void setInFo(boolean inFo) {
    this.inFo = inFo;
  }

  @Override
  public boolean performCreate() throws IOException {
    // Null or non-boolean values count as false. CRLF is matched before LF, so "a\r\nb\nc" becomes
    // "a<br />b<br />c", with one tag per break. A lone "\r" is left as it is.
    if (Util.toBoolean(notWysiwyg, false)) {
      AbstractBlogPost workingPub = (AbstractBlogPost) this.workingPub;
      workingPub.setContent(workingPub.getContent().replaceAll("(\r\n|\n)", "<br />"));
    }
    return super.performCreate();
  }

  @Override
  public boolean performDelete() throws IOException {
    // The redirect target is taken before the base delete runs, while the post and its blog are
    // still loaded. The redirect only happens in the front office.
    AbstractBlogPost publication = (AbstractBlogPost) this.publication;
    if (Util.notEmpty(publication)) {
      if (isInFrontOffice()) {
        sendRedirect(publication.getBlog());
      }
    }
    return super.performDelete();
  }

  /**
   * When an existing post attached to a blog is edited, the workspace of the post is kept; otherwise the given
   * workspace is used.
   */
  @Override
  public void setWorkspace(Workspace ws) {
    // All three checks are needed. A new post, a post without a blog, or a post without a
    // workspace falls back to the given workspace. The casts assume the edited publication is an
    // AbstractBlogPost.
    if ((this.publication != null) && (((AbstractBlogPost) this.publication).getBlog() != null)
        && ((AbstractBlogPost) this.publication).getWorkspace() != null) {
      this.workspace = ((AbstractBlogPost) this.publication).getWorkspace();
    } else {
      super.setWorkspace(ws);
    }
  }

  @Override
  public boolean validateCreate() throws IOException {
    if (opCreateDraft) {
      return super.validateCreate();
    } else {
      return super.validateCreate();
    }

  }

  /**
   * Return the root category of the blog associated with this blog post.
   * 
   * @return The {@link BlogManager#getBlogRootCategory(AbstractBlog) root category} of the blog or <tt>null</tt>.
   */
  public Category getBlogCatRoot() {
    // Caching blog root category
    if (blogRootCatSet) {
      // The result is computed once per handler. The flag also caches a null result, so later
      // changes to the post, blog or workspace are not seen.
      return blogRootCat;
    }

    AbstractBlogPost blogPost = (AbstractBlogPost) workingPub;

    // First source: the blog of a post that is already stored.
    if (blogPost != null && blogPost.isPersisted()) {
      blogRootCat = MGR.getBlogRootCategory(blogPost.getBlog());
      if (LOGGER.isTraceEnabled()) {
        // This is guarded because the reflective toString is costly. In MessageFormat a doubled
        // quote prints a single apostrophe.
        LOGGER.trace(MessageFormat.format("[getBlogCatRoot] blogPost exists, try MGR.getBlogRootCategory({0}) (post''s blog) for post {1}, {2}, {3}: {4}", JcmsUtil.getId(blogPost.getBlog()), JcmsUtil.dataToString(blogPost), JcmsUtil.dataToString(blogPost.getBlog()), toString(ToStringStyle.DEFAULT_STYLE), JcmsUtil.dataToString(blogRootCat)));
      }
    }

    Blog blog = getAvailableBlog();
    // Second source, used only if the first gave nothing and the available blog is not in the
    // blogosphere.
    if (blogRootCat == null && blog != null && !blog.isInBlogosphere()) {
      blogRootCat = MGR.getBlogRootCategory(blog);
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("[getBlogCatRoot] blogRootCat was still null, try MGR.getBlogRootCategory({0}) for blog {1}, {2}: {3}", JcmsUtil.getId(blog), JcmsUtil.dataToString(blog), toString(ToStringStyle.DEFAULT_STYLE), JcmsUtil.dataToString(blogRootCat)));
      }
    }

    if (blogRootCat == null && blog != null && !blog.isInBlogosphere()) {
      // Last source is the workspace blog category root, under the same blog condition. With no
      // available blog, or one in the blogosphere, a new post gets null.
      blogRootCat = MGR.getWorkspaceBlogCategoryRoot(this.workspace);
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("[getBlogCatRoot] blogRootCat was still null, try MGR.getWorkspaceBlogCategoryRoot({0}) for workspace {1}, {2}: {3}", JcmsUtil.getId(this.workspace), JcmsUtil.dataToString(this.workspace), toString(ToStringStyle.DEFAULT_STYLE), JcmsUtil.dataToString(blogRootCat)));
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("[getBlogCatRoot] return {0} for {1}", JcmsUtil.dataToString(blogRootCat), toString(ToStringStyle.DEFAULT_STYLE)));
    }

    // The flag is set after all attempts, whether or not a category was found.
    blogRootCatSet = true;

    return blogRootCat;
  }

  @Override
  public void setFields(Publication publication) {
    // Base fields are set first, so the front office status rules below override the submitted
    // status.
    super.setFields(publication);
    if (this.inFo) {
      BlogManager mgr = BlogManager.getInstance();
      Blog b = ((BlogPost) publication).getBlog();

      // Put post in draft (status -100):
      // - when user updates a draft
      // - when user creates a draft and is allowed to publish drafts
      if (opUpdateDraft || (opCreateDraft && mgr.canPublishDraft(publication.getWorkspace(), b, this.loggedMember))) {
        publication.setPstatus(-100);
        // The handler's pstatus is updated too, since the publication date rule below reads it.
        pstatus = -100;
      }
      // Otherwise, get the post published (status 0), only if user can do so
      else if ((opCreatePublished || opUpdatePublished) && mgr.canReachState(publication.getWorkspace(), b, this.loggedMember, 0)) {
        publication.setPstatus(0);
        pstatus = 0;
        // When publishing, a publication date in the future is brought back to now; a past date is
        // kept.
        if (pdate != null && pdate.after(new Date())) {
          publication.setPdate(new Date());
        }
      }
    }

    // if the blog post is published
    // and the publication date was not forced by the user
    // ==> Update the publication date
    if (pdate == null && pstatus == 0) {
      // This applies whether status 0 came from the form or was forced above. A date given by the
      // user is not overwritten here.
      publication.setPdate(new Date());
    }
  }

  /**
   * @param notWysiwyg the notWysiwyg to set
   */
  public void setNotWysiwyg(String notWysiwyg) {
    this.notWysiwyg = notWysiwyg;
  }

  // ---------------------------------------------------------------
  // Publication Category Management (for panel "Categories")
  // ---------------------------------------------------------------

  /**
   * @return the non-complete list of categories that are candidate to be displayed on the Front Office edit window
   *         if available
   */
  private Set<Category> getAvailableCategorySetOrDefault() {
    // Returns a new mutable set on each call. An existing post uses the manager's category set,
    // with a null result counting as empty. A new post uses the form's available categories.
    Set<Category> availableCategories = new HashSet<>();
    Publication publication = getPublication();
    if (publication != null) {
      Set<Category> availableBlogPostCatSet = MGR.getBlogPostCategorySet((AbstractBlogPost) publication, this.loggedMember);
      availableCategories.addAll(availableBlogPostCatSet != null ? availableBlogPostCatSet : Collections.<Category> emptySet());
    }
    // In Front Office Blog Post creation
    else {
      Category[] availableCatTmp = getAvailableCategories();
      availableCategories.addAll(Util.getHashSet(availableCatTmp));
    }

    return availableCategories;
  }

  /**
   * @return the available categories within the blog root category (root included), or an empty set if there is no
   *         blog root category
   */
  public Set<Category> getAvailableContentTabCategories() {
    Set<Category> availCatSet = null;

    Set<Category> availableCategorySetOrDefault = getAvailableCategorySetOrDefault();

    Category blogRootCat = getBlogCatRoot();
    if (blogRootCat != null) {
      // The root is added explicitly so the intersection keeps it. Example: available {root, A, X}
      // and tree {root, A, B} give {root, A}.
      Set<Category> descs = new HashSet<>();
      descs.add(blogRootCat);
      descs.addAll(blogRootCat.getDescendantSet());
      availCatSet = Util.interSet(availableCategorySetOrDefault, descs);
    } else {
      availCatSet = Collections.emptySet();
    }

    return availCatSet;
  }

  /**
   * @return the list of selected {@link Category} that should be removed from publication
   */
  public Set<Category> getRemovedCatSet() {
    Set<Category> removedCatSet = null;
    Category blogRootCat = getBlogCatRoot();
    if (blogRootCat != null) {
      // Only the blog root itself is removed.
      removedCatSet = Util.getHashSet(new Category[] { blogRootCat });
    } else {
      removedCatSet = Collections.emptySet();
    }
    return removedCatSet;
  }

  /**
   * @return the list of selected categories that should be ignored and not be displayed (their value is preserved if
   *         the publication is updated).
   */
  public Set<Category> getFOEditHiddenCategorySet() {
    Set<Category> hiddenCatSet = null;
    Category blogCatRoot = getBlogCatRoot();
    if (blogCatRoot != null) {
      // The root is not added to the subtracted set, unlike for the content tab, so an available
      // root stays hidden. Example: available {root, A, X} minus descendants {A, B} gives {root,
      // X}.
      hiddenCatSet = Util.subSet(getAvailableCategorySetOrDefault(), blogCatRoot.getDescendantSet());
    } else {
      hiddenCatSet = Collections.emptySet();
    }
    return hiddenCatSet;
  }

  /**
   * @return the category settings rooted at the blog root category
   */
  public CategorySettings getContentTabCategorySettings() {
    CategorySettings settings = new CategorySettings();
    // The root is null when no blog root category was found.
    settings.root(getBlogCatRoot());
    return settings;
  }

  /**
   * @return if the logged member can use the blog root category in the content tab
   */
  public boolean showContentTabCategories() {
    // isLogged is tested first, so loggedMember is not used for anonymous visitors.
    return isLogged && loggedMember.canUseCategory(getBlogCatRoot());
  }

  // ---------------------------------------------------------------
  // ToString
  // ---------------------------------------------------------------
  @Override
  public String toString() {
    return toString(ToStringStyle.MULTI_LINE_STYLE);
  }
  
  /**
   * Renders fields by reflection, from subclasses up to this class but not its superclasses, plus
   * a few computed values. It does not call getBlogCatRoot, so that method's logs can use it
   * without recursion.
   */
  public String toString(ToStringStyle style) {
    ReflectionToStringBuilder toStringBuilder = new ReflectionToStringBuilder(this, style);
    // Null fields are left out, and so are the fields listed below.
    toStringBuilder.setExcludeNullValues(true);

    // Exclude
    List<String> excludeList = new ArrayList<>();
    excludeList.add("contentML");
    excludeList.add("summaryML");
    excludeList.add("thumbnailImageAltML");
    excludeList.add("blogTFE");
    excludeList.add("contentTFE");
    excludeList.add("featuredImageAltML");
    excludeList.add("featuredImageTFE");
    excludeList.add("featuredImageAltTFE");
    excludeList.add("summaryTFE");
    excludeList.add("thumbnailImageAltTFE");
    excludeList.add("thumbnailImageTFE");
    toStringBuilder.setExcludeFieldNames(excludeList.toArray(new String[0]));

    // Append
    toStringBuilder.append("pub", JcmsUtil.dataToString(getPublication()));
    toStringBuilder.append("title", getAvailableTitle());
    toStringBuilder.append("blog", JcmsUtil.dataToString(getAvailableBlog()));
    toStringBuilder.append("workspace", JcmsUtil.dataToString(this.workspace));
    toStringBuilder.append("getWorkspace", JcmsUtil.dataToString(getWorkspace()));

    // toString
    toStringBuilder.setUpToClass(EditAbstractBlogPostHandler.class);
    return toStringBuilder.toString();

  }
  
  // ---------------------------------------------------------------
  // Abstract methods
  // ---------------------------------------------------------------

  public abstract Blog getAvailableBlog();
  
  public abstract void setBlog(String param);

}
