package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Category;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.PagerParams;
import com.daldator.jcms.Publication;
import com.daldator.jcms.WFState;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.taglib.CategoryFilter;
import com.daldator.jcms.taglib.settings.ControlSettings;
import com.daldator.jcms.taglib.settings.impl.CategorySettings;
import com.daldator.jcms.taglib.settings.impl.DateSettings;
import com.daldator.jcms.taglib.settings.impl.EnumerateSettings;
import com.daldator.jcms.taglib.settings.impl.MemberSettings;
import com.daldator.jcms.taglib.settings.impl.TextFieldSettings;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.uicomponent.BreadcrumbItem;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import generated.Blog;
import generated.BlogPost;
import generated.PortletBlog;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * JcmsFormHandler for Blog
 */
public class BlogPostQueryHandler extends JcmsFormHandler {

  private static final Logger            LOGGER                            = Logger.getLogger(BlogPostQueryHandler.class);

  protected static final BlogManager     BLOG_MGR                          = BlogManager.getInstance();

  private static final String            INDEX_JSP                         = "index.jsp";

  /* Form parameters */

  // Display the Post Edition page
  public static final String             PARAM_BLOG_DISPLAY                = "blogDisplay";
  /**
   * Any blogDisplay value other than these two, including empty, selects the post list.
   */
  public static final String             PARAM_BLOG_DISPLAY_ADD_POST       = "addPost";
  public static final String             PARAM_BLOG_DISPLAY_HANDLE_POSTS   = "posts";

  // Blog filter
  public static final String             PARAM_AUTHOR                      = "blogAuthor";
  public static final String             PARAM_BLOG                        = "blog";
  public static final String             PARAM_TEXT                        = "blogText";
  public static final String             PARAM_CATEGORIES                  = "blogCategories";
  public static final String             PARAM_START_DATE                  = "blogStartDate";
  public static final String             PARAM_END_DATE                    = "blogEndDate";
  public static final String             PARAM_DRAFT                       = "blogDraft";
  public static final String             PARAM_PSTATUS                     = "blogPstatus";

  public static final String             PARAM_OP_SEARCH                   = "opSearchBlogPost";

  // Pager parameters
  protected static final String          DEFAULT_SORT                      = "pdate";
  /**
   * Setter names mirror the parameter names, for example blogText maps to setBlogText and
   * blogAppPager_sort to setBlogAppPager_sort. Renaming one side means renaming the other.
   */
  public static final String             PARAM_PAGER_PREFIX                = "blogAppPager_";
  public static final String             PARAM_SORT                        = PARAM_PAGER_PREFIX + "sort";

  /**
   * This is null until setBlogCategories is called; getAvailableBlogCategories then returns an
   * empty array.
   */
  private Set<Category>                  categorySet;
  /**
   * The filter workspace is used only when isWorkspaceOnly is true.
   */
  private Workspace                      filterWorkspace;

  // Variables
  protected boolean                      isWorkspaceOnly                   = true;

  /**
   * Initializes the request attributes, the available Blog and the workspace-only flag
   */
  @Override
  protected void init() {
    request.setAttribute("skipHeader", false);
    request.setAttribute("blogFormHandler", this);
    request.setAttribute(this.getClass().getSimpleName(), this);
    // This must run before any blogOpt.isPresent() call so that a handler left at null by
    // resetBlog has an empty Optional again.
    initBlog();
    Blog blog = this.getAvailableBlog();
    Publication publication = (Publication) request.getAttribute("publication");
    // The request's publication is used only when no blog has been set and that publication is a
    // Blog.
    if (blog == null && publication instanceof Blog) {
      this.setBlog(publication.getId());
    }
    // getAvailableBlog is read again because setBlog may have just filled it, and it may still be
    // null.
    PortalElement portal = BLOG_MGR.findPortletBlog(getAvailableBlog(), loggedMember);
    if (portal instanceof PortletBlog) {
      String list = Util.getString(((PortletBlog) portal).getDisplayedList(), "");
      // Only the exact value "workspaceOnly" keeps the flag true. Any other value, including an
      // empty list, turns it off, and then initQueryBuilder passes neither blog nor workspace to
      // the builder.
      this.isWorkspaceOnly = (list.equals("workspaceOnly"));
    }
    super.init();
  }

  /**
   * Redefined to add the search operation, the blog and the display in the search form
   */
  @Override
  public String getFormStepHiddenFields() {
    StringBuilder sb = new StringBuilder();
    sb.append(super.getFormStepHiddenFields());
    // The search operation flag is always posted. The blog id and display are posted only when
    // they are non-empty, so no empty parameters are sent back.
    sb.append(getHiddenField(PARAM_OP_SEARCH, true));
    String blogId = JcmsUtil.getId(getAvailableBlog());
    if (Util.notEmpty(blogId)) {
      sb.append(getHiddenField(PARAM_BLOG, blogId));
    }
    String display = getBlogDisplay();
    if (Util.notEmpty(display)) {
      sb.append(getHiddenField(PARAM_BLOG_DISPLAY, display));
    }
    return sb.toString();
  }

  public boolean canBlogBeFollowedBy() {
    if (!this.blogOpt.isPresent()) {
      return false;
    }
    return this.blogOpt.get().canBeFollowedBy(getLoggedMember());
  }


  /**
   * @return true if the logged Member can publish post in the Blog available
   */
  public boolean canPublishPostInBlog() {
    // Expects a blog to be set: blogOpt.get() throws NoSuchElementException when it is empty.
    return canPublishPostInBlog(this.getLoggedMember(), (AbstractBlog) this.blogOpt.get());
  }


  /**
   * @param member
   * @param blog
   * @return true if the given Member can publish post in the given Blog
   */
  public static boolean canPublishPostInBlog(Member member, AbstractBlog blog) {
    return BLOG_MGR.canPublishPostInBlog(member, blog);
  }

  /**
   * 
   * @param blog
   * @param member
   * @return true is the given member is author of the given blog
   */
  public static boolean isBlogAuthor(AbstractBlog blog, Member member) {
    if (blog == null) {
      return false;
    }
    if (member == null) {
      return false;
    }

    // Members are compared by id, so different instances of the same member still match.
    return JcmsUtil.isSameId(member, blog.getAuthor());
  }
  
  /**
   * Return true if the 'WorkflowDefinition id' of BlogPost's of the Workspace of BLog is "minimal"
   * @return true if the 'WorkflowDefinition id' of BlogPost's of the Workspace of BLog is "minimal"
   */
  public boolean isPostWorkflowMinimal() {
    return isPostWorkflowMinimal((AbstractBlog) getAvailableBlog(), getLoggedMember());
  }
  
  /**
   * Return true if the 'WorkflowDefinition id' of BlogPost's of the Workspace of BLog is "minimal"
   * @return true if the 'WorkflowDefinition id' of BlogPost's of the Workspace of BLog is "minimal"
   */
  public static boolean isPostWorkflowMinimal(AbstractBlog blog, Member loggedMember) {
    if (blog == null) {
      return false;
    }
    Workspace ws = blog.getWorkspace();
    if (ws == null) {
      return false;
    }
    Workflow wf = ws.getWorkflow(BlogManager.getPostClass());
    if (wf == null) {
      return false;
    }
    // Only the exact workflow id "minimal" counts. A missing blog, workspace or workflow gives
    // false.
    return "minimal".equals(wf.getId());
  }

  /**
   * Return true if member is Administrator of the Blog's workspace or Author of the Blog or the
   * Admin
   * 
   * @param blog
   * @param member
   * @return
   */
  public static boolean isAdminOrAuthor(AbstractBlog blog, Member member) {
    if (blog == null) {
      return false;
    }

    if (member == null) {
      return false;
    }
    // Is Admin ?
    if (member.isAdmin()) {
      return true;
    }
    // Is Author of the blog ?
    if (blog.isAuthor(member)) {
      return true;
    }

    Workspace ws = blog.getWorkspace();
    // Is Administrator of the workspace ?
    if (ws != null && ws.isAdmin(member)) {
      return true;
    }
    return false;
  }

  /**
   * @return true is the member can be modify the blog authors
   */
  public boolean canHandleBlogAuthors() {
    return canHandleBlogAuthors(getAvailableBlog(), getLoggedMember());
  }

  /**
   * @param blog
   * @param member
   * @return true is the member can be modify the blog authors
   */
  public static boolean canHandleBlogAuthors(AbstractBlog blog, Member member) {
    if (blog == null) {
      return false;
    }
    if (member == null) {
      return false;
    }

    /*
     * A member is allowed to manage authors if BOTH the following conditions are true :
     * 
     * 1. The blogger group is defined
     * 
     * 2. The member can work on the blog.
     */
    if (blog.getBloggerGroup() == null) {
      return false;
    }
    if (!member.canWorkOn(blog)) {
      return false;
    }
    return true;
  }

  /**
   * @return true is the member can add or edit BlogPost for Blog available
   */
  public boolean canHandlePosts() {
    boolean res = false;

    // blog must be not null
    if (!this.blogOpt.isPresent()) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("canHandlePosts: false, blog is null");
      }
      return false;
    }

    // logged member must not be null
    if (loggedMember == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("canHandlePosts: false, loggedMember is null");
      }
      return false;
    }

    // Default case: logged member is admin or author of the blog
    final Blog blog = this.blogOpt.get();
    // Workspace administrators are accepted too, through isAdminOrAuthor.
    res = isAdminOrAuthor(blog, loggedMember);

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("canHandlePosts: {0}, for blog {1} and {2}", res,
          JcmsUtil.dataToString(blog), JcmsUtil.dataToString(loggedMember)));
    }

    return res;
  }

  /**
   * Handle redirection to the final success url
   * 
   * @return the final success url
   */
  public String handleRedirect() {
    Blog blog = getAvailableBlog();
    if (blog == null) {
      // With no blog and no allowance for one, the user goes to the workspace home page, or to
      // index.jsp when there is no workspace.
      if (!allowNullBlog()) {
        String successUrl = INDEX_JSP;
        if (workspace != null) {
          successUrl = workspace.getHomeUrl(userLocale);
        }      
        return successUrl;
      }
    }
    else if (blog.isInBlogosphere() && JcmsUtil.isSameId(loggedMember, blog.getAuthor())) {
      // Blogger must accept agreement
      if (!BlogManager.getInstance().checkAgreement(loggedMember)) {
        return "plugins/BlogPlugin/jsp/agreement.jsp?blogId=" + blog.getId();
      }
    }
    // An empty string means no redirect target applies.
    return "";
  }

  /**
   * @return true if the search form is not default
   */
  public boolean isSearchCustomized() {
    // Draft, pstatus and sort are not considered, so changing only those leaves the form reported
    // as default.
    boolean customized = false;

    customized = customized || (this.getAvailableBlogAuthor() != null);
    customized = customized || Util.notEmpty(this.getAvailableBlogCategories());
    customized = customized || (this.getAvailableBlogStartDate() != null);
    customized = customized || (this.getAvailableBlogEndDate() != null);
    customized = customized || Util.notEmpty(this.getAvailableBlogText());

    return customized;
  }

  public void addFrontEndDependencies() {
    addJavaScript("plugins/BlogPlugin/js/blog.js");
    addCSSHeader("css/daldator/ux/daldator-search.css");
    addCSSHeader("plugins/BlogPlugin/css/blog-app.css");
    addCSSHeader("plugins/BlogPlugin/css/blog-full-display.css");

    // Assumes a workspace is set: this line calls workspace.isCollaborativeSpace() without a null
    // check.
    if (workspace.isCollaborativeSpace()) {
      addCSSHeader("plugins/BlogPlugin/css/blog-app-collaborativespace.css");
    }

    addCSSHeader("css/daldator/core/components/card/daldator-card.css");

  }

  /**
   * @return true to display the sidebar
   */
  public boolean showSidebar() {
    return true;
  }

  /**
   * @return true if the Blog debug mode is enabled
   */
  public boolean isBlogDebug() {
    // The request parameter counts only when channel dev mode is enabled; otherwise it is ignored.
    if (!channel.getBooleanProperty("channel.dev-mode.enabled", false)) {
      return false;
    }
    return HttpUtil.getBooleanParameter(request, "isBlogDebug", false);
  }

  /**
   * @return the label of the App header
   */
  public String getAppHeaderTitle() {
    Blog blog = null;
    if (!this.blogOpt.isPresent()) {
      return null;
    }
    blog = this.blogOpt.get();

    return blog.getTitle(userLang);
  }

  /**
   * @return the Css classes that the app JSP files has to have
   */
  public String getAppCss() {
    // For example, the handle-posts page yields "jcms-blog blog-fulldisplay is-handle-posts".
    // is-post-list never appears together with the other two page classes.
    String css = "jcms-blog blog-fulldisplay";
    if (this.isHandlePostPage()) {
      css = css + " is-handle-posts";
    }
    if (this.isAddPostPage()) {
      css = css + " is-add-posts";
    }
    if (this.isPostList()) {
      css = css + " is-post-list";
    }
    if (this.isJNewsDisplay()) {
      css = css + " blog-jnews-display";
    }
    return css;
  }

  // *** Blog Post query builder

  protected BlogPostQueryBuilder builder = null;

  /**
   * @return the builder results
   * @see #initQueryBuilder
   */
  public PageResult<BlogPost> getBlogPostPageResult() {
    // The builder is built once per handler and then reused. Filter setters called after the first
    // call are not reflected in the results.
    if (this.builder == null) {
      this.builder = initQueryBuilder();
    }
    return this.builder.getResults();
  }

  public BlogPostQueryBuilder getQueryBuilder() {
    // This is null until getBlogPostPageResult or initQueryBuilder has run.
    return this.builder;
  }

  /**
   * Initializes the builder
   * 
   * @return the initialized builder
   */
  protected BlogPostQueryBuilder initQueryBuilder() {
    this.builder = new BlogPostQueryBuilder();

    // logged member
    this.builder.loggedMember(this.getLoggedMember());

    // author
    this.builder.author(this.getAvailableBlogAuthor());

    // text
    this.builder.text(this.getAvailableBlogText());

    // Category
    this.builder.categories(this.getAvailableBlogCategories());

    // Blog
    if (this.isWorkspaceOnly()) {
      // Blog and workspace restrictions are applied only in workspace-only mode.
      this.builder.blog((AbstractBlog) this.getAvailableBlog());
      this.builder.workspace(this.filterWorkspace);
    }

    // startDate
    this.builder.startDate(this.getAvailableBlogStartDate());

    // endDate
    this.builder.endDate(this.getAvailableBlogEndDate());

    // isDraft
    this.builder.draft(this.getAvailableBlogDraft());

    // PStatus
    if (this.allowPStatusFilter()) {
      // The pstatus filter is applied only on the handle-posts page.
      this.builder.pstatus(this.getAvailablePStatus());
    }

    // Sort Reverse Start Pagesize PagerAll
    this.builder.reverse(this.isReverse());
    String availableSort = this.getAvailableSort();
    if (Util.notEmpty(availableSort)) {
      this.builder.sort(availableSort);

      // If the sort param is missing, reverse is forced to false for the vote score sort
      if (availableSort.equals("voteScore")
          && this.isFieldMissing(PARAM_SORT)) {
        this.builder.reverse(false);
      }
    }
    this.builder.start(this.getStart());
    this.builder.pagerAll(this.isPagerAll());
    this.builder.pageSize(this.getPageSize());

    return this.builder;
  }

  // *** Blog Display

  /**
   * BlogDisplay field
   */
  private String blogDisplay;

  /**
   * @return the blogDisplay
   */
  public String getBlogDisplay() {
    // This never returns null; an unset display becomes "".
    return Util.getString(blogDisplay, "");
  }

  /**
   * @param blogDisplay the blogDisplay to set
   */
  public void setBlogDisplay(String blogDisplay) {
    this.blogDisplay = blogDisplay;
  }

  /**
   * @return true if the JSP is the "Add a post page"
   */
  public boolean isAddPostPage() {
    return PARAM_BLOG_DISPLAY_ADD_POST.equals(this.getBlogDisplay());
  }

  /**
   * @return true if the JSP is the "Handle the posts page"
   */
  public boolean isHandlePostPage() {
    return PARAM_BLOG_DISPLAY_HANDLE_POSTS.equals(this.getBlogDisplay());
  }

  /**
   * @return true if the JSP is the "post list"
   */
  public boolean isPostList() {
    return !(this.isAddPostPage() || this.isHandlePostPage());
  }

  /**
   * @return true if the Blog full display is like JNews
   */
  public boolean isJNewsDisplay() {
    Blog blog = this.getAvailableBlog();
    if (blog == null) {
      return false;
    }

    // Only the exact "full" template "full.default" counts as the JNews display.
    final String displayTemplate = "full.default";
    return Util.getString(blog.getTemplate("full"), "")
        .equals(displayTemplate);
  }

  /**
   * @return the InfoHeader breadcrumb item list, it should be null when the Blog is not available
   */
  public List<BreadcrumbItem> getBreadcrumbItemList() {
    Blog blog = getAvailableBlog();
    if (blog == null) {
      return null;
    }

    List<BreadcrumbItem> list = new ArrayList<>();
    String allPostsLabel = glp("jcmsplugin.blog.app.sidebar.all-posts-link");
    String allPostsLink = blog.getDisplayUrl(userLocale);
    String chevronLeft = IconManager.getInstance().getHtmlIcon("chevron-left");
    list.add(new BreadcrumbItem().label(allPostsLabel).url(allPostsLink).prepend(chevronLeft));

    return list;
  }

  /**
   * @return the Map that reference all the form parameters
   */
  public Map<String, String[]> getAllFormParameters() {
    Map<String, String[]> map = new HashMap<>();

    // Blog
    Blog blog = this.getAvailableBlog();
    map.put(PARAM_BLOG, new String[] { JcmsUtil.getId(blog) });

    // Text
    String text = this.getAvailableBlogText();
    if (Util.notEmpty(text)) {
      map.put(PARAM_TEXT, new String[] { text });
    }

    // Draft
    boolean draft = this.getAvailableBlogDraft();
    if (draft) {
      // Draft is written only when true, so the default state adds no parameter.
      map.put(PARAM_DRAFT, new String[] { String.valueOf(draft) });
    }

    // Categories
    String[] categoryIds = this.getAvailableBlogCategories();
    if (Util.notEmpty(categoryIds)) {
      map.put(PARAM_CATEGORIES, categoryIds);
    }

    // Author
    Member author = this.getAvailableBlogAuthor();
    if (author != null) {
      map.put(PARAM_AUTHOR, new String[] { JcmsUtil.getId(author) });
    }

    // Start date
    Date startDate = this.getAvailableBlogStartDate();
    if (startDate != null) {
      map.put(PARAM_START_DATE, new String[] { String.valueOf(startDate.getTime()) });
    }

    // End date
    Date endDate = this.getAvailableBlogEndDate();
    if (endDate != null) {
      map.put(PARAM_END_DATE, new String[] { String.valueOf(endDate.getTime()) });
    }
    // Pstatus
    Integer[] statuses = this.getAvailablePStatus();
    if (Util.notEmpty(statuses)) {
      map.put(PARAM_PSTATUS, Arrays.stream(statuses).map(String::valueOf).toArray(String[]::new));
    }

    // Blog Display
    if (Util.notEmpty(blogDisplay)) {
      // The raw field is read here and written only when it is non-empty.
      map.put(PARAM_BLOG_DISPLAY, new String[] { blogDisplay });
    }
    
    // Sort
    String sort = this.getAvailableSort();
    if (Util.notEmpty(sort)) {
      map.put(PARAM_SORT, new String[] { sort });
    }

    return map;
  }


  // ==== Blog attribute ====

  private Optional<Blog> blogOpt = Optional.empty();

  /**
   * Initialize the Blog available for the controller to an empty value if it has been reset
   */
  protected void initBlog() {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("initBlog()");
    }

    // Initialization has been made, blogOpt must not be null
    if (this.blogOpt != null) {
      return;
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("initBlog: init to default empty Blog");
    }
    this.blogOpt = Optional.empty();
  }

  /**
   * Set the Blog available for the controller
   * 
   * @param blogId The data id of the Blog to set as available
   */
  public void setBlog(String blogId) {
    Blog blog = channel.getData(Blog.class, blogId);
    // When no Blog is found for the id, the current blog is left unchanged, so this cannot clear a
    // blog.
    if (blog != null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("setBlog: {0}", JcmsUtil.dataToString(blog)));
      }
      this.blogOpt = Optional.of(blog);
    }
  }

  /**
   * @return: {@link Blog} available for the controller
   */
  public Blog getAvailableBlog() {
    // The null check is needed because resetBlog can leave the field null.
    if (this.blogOpt != null && this.blogOpt.isPresent()) {
      return this.blogOpt.get();
    }
    return null;
  }

  /**
   * Reset the Blog available for the controller to null
   */
  protected void resetBlog() {
    // The field is set to null rather than empty so that initBlog can tell a reset apart from an
    // empty value. Until initBlog runs, methods that call blogOpt.isPresent() directly throw a
    // NullPointerException, while getAvailableBlog returns null.
    this.blogOpt = null;
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("resetBlog()");
    }
  }

  /**
   * @return true if the controller allow the Blog to be set to null
   */
  protected boolean allowNullBlog() {
    // Subclasses return true to stay on the page without a blog instead of being redirected in
    // handleRedirect.
    return false;
  }

  // ==== ControlSettings ====

  /**
   * @return the {@link ControlSettings} for the Text
   */
  public ControlSettings<?> getBlogTextSettings() {
    TextFieldSettings settings = new TextFieldSettings();
    settings.css("no-focus");
    settings.dataAttribute("daldator-event", "change");
    settings.dataAttribute("daldator-action", "ajax-refresh");
    settings.placeholder(glp("jcmsplugin.blog.label.action.search-post.placeholer"));
    settings.name(PARAM_TEXT);
    String value = this.getAvailableBlogText();
    settings.value(value);
    // The clear button is hidden while the field is empty; the other filters follow the same rule.
    if (Util.isEmpty(value)) {
      settings.addOption("hideClearButton", true);
    }

    return settings;
  }

  // === Field Text ====

  /**
   * Text filter
   */
  protected String text;

  /**
   * @param text the text to set
   */
  public void setBlogText(String text) {
    this.text = text;
  }
  
  /**
   * @return text the text to send to the filter for search use
   */
  public String getAvailableBlogText() {
    return this.text;
  }

  // ==== Field Draft ====

  /*
   * Draft filter
   */
  protected boolean isDraft;

  /**
   * @param isDraft the isDraft to set from a simple value
   */
  public void setBlogDraft(String isDraft) {
    // Any value that is not a boolean counts as false.
    this.isDraft = Util.toBoolean(isDraft, false);
  }

  /**
   * @return the isDraft to send to the filter for search use
   */
  public boolean getAvailableBlogDraft() {
    return isDraft;
  }
  
  /**
   * @return false if there is no root category defined on Blog
   */
  public boolean displayCategoryFilter() {
    return BLOG_MGR.getBlogRootCategory(getAvailableBlog()) != null;
  }


  /**
   * @return the {@link ControlSettings} for the Categories
   */
  public ControlSettings<?> getBlogCategoriesSettings() {
    CategorySettings settings = new CategorySettings();
    String[] value = this.getAvailableBlogCategories();
    settings.dataAttribute("daldator-event", "change");
    settings.dataAttribute("daldator-action", "ajax-refresh");
    settings.disableLiveCreation();
    settings.filter(CategoryFilter.READ);
    settings.name(PARAM_CATEGORIES);
    settings.root(BLOG_MGR.getBlogRootCategory(getAvailableBlog()));
    settings.placeholder(glp("ui.com.lbl.categories"));
    settings.value(value);
    if (Util.isEmpty(value)) {
      settings.addOption("hideClearButton", true);
    }

    return settings;
  }

  // Fields Category

  /**
   * @param categoryIds the categoryIds to set
   */
  public void setBlogCategories(String[] categoryIds) {
    // The ids are collected into a Set, so duplicate category ids collapse to a single entry.
    this.categorySet = JcmsUtil.idCollectionToDataSet(Util.getArrayList(categoryIds),
        Category.class);
  }

  /**
   * @return the categories to filter
   */
  public String[] getAvailableBlogCategories() {
    // Transform to a String[] 
    return this.categorySet != null
        ? JcmsUtil.dataCollectionToIdList(this.categorySet).toArray(new String[0])
        : new String[0];
  }

  // ==== Field Author ====

  protected Member author;

  /**
   * @return the {@link ControlSettings} for the Author
   */
  public ControlSettings<?> getBlogAuthorSettings() {
    MemberSettings settings = new MemberSettings();
    settings.dataAttribute("daldator-event", "change");
    settings.dataAttribute("daldator-action", "ajax-refresh");
    settings.name(PARAM_AUTHOR);
    settings.value(this.getAvailableBlogAuthor());
    settings.select();
    settings.required();

    // member
    final Collection<Object> values = new ArrayList<>();
    final Collection<Object> labels = new ArrayList<>();
    // The leading null entry is the "all authors" choice. Values and labels are kept
    // index-aligned, so each label sits at the same position as its value.
    values.add(null);
    labels.add(glp("jcmsplugin.blog.label.all-authors"));

    Blog blog = this.getAvailableBlog();

    // With no blog, only the "all authors" choice is offered.
    if (blog == null) {
      settings.enumValues(values);
      settings.enumLabels(labels);
      return settings;
    }
    // Get member with post data in the blog
    Criteria criteria = HibernateUtil.getSession().createCriteria(BlogPost.class);
    criteria.add(Restrictions.eq("blogId", blog.getId()));
    // Only authors of posts with pstatus 0 are listed.
    criteria.add(Restrictions.eq("pstatus", 0));
    // The distinct authorId projection makes criteria.list return author ids, which are then
    // resolved to Member data.
    criteria.setProjection(Projections.distinct(Projections.groupProperty("authorId")));
    criteria.setCacheable(true);
    List<?> members = JcmsUtil.idCollectionToDataList(criteria.list(), Member.class);
    // keep the readable members, sorted by name
    Set<Member> set_members = new TreeSet<>(new Member.NameComparator());
    if (Util.notEmpty(members)) {
      for (Member member : (List<Member>) members) {
        // Authors the logged member cannot read are left out of the list.
        if (!member.canBeReadBy(this.getLoggedMember())) {
          continue;
        }
        set_members.add(member);
      }
      for (Member member : set_members) {
        values.add(member);
        labels.add(member.getFullName());
      }
    }

    settings.enumValues(values);
    settings.enumLabels(labels);
    settings.filter(MemberSettings.MemberFilter.ACCOUNT);
    settings.addOption("hideClearButton", this.getAvailableBlogAuthor() == null);
    final String ariaLabelText = glp("jcmsplugin.blog.filter-author");
    // The label is HTML-encoded because it is concatenated into a raw attribute string.
    settings.htmlAttributes("aria-label=\"" + HttpUtil.encodeForHTMLAttribute(ariaLabelText) + "\"");
    
    return settings;
  }


  /**
   * @param authorId The data id of the Member defining the Author to filter
   */
  public void setBlogAuthor(String authorId) {
    // An unknown id leaves the author null, which turns the author filter off.
    this.author = channel.getMember(authorId);
  }

  /**
   * @return the Member available for the author field
   */
  public Member getAvailableBlogAuthor() {
    return this.author;
  }

  // ==== ControlSettings for date ====

  /**
   * @return the {@link DateSettings} for the StartDate
   */
  public DateSettings getBlogStartDateSettings() {
    DateSettings settings = new DateSettings();
    final Date startDate = this.getAvailableBlogStartDate();
    settings.addOption("hideClearButton", startDate == null);
    settings.dataAttribute("daldator-event", "datechange");
    settings.dataAttribute("daldator-action", "ajax-refresh");
    settings.name(PARAM_START_DATE);
    settings.placeholder("jcmsplugin.blog.filter-startDate");
    settings.value(startDate);
    return settings;
  }

  // === field StartDate ===

  protected Date startDate;

  /**
   * @param value the startDate to set from a String value, conform the the Channel official date
   *        format
   */
  public void setBlogStartDate(String value) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("setBlogStartDate: " + value);
    }
    try {
      // The channel's format is cloned because it is shared; calling setLenient on it directly
      // would change parsing for every other user of that format.
      SimpleDateFormat sdf = (SimpleDateFormat) channel.getDateFormat(userLang).clone();
      // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of rolling them
      // into the next year.
      sdf.setLenient(false);
      // On a ParseException the field keeps its previous value, which is null if no valid date was
      // ever set.
      startDate = sdf.parse(value.trim());
    }
    catch (ParseException e) {
      // Invalid date is ignored
    }
  }

  /**
   * @return the startDate to send to the filter for search use
   */
  public Date getAvailableBlogStartDate() {
    if (startDate != null) {
      return startDate;
    }
    return null;
  }

  /**
   * @return the {@link DateSettings} for the EndDate
   */
  public DateSettings getBlogEndDateSettings() {
    DateSettings settings = new DateSettings();
    Date endDate = this.getAvailableBlogEndDate();
    settings.addOption("hideClearButton", endDate == null);
    settings.dataAttribute("daldator-event", "datechange");
    settings.dataAttribute("daldator-action", "ajax-refresh");
    settings.name(PARAM_END_DATE);
    settings.placeholder("jcmsplugin.blog.filter-endDate");
    settings.value(endDate);
    return settings;
  }

  protected Date endDate;

  /**
   * @return the endDate to send to the filter for search use
   */
  public Date getAvailableBlogEndDate() {
    if (endDate != null) {
      return endDate;
    }
    return null;
  }

  /**
   * @param value the endDate to set from a String value, conform the the Channel official date
   *        format
   */
  public void setBlogEndDate(String value) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("setBlogEndDate: " + value);
    }
    try {
      // The channel's format is cloned because it is shared; calling setLenient on it directly
      // would change parsing for every other user of that format.
      SimpleDateFormat sdf = (SimpleDateFormat) channel.getDateFormat(userLang).clone();
      sdf.setLenient(false);
      // On a ParseException the field keeps its previous value, which is null if no valid date was
      // ever set.
      endDate = sdf.parse(value.trim());
    }
    catch (ParseException e) {
      // Invalid date is ignored
    }
  }

  /**
   * @return the list of the BlogPost workflow states of the current workspace
   */
  public List<WFState> getBlogPostWFStateList() {
    // This is empty when the handler's workspace or its BlogPost workflow is missing. The
    // handler's workspace is used, not the blog's.
    List<WFState> list = Collections.emptyList();
    Workspace ws = this.getWorkspace();
    if (ws == null) {
      return list;
    }
    // Get post workflow in workspace
    Workflow pwf = ws.getWorkflow(BlogPost.class);
    if (pwf == null) {
      return list;
    }
    Set<WFState> set = pwf.getStateSet();
    if (Util.notEmpty(set)) {
      list = new ArrayList<>();
      list.addAll(set);
    }
    return list;
  }

  // field pstatus
  private Integer[] pstatus;

  public void setBlogPstatus(String[] values) {
    // The array has one slot per input, and count advances only when a value parses, so failures
    // leave trailing nulls. For example {"1","x","2"} gives [1, 2, null] before cleaning.
    pstatus = new Integer[values.length];
    int count = 0;
    for (String value : values) {
      try {
        pstatus[count] = Integer.parseInt(value);
        count++;
      }
      catch (NumberFormatException nfe) {
        // Invalid status is ignored
      }
    }

    // Clean array
    pstatus = (Integer[]) Util.cleanObjectArray(pstatus);
  }

  /**
   * @return the POST status to send to the filter for search use
   */
  public Integer[] getAvailablePStatus() {
    // This never returns null; with no statuses it returns an empty array.
    return pstatus != null ? pstatus : new Integer[0];
  }

  /**
   * @return the {@link EnumerateSettings} for the pstatus filter
   */
  public EnumerateSettings getBlogPstatusSettings() {
    EnumerateSettings settings = new EnumerateSettings();
    settings.dataAttribute("daldator-event", "change");
    settings.dataAttribute("daldator-action", "ajax-refresh");
    final List<Object> values = new ArrayList<>();
    final List<Object> labels = new ArrayList<>();

    // Build list of labels for enumValues
    final List<WFState> wfStateList = getBlogPostWFStateList();
    final String allPstatus = glp("ui.work.pub.lbl.all-pstatus");
    // The leading "" value is the "all statuses" choice. The remaining values are workflow pstatus
    // numbers written as strings.
    values.add("");
    labels.add(allPstatus);
    for (WFState wFState : wfStateList) {
      values.add(String.valueOf(wFState.getPstatus()));
      labels.add(wFState.getLabel(userLang));
    }

    settings.enumValues(values);
    settings.enumLabels(labels);
    settings.placeholder("Test");

    settings.name(PARAM_PSTATUS);
    settings.required();
    settings.select();
    settings.single();

    settings.value(this.getAvailablePStatus());

    // Add aria-label
    final String ariaLabelText = glp("jcmsplugin.blog.filter-pstatus");
    settings.htmlAttributes("aria-label=\"" + HttpUtil.encodeForHTMLAttribute(ariaLabelText) + "\"");
    
    return settings;

  }

  /**
   * @return True to display the pstatus filter
   */
  public boolean allowPStatusFilter() {
    // The pstatus filter is shown only on the handle-posts page.
    return this.isHandlePostPage();
  }

  // Fields Search
  protected PagerParams pager = new PagerParams();

  /**
   * @return the {@link EnumerateSettings} for the sort
   */
  public EnumerateSettings getBlogSortSettings() {
    EnumerateSettings settings = new EnumerateSettings();
    settings.dataAttribute("daldator-event", "change");
    settings.dataAttribute("daldator-action", "ajax-refresh");

    // Values and labels are matched by position; a new sort needs its label at the same index.
    final ArrayList<String> values = Util
        .getArrayList(new String[] {"pdate",
            "voteScore"});

    final ArrayList<String> labels = Util
        .getArrayList(new String[] {glp("ui.com.lbl.pdate-long"), glp("jcmsplugin.blog.sort-by-vote")});

    settings.enumValues(values);
    settings.enumLabels(labels);

    settings.name(PARAM_SORT);
    settings.required();
    settings.select();
    settings.single();

    settings.value(this.getAvailableSort());

    // Add aria-label
    String ariaLabelText = glp("ui.sort-by");
    settings.htmlAttributes("aria-label=\"" + HttpUtil.encodeForHTMLAttribute(ariaLabelText) + "\"");

    return settings;
  }

  // == Field Sort
  /**
   * @param sort the sort to set
   */
  public void setBlogAppPager_sort(String sort) {
    pager.sort(sort);
  }

  /**
   * @return the sort to send to the filter for search use
   */
  public String getAvailableSort() {
    if (pager.getSort() != null) {
      return pager.getSort();
    }
    // When no sort has been set, sorting falls back to "pdate".
    return DEFAULT_SORT;
  }

  // == Field Reverse =
  /**
   * @param reverse the reverse to set from a simple value
   */
  public void setBlogAppPager_reverse(String reverse) {
    pager.reverse(Util.toBoolean(reverse, false));
  }

  /**
   * @return the reverse to send to the filter for search use
   */
  public boolean isReverse() {
    return pager.isReverse();
  }

  // == Field Start =

  /**
   * @param start the start to set from a simple value
   */
  public void setBlogAppPager_start(String start) {
    try {
      pager.start(Integer.parseInt(start));
    }
    catch (NumberFormatException e) {
      // An unparsable start resets paging to the first item (0).
      pager.start(0);
    }
  }

  /**
   * @return the start to send to the filter for search use
   */
  public int getStart() {
    return pager.getStart();
  }

  // == Field PageSize

  /**
   * @param pageSize the pageSize to set from a simple value
   */
  public void setBlogAppPager_pageSize(String pageSize) {
    try {
      // An unparsable page size leaves the pager's current size unchanged.
      pager.pageSize(Integer.parseInt(pageSize));
    }
    catch (NumberFormatException e) {
      // do nothing
    }
  }

  /**
   * @return the pageSize to send to the filter for search use
   */
  public int getPageSize() {
    return pager.getPageSize();
  }

  // == Field PagerAll

  /**
   * @param pagerAll the pagerAll to set from a simple value
   */
  public void setBlogAppPager_pagerAll(String pagerAll) {
    pager.pagerAll(Util.toBoolean(pagerAll, false));
  }

  /**
   * @return the pagerAll to send to the filter for search use
   */
  public boolean isPagerAll() {
    return pager.isPagerAll();
  }

  /**
   * @return the Map to build paging parameters
   */
  public Map<String, String> getPagerParameterMap() {
    String blogId = JcmsUtil.getId(getAvailableBlog());
    // Only the blog id goes into this paging parameter map.
    return Util.getHashMap(PARAM_BLOG, blogId);
  }

  // Filter ws

  /**
   * @return the filtered workspace
   */
  public Workspace getAvailableFilterWorkspace() {
    return filterWorkspace;
  }

  /**
   * @param filterWorkspace the filtered workspace
   */
  public void setFilterWorkspace(Workspace filterWorkspace) {
    this.filterWorkspace = filterWorkspace;
  }

  /**
   * @return the isWorkspaceOnly
   */
  public boolean isWorkspaceOnly() {
    return isWorkspaceOnly;
  }

  @Override
  public String toString() {
    final ToStringStyle toStringStyle = ToStringStyle.MULTI_LINE_STYLE;
    final ReflectionToStringBuilder toStringBuilder =
        new ReflectionToStringBuilder(this, toStringStyle);

    // Do not display properties from super-classes
    toStringBuilder.setUpToClass(BlogPostQueryHandler.class);

    return toStringBuilder.toString();
  }
}
