/*
 * Hands out single-use iOS download codes stored through Hibernate and builds download URLs from
 * them. Only the main leader node claims codes: it takes the oldest unused code, stamps its date
 * of use and keeps it in the HTTP session, so a page refresh shows the same link. Other nodes ask
 * the leader over HTTP and turn its JSON reply into a URL or an exception. Settings are read from
 * channel properties at construction and again on each property change. A private lock serializes
 * adding codes and claiming one, and a configured manager group is alerted when the unused stock
 * falls to the threshold.
 */
package com.daldator.jcmsplugin.smartphone.ios;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.authentication.handlers.AuthKeyAuthenticationHandler;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.HttpClientUtils;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;
import org.hibernate.ScrollableResults;

public class IOSDownloadCodeManager implements JPropertiesListener {

  private static final    Logger                       logger                 = Logger.getLogger(IOSDownloadCodeManager.class);

  private                 Channel                      channel                = Channel.getChannel();
  private static final    IOSDownloadCodeManager       SINGLETON              = new IOSDownloadCodeManager();

  /**
   * Guards addCodes and getNextCode so that, within this JVM, reading the stored codes never
   * interleaves with writing new or used ones; an instance field is enough because the class has a
   * single instance.
   */
  private                 Object                       lock                   = new Object();

  private static final    String                       DOWNLOAD_URL_PREFIX_PROP   = "jcmsplugin.smartphone.ios.download-code.url-prefix";
  private                 String                       downloadUrlPrefix;

  private static final    String                       CODE_PATTERN_PROP   = "jcmsplugin.smartphone.ios.download-code.code-pattern";
  private                 Pattern                      codePattern;

  /**
   * Alert threshold on the number of unused codes, 100 unless the channel property sets another
   * value.
   */
  private                 int                          codeCountThreshold;

  private                 Group                        managerGroup;
  /**
   * True only when the manager group id resolves to a group, so alerts are skipped rather than
   * sent to a missing group.
   */
  private                 boolean                      checkThreshold;

  // Stored in session attribute
  private static final    String                       CACHE_ATTR             = "IOSDownloadCodeManager.cache";

  private static final    String                       REMAINING_COUNT_PROP   = "alert.msg.jcmsplugin-smartphone.ios-downloadcode-shortage.remaining-count";
  private static final    String                       RELOAD_URL             = "plugins/SmartPhonePlugin/jsp/ios/reloadDownloadCode.jsp";

  private static final    String                       REST_DOWNLOAD_URL      = "rest/smartphone/ios/download";

  private                 AccessControlManager         aclMgr                 = AccessControlManager.getInstance();

  /**
   * Private so SINGLETON is the only instance; it reads the settings and registers for property
   * changes so later edits reach it.
   */
  private IOSDownloadCodeManager() {
    init();
  }

  public static IOSDownloadCodeManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    initProperties();
    channel.addPropertiesListener(this);
  }

  @Override
  public void propertiesChange(JProperties prop) {
    // Re-reads every setting, so a changed prefix, threshold, pattern or group applies to the next
    // call without a restart.
    initProperties();
  }

  private void initProperties() {
    downloadUrlPrefix = channel.getProperty(DOWNLOAD_URL_PREFIX_PROP);
    codeCountThreshold = channel.getIntegerProperty("jcmsplugin.smartphone.ios.download-code.threshold", 100);

    managerGroup = channel.getGroup("$id.jcmsplugin.smartphone.ios.downloadcode.manager-group");
    checkThreshold = (managerGroup != null);

    String codePatternStr = channel.getProperty(CODE_PATTERN_PROP);
    try {
      codePattern = Pattern.compile(codePatternStr);
    } catch (PatternSyntaxException e) {
      logger.warn("Bad code pattern: " + codePatternStr);
    }
  }

  // Add codes and return the number of added codes
  // Do not add duplicated codes or bad format code
  public int addCodes(Collection<String> codes) {
    // use a lock to synchronize the read and write operations
    synchronized (lock) {
      int count = 0;
      // Loaded once, before the loop, so each code is checked against the codes stored when the
      // call started and those met before it.
      Set<String> existingCodes = getAllCodeSet();
      for (String code : codes) {
        // add runs first, so checkCode is only reached for codes not yet seen, and a code with a
        // bad format still enters the set. Example: stored {X} and input [X, Y, Y] with Y matching
        // the pattern adds Y once and returns 1.
        if (existingCodes.add(code) && checkCode(code)) {
          addCode(code);
          count++;
        }
      }
      return count;
    }
  }

  private void addCode(String code) {
    IOSDownloadCode downloadCode = new IOSDownloadCode();
    downloadCode.setCode(code);
    downloadCode.checkAndPerformCreate(null);
  }

  private boolean checkCode(String code) {
    Matcher matcher = codePattern.matcher(code);
    return matcher.matches();
  }

  private Set<String> getAllCodeSet() {
    Set<String> codes = new HashSet<String>();
    ScrollableResults rs = HibernateUtil.scroll(IOSDownloadCode.class);
    try {
      while (rs.next()) {
        codes.add(((IOSDownloadCode) rs.get(0)).getCode());
      }
    } finally {
      rs.close();
    }
    return codes;
  }

  public String getDownloadUrl() throws OutOfDownloadCodeException, LeaderDidNotRespondException {
    // Codes are claimed only on the leader, so one lock in one JVM decides which code is handed
    // out; followers never query the table here.
    if (channel.isMainLeader()) {
      return downloadUrlPrefix + claimCode();
    } else {
      // Call leader
      return getDownloadUrlFromLeader();
    }
  }

  // The http session can store the iOS code
  // This lets the opportunity on refreshing a page, to display the download link again
  // Instead of consuming a new code
  protected String claimCode() throws OutOfDownloadCodeException, LeaderDidNotRespondException {
    String code = getCodeFromCache();
    if (code != null) {
      return code;
    } else {
      code = getNextCode();
      // Cached only after getNextCode succeeds, so an OutOfDownloadCodeException leaves the
      // session untouched and a later call tries again.
      putCodeInCache(code);
      return code;
    }
  }

  private String getCodeFromCache() {
    HttpServletRequest req = channel.getCurrentServletRequest();
    // With no current request there is no session, so claimCode falls through and every such call
    // consumes a new code.
    if (req == null) return null;
    return (String) req.getSession().getAttribute(CACHE_ATTR);
  }

  private void putCodeInCache(String code) {
    HttpServletRequest req = channel.getCurrentServletRequest();
    if (req == null) return;
    req.getSession().setAttribute(CACHE_ATTR, code);
  }

  private String getNextCode() throws OutOfDownloadCodeException {
    synchronized (lock) {
      // Committing first ends whatever the caller had open, so the query and the update below run
      // in a transaction of their own.
      HibernateUtil.commitTransaction();
      HibernateUtil.beginTransaction();
      IOSDownloadCode nextCode = queryNextCode();
      markCodeAsUsed(nextCode);
      checkCodeCountThreshold();
      // The used mark is committed while the lock is still held, so the next thread entering
      // getNextCode no longer finds this code unused; a fresh transaction is then begun for the
      // caller's remaining work.
      HibernateUtil.commitTransaction();
      HibernateUtil.beginTransaction();
      return nextCode.getCode();
    }
  }

  // This method will throw a OutOfDownloadCodeException if there is no more unused code
  private IOSDownloadCode queryNextCode() throws OutOfDownloadCodeException {
    // The builder orders unused codes by creation date, so the oldest one is handed out first.
    IOSDownloadCode nextCode = new IOSDownloadCodeQueryBuilder().notUsed().first();
    if (nextCode == null) {
      throw new OutOfDownloadCodeException();
    }
    return nextCode;
  }

  private void markCodeAsUsed(IOSDownloadCode code) {
    code.setDateOfUse(new Date());
    code.performUpdate(null);
  }

  private void checkCodeCountThreshold() {
    if (!checkThreshold) return;

    // Example with threshold 100: a claim that leaves 100 unused codes sends an alert, and so does
    // each following claim until codes are added and the count rises above 100.
    int count = getNotUsedCodeCount();
    if (count <= codeCountThreshold) {
      // Send an alert to ios code manager members
      sendAlert(count);
    }
  }

  private int getNotUsedCodeCount() {
    return new IOSDownloadCodeQueryBuilder().notUsed().count();
  }

  private void sendAlert(final int remainingCount) {
    (new AlertBuilder(Alert.Level.ACTION, "jcmsplugin-smartphone", "ios-downloadcode-shortage") {
      @Override
      protected void addParams(Member receiver, Map<String, String> p, String parameters) {
        // Parameters are built per receiver, so the remaining-count message follows each member's
        // language.
        p.put("remainingCount", JcmsUtil.glp(receiver.getLanguage(), REMAINING_COUNT_PROP, remainingCount));
        p.put("reloadUrl", channel.getUrl() + RELOAD_URL);
      }
    }).sendAlert(managerGroup.getMemberSet());
  }

  private String getDownloadUrlFromLeader() throws LeaderDidNotRespondException, OutOfDownloadCodeException {
    IOSDownloadInfo info = getIOSDownloadInfo();

    logger.debug("info: " + info);

    // Check if the leader did not respond
    if (info == null) {
      throw new LeaderDidNotRespondException();
    }

    // Only OutOfDownloadCode is singled out; a status of Error comes without a downloadUrl and is
    // handled by the empty check below.
    String status = info.getStatus();
    logger.debug("status " + status);

    // Check if the leader has no more code
    if ("OutOfDownloadCode".equals(status)) {
      logger.trace("throw OufOfCode");
      throw new OutOfDownloadCodeException();
    }

    // check if the downlaod url is empty string
    String downloadUrl = info.getDownloadUrl();
    if (Util.isEmpty(downloadUrl)) {
      logger.trace("downloadUrl is empty");
      throw new LeaderDidNotRespondException();
    }
    return downloadUrl;
  }

  private IOSDownloadInfo getIOSDownloadInfo() throws LeaderDidNotRespondException {
    // create a new http client
    CloseableHttpClient httpClient = HttpClientUtils.newHttpClient(HttpClientUtils.HTTP_TIMEOUT);
    try {
      String leaderUrl = channel.getJSyncLeaderUrl();
      // The call authenticates as the channel's default admin by an auth key added to the URL, not
      // through a session.
      leaderUrl  = AuthKeyAuthenticationHandler.getUrlWithAddedAuthKeyParam(leaderUrl + REST_DOWNLOAD_URL, channel.getDefaultAdmin(), 300000L);
      HttpGet GET = new HttpGet(leaderUrl);
      GET.setHeader("User-Agent", HttpClientUtils.HTTP_USER_AGENT);
      if (logger.isDebugEnabled()) {
        // The request URL holds an auth key, only log the path
        logger.debug("Call " + GET.getMethod() + " " + REST_DOWNLOAD_URL);
      }
      HttpResponse resp = httpClient.execute(GET);
      int statusCode = resp.getStatusLine().getStatusCode();
      // Anything outside 2xx, or a reply with no body, counts as the leader not responding.
      if (statusCode < 200 || statusCode >= 300 || resp.getEntity() == null) {
        logger.error("Method failed: " + resp.getStatusLine());
        throw new LeaderDidNotRespondException();
      }
      logger.debug("Parse the response");
      String responseAsString = IOUtils.toString(resp.getEntity().getContent(), Util.getString(resp.getEntity().getContentEncoding(), "UTF-8"));
      logger.debug("JSON: " + responseAsString);
      return new ObjectMapper().readValue(responseAsString, IOSDownloadInfo.class);
    } catch (Exception e) {
      throw new LeaderDidNotRespondException();
    } finally {
      IOUtil.closeQuietly(httpClient);
    }
  }

  /*****************************************************
   * Administration methods
   *****************************************************/
  public void deleteAllCodeNotUsed() {
    // Used codes are kept; only codes with no date of use are deleted, one at a time.
    List<IOSDownloadCode> codes = new IOSDownloadCodeQueryBuilder().notUsed().list();
    for (IOSDownloadCode code : codes) {
      code.performDelete(null);
    }
  }

  public boolean canManage(Member loggedMember) {
    return aclMgr.checkAccess(loggedMember, "admin/operation/can-manage-ios-downloadcode", null);
  }

}
