/*
 * Collects blog-post search settings through chainable setters. On the first getResults call it
 * turns them into one database query and caches the page of posts. getResults asks getCriterion
 * for a Hibernate criterion that ANDs the author, blog and publication-date restrictions.
 * getCriteria then wraps that criterion, with a QueryHandler carrying status, workspace, text,
 * category, member and paging settings, into a PublicationCriteria that
 * HibernateUtil.queryPublication runs. Each computed piece (criterion, dateCriterion, pubCriteria,
 * results) is built once and reused, so settings must be given before the first getResults call;
 * later setter calls do not change the returned results.
 */
package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.PagerParams;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import generated.BlogPost;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Helper for managing blog posts search<br>
 * It aggregates criteria based on Blog-posts specific fields and computes final search using
 * QueryHandler
 */
public class BlogPostQueryBuilder implements DBConstants {

  private static final Logger LOGGER = Logger.getLogger(BlogPostQueryBuilder.class);
  /**
   * Taken once when the class loads; its locale decides where a day starts and ends for the date
   * filters.
   */
  private static final Channel CHANNEL = Channel.getChannel();
  /**
   * Sort key written into the pager when no sort has been set before the query is built.
   */
  protected static final String DEFAULT_SORT = "pdate";
  protected static final String SORT_VOTE = "voteScore";
  /**
   * Applied by the constructor, so status checking is on unless checkPstatus(false) is called.
   */
  protected static final Boolean DEFAULT_CHECK_PSTATUS = Boolean.TRUE;

  /* ==================================================================================== *
   * FIELDS
   * ---------------------------------------------------------------------------------------
   * Fields used to fill QueryHandler
   * ==================================================================================== */

  private PageResult<BlogPost> results;

  // ------------------§ Compound fields
  private PagerParams pager = new PagerParams();

  // ------------------§ Basic fields
  private String text;
  /**
   * Stays null until categories is called with a non-null array; a null or empty list adds no
   * category filter.
   */
  private List<Category> categories;
  private Member loggedMember;

  // ------------------§ Blog posts specific fields
  private Member author;

  /**
   * Restricts results to this blog only when workspace is null or is the blogosphere workspace;
   * otherwise any post attached to a blog matches.
   */
  private AbstractBlog blog;

  /**
   * Passed to the QueryHandler, and also decides whether blog is used as a filter.
   */
  private Workspace workspace;

  /**
   * Compared with pdate from the start of this day, in the channel locale.
   */
  private Date startDate;

  /**
   * Compared with pdate up to the end of this day, in the channel locale.
   */
  private Date endDate;

  /**
   * When true, replaces any pstatus array with the single value -100 in the query.
   */
  private boolean draft;

  /**
   * Converted to strings for the QueryHandler; null leaves its status filter unset.
   */
  private Integer[] pstatus;

  private boolean checkPstatus;

  /* ==================================================================================== *
   * FIELDS
   * ---------------------------------------------------------------------------------------
   * Fields to compute QueryHandler
   * ==================================================================================== */

  /**
   * Custom criterion added to PublicationCriteria<br>
   * <pre>
   * this.criterion = {AND}(author, blog, date)
   * </pre>
   */
  private Criterion criterion;

  /** Main {@link QueryHandler} wrapper object passed to {@link HibernateUtil}. */
  private PublicationCriteria pubCriteria;

  /**
   * Date part of criterion, kept after the first getCriterion call; once set, getDateCriterion
   * returns it unchanged.
   */
  Criterion dateCriterion;

  /* ==================================================================================== *
   * CONSTRUCTOR
   * ==================================================================================== */

  public BlogPostQueryBuilder() {
    super();
    // Unboxes the default TRUE into the primitive field.
    checkPstatus(DEFAULT_CHECK_PSTATUS);
  }

  /* ==================================================================================== *
   * INITIALIZATION
   * ==================================================================================== */

  public PageResult<BlogPost> getResults() {
    // results is computed once; every later call returns the same page, whatever setters were
    // called since.
    if (results == null) {
      // getCriterion never returns null here, because the blog part always yields a restriction,
      // so a custom criterion is always attached.
      PublicationCriteria pubCriteria = getCriteria(getCriterion());
      results = HibernateUtil.queryPublication(pubCriteria);
      List<BlogPost> resultList = results.getResultList();
      // The level checks keep the message building and per-result formatting from running unless
      // debug or trace is on.
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("{0} results. {1}", results.getResultList().size(), this));
        LOGGER.debug(MessageFormat.format("\twith PublicationCriteria: {0}", pubCriteria));
        LOGGER.debug(MessageFormat.format("\tand Criterion: {0}", getCriterion()));
        if (LOGGER.isTraceEnabled()) {
          int i = 0;
          for (BlogPost p : resultList) {
            i++;
            LOGGER.trace("\tResult\u00a0#" + i + ". " + JcmsUtil.dataToString(p));
          }
        }
      }
    }
    return results;
  }

  /**
   * ANDs the non-null parts in the order author, blog, date, with buildAndCriterion starting from
   * a null criterion for the first part. Since getBlogCriterion never returns null, the result is
   * never null. Example: author set, no blog and no dates gives AND(authorId = id, blogId is not
   * null).
   */
  private Criterion getCriterion() {
    if (criterion == null) {
      Criterion newCriterion = getAuthorCriterion();
      if (newCriterion != null) {
        criterion = HibernateUtil.buildAndCriterion(criterion, newCriterion);
      }
      newCriterion = getBlogCriterion();
      if (newCriterion != null) {
        criterion = HibernateUtil.buildAndCriterion(criterion, newCriterion);
      }
      // Stored in the field so that getDateCriterion, and any later call, reuses it instead of
      // rebuilding it.
      dateCriterion = getDateCriterion(CHANNEL.getLocale());
      if (dateCriterion != null) {
        criterion = HibernateUtil.buildAndCriterion(criterion, dateCriterion);
      }
    }
    return criterion;
  }

  private Criterion getAuthorCriterion() {
    if (author == null) {
      return null;
    }
    return Restrictions.eq("authorId", author.getId());
  }

  /**
   * Chooses between one blog and any blog. Example: blog set with workspace null, or with a
   * workspace whose id matches the blogosphere, gives blogId = blog id. Blog set with any other
   * workspace, or no blog at all, gives blogId is not null, so posts without a blog are always
   * excluded.
   */
  private Criterion getBlogCriterion() {

    // Restrict to the given blog
    if (workspace == null && blog != null) {
      return Restrictions.eq("blogId", blog.getId());
    }
    if (JcmsUtil.isSameId(BlogManager.getInstance().getBlogosphereWorkspace(), workspace) && blog != null) {
      return Restrictions.eq("blogId", blog.getId());
    }
    // Any post attached to a blog
    return Restrictions.isNotNull("blogId");
  }

  /**
   * Returns the already computed date criterion if any, otherwise builds one from the start and end dates.
   */
  private Criterion getDateCriterion(Locale locale) {
    if (dateCriterion != null) {
      return dateCriterion;
    }

    // No dates means no date restriction, and getCriterion then skips this part.
    if (startDate == null && endDate == null) {
      return null;
    }

    if (startDate != null && endDate == null) {
      return Restrictions.ge("pdate", DateUtil.getDayStartDate(startDate, locale));
    }

    if (startDate == null && endDate != null) {
      return Restrictions.le("pdate", DateUtil.getDayEndDate(endDate, locale));
    }

    // Both bounds are widened to whole days. Example: startDate and endDate on the same afternoon
    // match every post published on that calendar day in the given locale, since between is
    // inclusive.
    return Restrictions.between("pdate", DateUtil.getDayStartDate(startDate, locale), DateUtil.getDayEndDate(endDate,
        locale));
  }

  /**
   * Builds the QueryHandler once and caches the PublicationCriteria, so the criterion argument is
   * only read on that first build.
   */
  private PublicationCriteria getCriteria(Criterion criterion) {
    if (pubCriteria == null) {
      QueryHandler qh = new QueryHandler();
      qh.setCheckPstatus(getAvailableCheckPstatus());
      // draft wins over pstatus: when both are set, only status -100 is searched.
      if (isDraft()) {
        qh.setPstatus(new String[] { String.valueOf(-100) });
      } else if (pstatus != null) {
        String[] pstatusStr = new String[pstatus.length];
        for (int i = 0; i < pstatus.length; i++) {
          pstatusStr[i] = String.valueOf(pstatus[i]);
        }
        qh.setPstatus(pstatusStr);
      }
      qh.setWorkspace(workspace);
      // Null or empty text leaves the text filter unset instead of matching nothing.
      if (Util.notEmpty(text)) {
        qh.setText(text);
      }
      if (Util.notEmpty(categories)) {
        // Category objects are turned back into id strings for the QueryHandler.
        qh.setCids(JcmsUtil.dataArrayToStringArray(categories.toArray(new Data[0])));
      }
      qh.setLoggedMember(loggedMember);
      qh.setSearchInDB(true);
      // -------------- fields from pager params
      // default sort on publication date
      if (pager.getSort() == null) {
        // Written into the pager itself, so the default also shows in toString and in any caller
        // holding that pager. pager must not be null here; after pagerParams(null), the getSort
        // call above fails.
        pager.sort(DEFAULT_SORT);
      }
      qh.setSort(pager.getSort());
      qh.setReverse(pager.isReverse());
      qh.setStart(pager.getStart());
      qh.setPageSize(pager.getPageSize());
      qh.setPagerAll(pager.isPagerAll());
      qh.setReverse(pager.isReverse());
      // The query targets AbstractBlogPost and also searches the workspaces that posts are
      // attached to.
      pubCriteria = new PublicationCriteria(AbstractBlogPost.class, qh);
      pubCriteria.setSearchInAttachWS(true);
      if (criterion != null) {
        pubCriteria.setCustomCriterion(criterion);
      }
    }
    return pubCriteria;
  }

  private boolean getAvailableCheckPstatus() {
    return checkPstatus;
  }

  /* ==================================================================================== *
   * SETTERS
   * ---------------------------------------------------------------------------------------
   * Use these methods to fill any field. They might be chained.
   * ==================================================================================== */

  public BlogPostQueryBuilder author(Member member) {
    this.author = member;
    return this;
  }

  public BlogPostQueryBuilder loggedMember(Member m) {
    this.loggedMember = m;
    return this;
  }

  public BlogPostQueryBuilder blog(AbstractBlog blog) {
    this.blog = blog;
    return this;
  }

  public BlogPostQueryBuilder draft(boolean b) {
    this.draft = b;
    return this;
  }

  public boolean isDraft() {
    return draft;
  }

  public BlogPostQueryBuilder startDate(Date date) {
    this.startDate = date;
    return this;
  }

  /**
   * A null Calendar is ignored and keeps any date already set, whereas startDate((Date) null)
   * clears it.
   */
  public BlogPostQueryBuilder startDate(Calendar c) {
    if (c != null) {
      startDate(c.getTime());
    }
    return this;
  }

  public BlogPostQueryBuilder endDate(Date date) {
    this.endDate = date;
    return this;
  }

  /**
   * Same null rule as startDate(Calendar).
   */
  public BlogPostQueryBuilder endDate(Calendar c) {
    if (c != null) {
      endDate(c.getTime());
    }
    return this;
  }

  public BlogPostQueryBuilder text(String text) {
    this.text = text;
    return this;
  }

  /**
   * Ids are resolved to Category objects right away; null keeps the previous list. Arrays.asList
   * gives a fixed-size list backed by the converted array.
   */
  public BlogPostQueryBuilder categories(String... cids) {
    if (cids != null) {
      categories = Arrays.asList((Category[]) JcmsUtil.stringArrayToDataArray(Category.class, cids));
    }
    return this;
  }

  public BlogPostQueryBuilder pstatus(Integer... pstatus) {
    this.pstatus = pstatus;
    return this;
  }

  public BlogPostQueryBuilder checkPstatus(boolean checkPstatus) {
    this.checkPstatus = checkPstatus;
    return this;
  }

  public BlogPostQueryBuilder workspace(Workspace w) {
    this.workspace = w;
    return this;
  }

  /**
   * Replaces the whole pager and drops any sort, start or size set earlier through the chained
   * pager setters. Unlike the other setters, it does not return this.
   */
  public void pagerParams(PagerParams pagerParams) {
    this.pager = pagerParams;
  }

  /**
   * These pager setters write into the current pager object, which may be one supplied through
   * pagerParams.
   */
  public BlogPostQueryBuilder sort(String sort) {
    this.pager.sort(sort);
    return this;
  }

  public BlogPostQueryBuilder reverse(boolean b) {
    this.pager.reverse(b);
    return this;
  }

  public BlogPostQueryBuilder start(int start) {
    this.pager.start(start);
    return this;
  }

  public BlogPostQueryBuilder pageSize(int pageSize) {
    this.pager.pageSize(pageSize);
    return this;
  }

  public BlogPostQueryBuilder pagerAll(boolean all) {
    this.pager.pagerAll(all);
    return this;
  }

  @Override
  public String toString() {
    // Lists only non-null fields; pager always appears, while pubCriteria and criterion appear
    // once getResults has built them.
    StringBuilder builder = new StringBuilder();
    builder.append(BlogPostQueryBuilder.class.getSimpleName());
    builder.append(" [");
    if (loggedMember != null) {
      builder.append("loggedMember=");
      builder.append(JcmsUtil.dataToString(loggedMember));
      builder.append(", ");
    }
    if (text != null) {
      builder.append("text=");
      builder.append(text);
      builder.append(", ");
    }
    builder.append("draft=");
    builder.append(String.valueOf(isDraft()));
    builder.append(", ");
    if (categories != null) {
      builder.append("categories=");
      builder.append(categories);
      builder.append(", ");
    }
    if (author != null) {
      builder.append("author=");
      builder.append(JcmsUtil.dataToString(author));
      builder.append(", ");
    }
    if (blog != null) {
      builder.append("blog=");
      builder.append(JcmsUtil.dataToString(blog));
      builder.append(", ");
    }
    if (startDate != null) {
      builder.append("startDate=");
      builder.append(startDate);
      builder.append(", ");
    }
    if (endDate != null) {
      builder.append("endDate=");
      builder.append(endDate);
      builder.append(", ");
    }
    if (workspace != null) {
      builder.append("workspace=");
      builder.append(JcmsUtil.dataToString(workspace));
      builder.append(", ");
    }
    if (pager != null) {
      builder.append("pager=");
      builder.append(pager);
    }
    if (pager != null && pubCriteria != null) {
      builder.append(", ");
    }
    if (pubCriteria != null) {
      builder.append("pubCriteria=");
      builder.append(pubCriteria);
    }
    if (pubCriteria != null && criterion != null) {
      builder.append(", ");
    }
    if (criterion != null) {
      builder.append("criterion=");
      builder.append(criterion);
    }
    builder.append("]");
    return builder.toString();
  }

}
