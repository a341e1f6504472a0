/*
 * Imports blog posts from a UTF-8 text file. load reads the file line by line, and processLine
 * turns each line starting with "BlogPost" into a saved BlogPost through buildBlogPost. It then
 * repoints comments, workflow notes, reader trackers and publication followers from the old
 * publication id to the new post. The old-to-new id pairs collect in idMap, which each load clears
 * and hands to the report at the end. Work is committed every 1000 posts, and callers reach one
 * shared instance through getInstance.
 */
package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.WFNote;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.publicationfollower.PublicationFollower;
import com.daldator.jcms.tracking.ReaderTracker;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import generated.Blog;
import generated.BlogPost;
import generated.DBComment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class Blog411DataLoader {

  private static final Logger logger = Logger.getLogger(Blog411DataLoader.class);

  private static Blog411DataLoader    singleton;

  private               Channel       channel = Channel.getChannel();
  /**
   * Pattern for every date field of the import file; decodeDate returns null for text that does
   * not match it.
   */
  private final         SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * Maps each source publication id to the id of the BlogPost saved for it; cleared at the start
   * of each load and passed to report.save at its end.
   */
  private Properties  idMap = new Properties();

  private Map<String, Blog411DataLoader> dlMap     = new HashMap<String, Blog411DataLoader>();

  /**
   * Number of loaded posts between commits: processLine commits and opens a new transaction
   * whenever the report count is a multiple of this value.
   */
  private static final int BATCH_SIZE = 1000;

  /**
   * Replaced on each load call, so getReport returns the result of the latest load.
   */
  private Blog411DataLoadReport report;

  //Ctx parameter to skip ESN activity on data load
  private static final String CTX_SKIP_ACTIVITY = "jcmsplugin.esn.activity.skip";

  /**
   * Creates and initializes the instance on the first call and returns that same instance
   * afterwards.
   */
  public static Blog411DataLoader getInstance() {
    if (singleton == null) {
      singleton = new Blog411DataLoader();
      singleton.init();
    }
    return singleton;
  }

  private Blog411DataLoader() {
    super();
  }

  private void init() {
  }

  /**
   * Tells whether the channel knows the DBComment type; any Throwable raised by the lookup counts
   * as no, and processLine then skips moving comments.
   */
  private boolean checkDBComment() {
    try {
      channel.getClass("generated.DBComment");
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * Returns null for empty input, and also when parsing fails after logging a warning, so the post
   * gets no date and the line is still loaded.
   */
  protected Date decodeDate(String ostr) {
    if (Util.isEmpty(ostr)) {
      return null;
    }
    Date date = null;
    try {
      date = sdf.parse(ostr);
    } catch (ParseException e) {
      logger.warn("An exception occured while decoding date '" + ostr + "'", e);
    }
    return date;
  }

  /**
   * Splits a comma-separated list of category ids and keeps only the categories the channel
   * resolves; unknown ids are dropped, so the set can be empty.
   */
  public Set<Category> decodeCategoryString(String catStr) {
    Set<Category> catSet = new HashSet<Category>();

    String[] catArr = Util.split(catStr,",");
    for (int i = 0; i < catArr.length; i++) {
      Category cat = channel.getCategory(catArr[i]);
      if (cat != null) {
        catSet.add(cat);
      }
    }
    return catSet;
  }

  /**
   * Field layout of one line: 1 old publication id, 2 blog id, 3 to 5 creation, modification and
   * publication dates, 6 status, 7 author id, 8 workspace id, 9 category ids, 10 title, 11
   * content. Returns null, so the line is skipped, when the old id names no existing publication;
   * a line with fewer fields throws, and load logs it.
   */
  private BlogPost buildBlogPost(String[] fields) {
    String pubId = fields[1];
    if (channel.getPublication(pubId) == null) {
      logger.warn("buildBlogPost: Unknown publication id '" + pubId + " '");
      return null;
    }

    BlogPost blogPost = new BlogPost();

    // The blog is set only when fields[2] resolves; a publication that is not a Blog makes the
    // cast throw, and load logs that line.
    if (channel.getPublication(fields[2]) != null) {
      blogPost.setBlog((Blog) channel.getPublication(fields[2]));
    }
    blogPost.setCdate(decodeDate(fields[3]));
    blogPost.setMdate(decodeDate(fields[4]));
    blogPost.setPdate(decodeDate(fields[5]));
    blogPost.setAuthorId(fields[7]);
    blogPost.setTitle(decodeText(fields[10]));
    blogPost.setContent(decodeText(fields[11]));
    // Passes 0 as the default status for this field.
    blogPost.setPstatus(Util.toInt(fields[6], 0));
    blogPost.setCategorySet(decodeCategoryString(fields[9]));
    blogPost.setTracked(true);
    blogPost.setWorkspaceId(fields[8]);

    return blogPost;
  }

  /**
   * Repoints every workflow note of the old publication to the new post. Each note is updated as
   * the default admin with activity and follower notification turned off, and the session is
   * flushed after each update.
   */
  private void moveWFNoteToNewBlogPost(String oldId, String newId) {
    if (HibernateUtil.queryCount(WFNote.class, "publicationId", oldId) > 0) {
      List<WFNote> wfNoteList = HibernateUtil.query(WFNote.class, "publicationId", oldId);
      for (WFNote wfNote : wfNoteList) {
        wfNote.setPublicationId(newId);
        //Disable publication follower
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put(CTX_SKIP_ACTIVITY, true);
        ctx.put("publication-follower.notify", false);
        wfNote.performUpdate(channel.getDefaultAdmin(), ctx);
        HibernateUtil.getSession().flush();
      }
    }
  }


  /**
   * Same move as for workflow notes, for comments whose target is the old publication; processLine
   * calls it only when the DBComment type exists.
   */
  private void moveDBCommentsToNewBlogPost(String oldId, String newId) {
    if (HibernateUtil.queryCount(DBComment.class, "targetContentId", oldId) > 0) {

      List<DBComment> commentList = HibernateUtil.query(DBComment.class, "targetContentId", oldId);
      for (DBComment comment : commentList) {
        comment.setTargetContentId(newId);
        //Disable publication follower        
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put(CTX_SKIP_ACTIVITY, true);
        ctx.put("publication-follower.notify", false);
        comment.performUpdate(channel.getDefaultAdmin(), ctx);
        HibernateUtil.getSession().flush();
      }
    }
  }
  
  /**
   * Same move for publication followers of the old publication.
   */
  private void movePublicationFollowerToNewBlogPost(String oldId, String newId) {
    if (HibernateUtil.queryCount(PublicationFollower.class, "publicationId", oldId) > 0) {
      List<PublicationFollower> pubFollowList = HibernateUtil.query(PublicationFollower.class, "publicationId", oldId);
      for (PublicationFollower pubFollow : pubFollowList) {
        pubFollow.setPublicationId(newId);
        //Disable publication follower        
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put(CTX_SKIP_ACTIVITY, true);
        ctx.put("publication-follower.notify", false);
        pubFollow.performUpdate(channel.getDefaultAdmin(), ctx);
        HibernateUtil.getSession().flush();
      }
    }
  }
  /**
   * Same move for reader trackers of the old publication.
   */
  private void moveReaderTrackerToNewBlogPost(String oldId, String newId) {
    if (HibernateUtil.queryCount(ReaderTracker.class, "publicationId", oldId) > 0) {
      List<ReaderTracker> rdTList = HibernateUtil.query(ReaderTracker.class, "publicationId", oldId);
      for (ReaderTracker rdT : rdTList) {
        rdT.setPublicationId(newId);
        //Disable publication follower
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put(CTX_SKIP_ACTIVITY, true);
        ctx.put("publication-follower.notify", false);
        rdT.performUpdate(channel.getDefaultAdmin(), ctx);
        HibernateUtil.getSession().flush();
      }
    }
  }

  /**
   * A null file returns an empty report without touching idMap or the database. A line that throws
   * is logged and skipped, so one bad line does not stop the rest, and the reader is closed even
   * when reading fails. After the last line the session is flushed, the duration and idMap go into
   * the report, and the total is logged.
   */
  public Blog411DataLoadReport load(File f) throws IOException {
    long   dStart = System.currentTimeMillis();
    this.report   = new Blog411DataLoadReport();
    if (f == null) {
      return this.report;
    }

    // Drops pairs from an earlier run so the saved map holds only this file's ids.
    idMap.clear();
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));

    if (logger.isDebugEnabled()) {
      logger.debug("Start loading data from file " + f);
    }

    try {
      String line = in.readLine();

      while (line != null) {
        try {
          processLine(line, this.report);
        }
        catch (Exception e) {
          logger.warn("An exception occured while parsing line " + line, e);
        }
        line = in.readLine();
      }
    } finally {
      in.close();
    }
    HibernateUtil.getSession().flush();
    callAfterLoad();
    long duration = System.currentTimeMillis() - dStart;
    this.report.setDuration(duration);
    this.report.save(idMap);
    int len = this.report.getCount();
    logger.info(len + " data loaded in " + DateUtil.formatDuration(duration) + " (" + this.report.getMap() + ")");
    return this.report;
  }

  private void callAfterLoad() {
    Set<Blog411DataLoader> afterLoadedDL = new HashSet<Blog411DataLoader>();
    for (Blog411DataLoader curDL : dlMap.values()) {
      if (afterLoadedDL.contains(curDL)) {
        continue;
      }
      afterLoadedDL.add(curDL);
    }
  }

  public Blog411DataLoadReport getReport() {
    return this.report;
  }

  /**
   * Ignores empty lines and lines not starting with "BlogPost". The post is saved first because
   * its new id is built from the row id that saving assigns; only then can related records be
   * moved to it.
   */
  private void processLine(String line, Blog411DataLoadReport rc) {
    if (Util.isEmpty(line)) {
      return;
    }
    if (!line.startsWith("BlogPost")) {
      return;
    }
    String[] fields = Util.split(line, '|', null);
    BlogPost blogPost = buildBlogPost(fields);
    if (blogPost == null) {
      return;
    }
    HibernateUtil.save(blogPost);
    String oldId = fields[1];
    String newId = HibernateUtil.buildJcmsId(blogPost.getClass(), blogPost.getRowId());
    idMap.put(oldId, newId);

    if (checkDBComment()) {
      moveDBCommentsToNewBlogPost(oldId, newId);
    }
    moveWFNoteToNewBlogPost(oldId, newId);
    moveReaderTrackerToNewBlogPost(oldId, newId);
    movePublicationFollowerToNewBlogPost(oldId, newId);
    rc.incData(blogPost);
    int len = rc.getCount();
    // With a batch size of 1000, the 1000th and 2000th loaded posts each trigger a commit, so no
    // transaction spans more than 1000 posts.
    if (len % BATCH_SIZE == 0) {
      HibernateUtil.commitTransaction();
      HibernateUtil.beginTransaction();
      logger.info(len + " data loaded (" + rc.getMap() + ")...");
    }
  }

  /**
   * Turns the §PIPE§, §LF§ and §CR§ markers in title and content back into a pipe, a line feed and
   * a carriage return; a literal pipe would otherwise split the field in processLine.
   */
  public String decodeText(String str) {
    String cstr ;
    cstr = Util.replace(str, "\u00a7PIPE\u00a7", "|");
    cstr = Util.replace(cstr, "\u00a7LF\u00a7", "\n");
    cstr = Util.replace(cstr, "\u00a7CR\u00a7", "\r");
    return cstr;
  }

}
