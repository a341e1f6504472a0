package com.daldator.jcmsplugin.bookmarks;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.FaviconManager;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.db.DBData;
import com.daldator.util.HtmlUtil;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Bookmark Domain Object
 */
@SuppressWarnings("serial")
public class Bookmark extends BookmarkItem implements DBData {

  public static final String REVISION = "$Revision$";

  /** Schema used to point to a data {@link Data#getId()} */
  public static String      JCMS_SCHEMA = "jcms:";
  /**
   * Length is captured once at class load. getData and getDataId strip this many characters, so it
   * must match JCMS_SCHEMA.
   */
  private static int        JCMS_SCHEMA_LG = JCMS_SCHEMA.length();
  
  /** Schema used to point to a data: search result */
  public static String      QUERY_SCHEMA = "query:";
  /**
   * Length is captured once at class load. getQueryUrl strips this many characters, so it must
   * match QUERY_SCHEMA.
   */
  private static int        QUERY_SCHEMA_LG = QUERY_SCHEMA.length(); 

  private String             url;         // property to map less than 255 char url to url in database      
  private String             longUrl;     // property to map greater than 255 char url to longUrl in database
  private String             title;       // title of bookmark

  /**
   * Not persisted. getAnyUrl fills it lazily from url, or from longUrl when url is empty.
   */
  private transient String   anyUrl;      // property valorized by either url or longUrl 
  private transient Data     data;        // data of bookmark
  /**
   * Set once getData has run, even when the lookup found nothing. A missing data is then reported
   * as null for the life of this instance.
   */
  private transient boolean  dataComputed;
  private transient String   queryUrl;    // query of a search 
  private transient boolean  queryUrlComputed;

  private static final Logger LOG = Logger.getLogger(Bookmark.class);
  
  /*
   * #################################################################################
   * Integrity management 
   * #################################################################################
   */
  
  @Override
  public ControllerStatus checkIntegrity() {
    ControllerStatus cs = super.checkIntegrity();
    if(cs.hasFailed()) {
      return cs;        
    }
    
    // Only query bookmarks need a title. Data and external bookmarks may leave it empty.
    if (Util.isEmpty(this.title) && isQuery()) {
      cs = new ControllerStatus();
      cs.setProp(BookmarkConstants.INTEGRITY_TITLE_REQUIRED);
      return cs;     
    }
    
    // An empty url falls back to anyUrl, which getAnyUrl fills from longUrl when it is not set yet.
    if (Util.isEmpty(this.url) && Util.isEmpty(getAnyUrl())) {
      cs = new ControllerStatus();
      cs.setProp(BookmarkConstants.INTEGRITY_URL_ERROR);
      return cs;      
    }

    /* check url if the bookmark an external one */ 
    final String urlToCheck = Util.isEmpty(this.url) ? this.anyUrl : this.url;
    // Only external links go through validateExternalUrl. Values with the jcms: or query: prefix
    // skip it.
    if (isExternalUrl() && !BookmarkManager.getInstance().validateExternalUrl(urlToCheck)) {
      cs = new ControllerStatus();
      cs.setProp(BookmarkConstants.INTEGRITY_URL_ERROR);
      return cs;      
    }
    
    return ControllerStatus.OK;
  }
  
  /*
   * #################################################################################
   * Getter & Setter
   * #################################################################################
   */
  
  public void setAnyUrl(final String v) {
    // A null value leaves url, longUrl and anyUrl unchanged.
    if (v == null) {
      return;
    }
    // Exactly one column is kept. A 254-char value goes to url; a 255-char or longer value goes to
    // longUrl, and url is cleared.
    if (v.length() < 255) {
      setUrl(v);
      setLongUrl(null);
    } else {
      setLongUrl(v);
      setUrl(null);
    }
    this.anyUrl = v;
    this.data = null;
    this.dataComputed = false;
    this.queryUrl = null;
    this.queryUrlComputed = false;
  }

  public String getAnyUrl() {
    if (this.anyUrl == null) {
      if (Util.notEmpty(this.url)) {
        this.anyUrl = this.url;
      } else {
        this.anyUrl = this.longUrl;
      }
    }
    // Never returns null. When both columns are empty the result is the empty string.
    if (this.anyUrl == null) {
      anyUrl = "";
    }
    return this.anyUrl;
  }

  /*
   * #################################################################################
   * Bookmark item of type {@link Bookmark} / nature related.  
   * #################################################################################
   */
  
  /**
   *  Returns true if bookmark refers to a {@link FileDocument}
   *  <br/>See {@link #isData()}
   */
  public boolean isFileDocument() {
    final Data theData = getData();
    if (theData == null) {
      return false;
    }
    return theData instanceof FileDocument;
  }

  /**
   * Returns true if bookmark is a JCMS data
   * <br/>See also {@link #getData()}
   */
  public boolean isData() {
    return getData() != null;
  }

  public Data getData() {
    if (this.dataComputed) {
      return this.data;
    }

    // Only values with the jcms: prefix are looked up. Anything else caches a null result.
    if (!getAnyUrl().startsWith(JCMS_SCHEMA)) {
      this.dataComputed = true;
      return null;
    }

    // For example, "jcms:c_1234" gives the id "c_1234".
    final String id = getAnyUrl().substring(JCMS_SCHEMA_LG);
    // The result is cached even when null. An unknown id then keeps isData false.
    this.data = Channel.getChannel().getData(id);
    this.dataComputed = true;
    return this.data;
  }

  public String getDataId() {
    if (!getAnyUrl().startsWith(JCMS_SCHEMA)) {
      return null;
    }
    return getAnyUrl().substring(JCMS_SCHEMA_LG);    
  }
  
  /**
   * Returns true if bookmark is a query
   * <br/>See also {@link #getQueryUrl()}
   */
  public boolean isQuery() {
    return getQueryUrl() != null;
  }

  /**
   * Returns the query url if the url starts with {@link #QUERY_SCHEMA}, null otherwise
   */
  public String getQueryUrl() {
    if (this.queryUrlComputed) {
      return this.queryUrl;
    }
    // The flag is set before the prefix test, so a non-query result (null) is cached too.
    this.queryUrlComputed = true;
    if (!getAnyUrl().startsWith(QUERY_SCHEMA)) {
      return null;
    }
    final String query = getAnyUrl().substring(QUERY_SCHEMA_LG);
    // For example, "query:text=foo" becomes the jcms.resource.query property, then "?", then
    // "text=foo".
    this.queryUrl = this.channel.getProperty("jcms.resource.query") + "?" + query; 
    return this.queryUrl;
  }

  /**
   * Returns true if bookmark is an external one.<br/>
   * <br/>See also {@link #isData()} and {@link #isQuery()}  
   */
  public boolean isExternalUrl() {
    // A jcms: value whose data cannot be found counts as external here.
    return getData() == null && getQueryUrl() == null;
  }
  
  @Override
  public String getDataIcon() {
    if (isData()) {
      // This reads the field directly; the isData call just above has already filled it through
      // getData.
      return data.getDataIcon();
    }
    if (isQuery()) {
      return "search";
    }
    
    // The favicon is used only for external links. An empty result falls back to the superclass
    // icon.
    final String favicon = FaviconManager.getInstance().getIcon(getAnyUrl()); 
    if (Util.notEmpty(favicon)) {
      return favicon;
    }
    return super.getDataIcon();
  }
  
  public String getDataIconHtml(final String lang) {
    return HtmlUtil.getHtmlIcon(getDataIcon(), getDataIconAlt(lang), getDataIconTitle(lang), "icon16");
  }

  public String getIcon() {
    return getDataIcon();      
  }
  
  @Override
  public String getDataName(final String lang) {
    if (isData()) {
      return data.getDataIconTitle(lang);
    }
    if (isQuery()) {
      return JcmsUtil.glp(lang, "jcmsplugin.bookmarks.lbl.search");
    }
    return JcmsUtil.glp(lang, "jcmsplugin.bookmarks.lbl.link");
  }
  
  public String getLink() {
    if (isData()) {
      return getData().getDisplayUrl(Channel.getChannel().getCurrentUserLocale());
    }
    if (isQuery()) {
      return getQueryUrl();
    }

    // Same order as getAnyUrl: the short url column first, then longUrl.
    String url = getUrl();
    if (Util.isEmpty(url)) {
      url = getLongUrl();
    }
    return url;
  }

  public String getLabel() {
    final String currentLang = Channel.getChannel().getCurrentUserLang();
    if (isData()) {
      return getData().getDataName(currentLang);
    }
    return this.getName();
  }

  @Override
  public Collection<? extends TreeNode> getTreeChildren() {
    // A bookmark is always a leaf. It has no children, and its tree parent is its folder.
    return null;
  }

  @Override
  public TreeNode getTreeParent() {
    return getParentFolder();
  }

  @Override
  public boolean isTreeLeaf() {
    return true;
  }

  @Override
  public boolean isTreeNode() {
    return false;
  }

  @Override
  public TreeNode getTreeRoot() {
    return null;
  }

  /*
   * #################################################################################
   * Getter & Setter 
   * #################################################################################
   */
  
  public String getUrl() {
    return this.url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getLongUrl() {
    return this.longUrl;
  }

  public void setLongUrl(String longUrl) {
    this.longUrl = longUrl;
  }

  public String getTitle() {
    return this.title;
  }

  public void setTitle(String title) {
    this.title = title;
  }
  
  @Override
  public String getName() {
    return this.getTitle();
  }

  @Override
  public String toString() {
    return Util.getString(this.title, this.getAnyUrl());
  }
  
}
