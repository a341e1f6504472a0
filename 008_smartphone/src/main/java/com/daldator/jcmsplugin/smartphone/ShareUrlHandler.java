/*
 * Builds the list of share targets for a URL and picks the one to redirect to. For a logged member
 * on a channel that allows data writes, processAction turns each channel property under the
 * shareurl prefix into a ShareInfos whose URL embeds the encoded sharedUrl, so setSharedUrl must
 * be called first. redirectToShareInfo then keeps the entries whose URL matches their own pattern.
 * It succeeds only if exactly one entry matches, and stores that URL with a CSRF token in
 * shareInfoUrl.
 */
package com.daldator.jcmsplugin.smartphone;

import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ShareUrlHandler  extends JcmsFormHandler {
  /** The logger */
  private static final Logger LOGGER = Logger.getLogger(ShareUrlHandler.class);
  
  /** Portal Manager property to retrieve every info for a shareurl id */
  private static final String SHAREURL_PREFIX_PROP           = "jcmsplugin.smartphone.shareurl.";

  /** Resources to get localized info for the shareurl label */
  private static final String SHAREURL_LABEL_PREFIX_PROP     = "jcmsplugin.smartphone.shareurl.label.";

  /** Resources to get shareurl logo */
  private static final String SHAREURL_ICON_PREFIX_PROP      = "jcmsplugin.smartphone.icon.shareurl.";

  /** Portal Manager property to check a shareurl displays or not */
  private static final String SHAREURL_PATTERN_PREFIX_PROP   = "jcmsplugin.smartphone.pattern.shareurl.";
  
  private String sharedUrl;
  
  private String shareInfoUrl;
  
  public ShareUrlHandler() { }
  
  public boolean processAction() throws IOException  {
    if (getLoggedMember() == null) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, "msg.login.bad-authentication"));
      return false;
    }
    if (!channel.isDataWriteEnabled()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, "channel.data-write.status"));
      return false;
    }

    LangProperties properties = channel.getProperties(SHAREURL_PREFIX_PROP);
    // Entries are built only while the list is empty, so calling processAction again adds no
    // duplicates.
    if (properties != null && shareInfos.isEmpty()) {
      for (Map.Entry<Object, Object> propEntry : properties.entrySet()) {
        shareInfos.add(new ShareInfos((String) propEntry.getKey(), (String) propEntry.getValue()));
      }
    }
    
    // Having no configured targets only adds a warning; the action still returns true.
    if (shareInfos.isEmpty()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.smartphone.share.empty", getSharedUrl())));  
    }
      
    return true;
  }

  public class ShareInfos {
      
    private String key;
    private String shareId;
    private String url;
    private String icon;
    private String pattern;
    /**
     * Read from Channel.getChannel() rather than from the enclosing handler's channel field.
     */
    private Channel channel = Channel.getChannel();
    
    public ShareInfos(String key, String shareUrl) {
      this.key = key;
      // The share ID is the property key minus the prefix, so a key ending in ".mail" gives the ID
      // "mail"; substring expects every key to begin with the prefix.
      this.shareId = key.substring(SHAREURL_PREFIX_PROP.length());
      // Reads sharedUrl from the enclosing handler when the entry is built, so later changes to
      // sharedUrl do not update existing entries.
      this.url = shareUrl.replace("%SHARED_URL%", HttpUtil.encodeForURL(sharedUrl));
      this.icon = channel.getProperty(SHAREURL_ICON_PREFIX_PROP + this.shareId);
      // A missing pattern becomes the empty string, which matches every URL.
      this.pattern = channel.getProperty(SHAREURL_PATTERN_PREFIX_PROP + this.shareId, "");
    }

    public String getKey() {
      return key;
    }
    public String getShareId() {
      return shareId;
    }
    public String getUrl() {
      return url;
    }
    
    public String getLabel(String lang) {
      return JcmsUtil.glp(lang, SHAREURL_LABEL_PREFIX_PROP+ getShareId());
    }
    
    public String getIcon() {
      return icon;
    }
    public void setIcon(String icon) {
      this.icon = icon;
    }
    
    public String getPattern() {
      return pattern;
    }
    public void setPattern(String pattern) {
      this.pattern = pattern;
    }
    
    /**
     * An empty pattern accepts the entry; otherwise String.matches requires the regular expression
     * to match the whole URL.
     */
    public boolean matches(String pattern) {
      // if the pattern is not empty just check the share url matches
      return Util.isEmpty(pattern) ||
             getUrl().matches(pattern);
    }
  }
  
  private List<ShareInfos> shareInfos = new ArrayList<>();
  
  /************* IN/OUT ***************************/
  
  public String getSharedUrl() {
    return sharedUrl;
  }
  
  public void setSharedUrl(String sharedUrl) {
    this.sharedUrl = sharedUrl;
  }
  
  public List<ShareInfos> getShareInfos() {
    return shareInfos;
  }
  
  public String getShareInfoUrl() {
    return shareInfoUrl;
  }

  public void setShareInfoUrl(String mailInfoUrl) {
    this.shareInfoUrl = mailInfoUrl;
  }
  
  /************* Methods for specific design ******************/

  public boolean redirectToShareInfo() {
    int count = 0;
    try {
      if (!validate()) {
        return false;
      }

      for (ShareInfos infos : getShareInfos()) {
        // Every match overwrites shareInfoUrl, so the last match is stored even when the count
        // check below rejects the result.
        if (infos.matches(infos.getPattern())) {
          count++;
          // Append opNext=true to the share url
          setShareInfoUrl(HttpUtil.getUrlWithCSRFToken(infos.getUrl() + "&opNext=true", request, false));
        }
      }

      // Zero matches and several matches both fail, since neither leaves a single target.
      if (count != 1) {
        return false;
      }
    } catch (IOException e) {
      // An IOException is logged only at debug level and becomes a false result.
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(e.getMessage(), e);
      }
      return false;
    }

    return true;
  }

}
