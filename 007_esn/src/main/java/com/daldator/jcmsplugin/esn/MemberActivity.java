/*
 * Holds one recorded activity: a property key naming the kind of event, an optional message, the
 * data it concerns and an optional workspace. The property key serves both as a message key and as
 * a configuration prefix. getIcon and getHtmlIcon read "<property>.icon" or per-class icon
 * properties, while getDescription and getTextualDescription try "<property>.<class short name>",
 * then "<property>.Publication", then the bare property. The related data can be set as an object
 * or by id; setDataId resolves the id through the channel. The is*Activity methods classify an
 * activity by its data type or its property prefix.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.vote.Vote;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.dbcomment.AbstractDBComment;
import com.daldator.util.Util;

import java.util.Locale;

/**
 * <p>
 * Represent an activity on a specific property key.
 * </p>
 */
public class MemberActivity extends Data implements DBData{

  public static final String REVISION = "$Revision$";

	/**
	 * The activity's key; toString returns it unchanged.
	 */
	protected  String   property;
	protected String    message;
	protected  Data      data;
	/**
	 * Keeps the id passed to setDataId; getDataId falls back to it only while data is null, for
	 * instance when the channel resolved nothing for that id.
	 */
	protected transient String  dataId;
	protected Workspace  workspace;
	
	public MemberActivity(){
	}
	
	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		// Clearing dataId makes getDataId report the new data's id, or null when data is null.
		this.dataId = null;
		this.data = data;
	}
	
	public String getDataId(){
		if(this.data == null){
			return dataId;
		}
		return data.getId();
	}
	
	public void setDataId( String dataId ){
		this.dataId = dataId;
		// Resolves the data at once; an unresolved id leaves data null but keeps the id.
		this.data = channel.getData(dataId);
	}	

	public Workspace getWorkspace() {
		return workspace;
	}

	public void setWorkspace(Workspace workspace) {
		this.workspace = workspace;
	}
	
	public String getWorkspaceId() {
	  if (workspace == null) {
	    return null;
	  }
		return workspace.getId();
	}

	public void setWorkspaceId(String id) {
		this.workspace = channel.getWorkspace(id);
	}
	
	
  public String toString(){
    return property;
  }
  
  public String getDataIcon() {
    // Precedence: icon configured for this activity, then the data's own icon, then the default
    // from the parent class.
    String icon = getIcon();
    if(Util.notEmpty(icon)){
      return icon;
    }
    if( data != null ){
      return data.getDataIcon();
    }
    return super.getDataIcon();
  }
  
  public String getIcon(){
    // Returns null without data or when no non-empty icon is configured.
    if( data != null){
      String icon = "";
      if( ! ( data instanceof Publication)){
        // For non-publications the icon comes from "<property>.icon".
        icon = (String) channel.getProperty(property+".icon");
      } else {
        // For publications the property suffix selects create, update or delete, combined with the
        // data's simple class name; a property with any other ending leaves the icon empty, so
        // null is returned.
        if( property.endsWith("create.Publication")){
          String iprop = "jcmsplugin.esn.activity.create."+data.getClass().getSimpleName()+".icon";
          icon = (String) channel.getProperty(iprop, "");
        } else if( property.endsWith("update.Publication")){
          String iprop = "jcmsplugin.esn.activity.update."+data.getClass().getSimpleName()+".icon";
          icon = (String) channel.getProperty(iprop, "");
        } else if( property.endsWith("delete.Publication")){
          String iprop = "jcmsplugin.esn.activity.delete."+data.getClass().getSimpleName()+".icon";
          icon = (String) channel.getProperty(iprop, "");
        }
      }
      if(Util.notEmpty(icon)){
        return icon;
      } 
    }    
    return null;
  }

  public String getDataIconHtml(String lg) {
    return getHtmlIcon(lg);
  }

  public String getHtmlIcon(String lg) {
    if(data == null){
      return "";
    }
    // Non-publications get their icon HTML from MemberActivityManager.
    if ( !(data instanceof Publication) ) {
      return MemberActivityManager.getInstance().getDataHTMLIcon( data );
    }
    // Generic create/update/delete activities and activities without a configured icon use the data icon
    if (getProperty() != null && 
        (getProperty().equals("jcmsplugin.esn.activity.create.FileDocument") || 
        getProperty().equals("jcmsplugin.esn.activity.create") || 
        getProperty().equals("jcmsplugin.esn.activity.create.Publication") || 
        getProperty().equals("jcmsplugin.esn.activity.update") || 
        getProperty().equals("jcmsplugin.esn.activity.delete"))
        || Util.isEmpty(channel.getProperty(getProperty()+".icon", null))) {
      return data.getDataIconHtml(lg);
    } 
    else {

      // Only reached for a specific publication activity that has a configured icon; it is drawn
      // with the publication type label as title.
      String icon = channel.getProperty(getProperty()+".icon", null);
      return IconManager.getInstance().getHtmlIcon( icon, getDataIconAlt(lg) , getDataIconTitle(lg), null );
    }
  }
  
  public String getDataIconTitle( String lg ) {
    // The title is the publication's type label, and empty for anything else.
    if( data == null || ! ( data instanceof Publication) ) {
      return "";
    }
    Publication pub = (Publication )data;
    return pub.getTypeLabel(lg);
  }
  
  public String getDescription(Locale lg){
    String locale = lg.getLanguage();
    // Without data, only the property text is localized, with the message as argument when
    // present; for update-pstatus the message is passed as the second argument after "???".
    if(data == null && message == null){
      return JcmsUtil.glp(locale,property, "");
    } else if(data == null && message != null){
      if("jcmsplugin.esn.activity.update-pstatus".equals(property)) {
        return JcmsUtil.glp(locale,property, "",   "???", message);
      } else {
        return JcmsUtil.glp(locale,property, "",   message);
      }
    } else {
      String dataLink = JcmsUtil.getDisplayUrl(data, lg);
      if(data instanceof FileDocument){
        // Links to file documents open their details view.
        dataLink+="?details=true";
      }
      String d_classes = ( " class='pub-link ID_" + data.getId() + " ctxTooltipCard' ") ; 
      String datalink_s = "<a href='"+ dataLink +"'"+ d_classes+">"+Util.escapeHtml(data.getDataName(locale))+"</a>";
      if(data instanceof Member){
        Member m = (Member) data;
        // A member is shown as a member link rather than a publication link.
        datalink_s = getMemberLink(m, lg);
      } else if( data instanceof AbstractDBComment){
        AbstractDBComment comment = (AbstractDBComment) data;
        Publication pub = (Publication) comment.getTreeParent();
        if(pub != null){
          // For a comment, the anchor shows the parent publication's name and ID class while
          // keeping the URL computed for the comment.
          d_classes = ( " class='pub-link ID_" + pub.getId() + " ctxTooltipCard' ") ; 
          datalink_s = "<a href='"+ dataLink +"'"+ d_classes+">"+Util.escapeHtml(pub.getDataName(locale))+"</a>";
        }
      } else if( data instanceof AbstractMicroBlogging){
        AbstractMicroBlogging blog = (AbstractMicroBlogging) data;
        // Microblog activities return the raw post text and skip the message lookup entirely.
        return blog.getText();
      }
      
      // A lookup result that ends with the key itself counts as no translation found, which
      // triggers the next, more general key.
      String message_key = property+"."+Util.getClassShortName(data);
      String desc = JcmsUtil.glp(locale,message_key, "", datalink_s, message);
      if(!desc.endsWith(message_key)){
  		    // specific message found
  		    return desc;
      }
      if( data instanceof Publication){
        // find specific message for publication
        message_key = property+".Publication";
        desc = JcmsUtil.glp(locale,message_key, "", datalink_s, message);
        if(!desc.endsWith(message_key)){
          return desc;
        }
      }
      
      // Hook share-ws
      if( workspace != null && "jcmsplugin.esn.activity.update-share-ws".equals(property)){
        String ws_classes = ( " class='ws-link ID_" + workspace.getId() + " ctxTooltipCard' ") ; 
        String wlink = "<a href='"+ JcmsUtil.getDisplayUrl(workspace, lg) +"'"+
        ws_classes + 
        ">"+Util.escapeHtml(workspace.getDataName(locale))+"</a>";
        return JcmsUtil.glp(locale,property, "",  datalink_s, wlink);
      }
      
      return JcmsUtil.glp(locale,property, "",  datalink_s, message);
    }
  }
  
  /**
   * A plain-text counterpart of getDescription: it passes the author's friendly name first and the
   * data name instead of a link, and follows the same key fallback order.
   */
  public String getTextualDescription(Locale lg){
    String locale = lg.getLanguage();
    String aname = author.getFriendlyName();
    if(data == null && message == null){
      return JcmsUtil.glp(locale, property,  aname);
    } else if(data == null && message != null){
      return JcmsUtil.glp(locale,property,  aname, message);
    } else {
      String dname = data.getDataName(locale);
      String message_key = property+"."+Util.getClassShortName(data);
      String desc = JcmsUtil.glp(locale,message_key, aname, dname, message);
      if(!desc.endsWith(message_key)){
  		    // specific message found
  		    return desc;
      }
      if( data instanceof Publication){
        // find specific message for publication
        message_key = property+".Publication";
        desc = JcmsUtil.glp(locale,message_key, aname, dname, message);
        if(!desc.endsWith(message_key)){
          return desc;
        }
      }
      
      return JcmsUtil.glp(locale,property,  aname, dname, message);
    }
  }
    
  /**
   * Return an HTML link to the given member, or null if the member is null
   */
  private String getMemberLink(Member m, Locale lg){
    // The anchor also gets the activityAuthor class when m has the same id as the activity's
    // author.
    if(m == null){
      return null;
    }
    boolean same_id = JcmsUtil.isSameId(author, m);
    StringBuilder sB = new StringBuilder();
    sB.append("<a href='"+ m.getDisplayUrl(lg) +"' ")
    .append("class='ID_" + m.getId() + " ctxTooltipCard "+(same_id ? "activityAuthor" : "" )+" ' >")
    .append(Util.escapeHtml(m.getFullName()))
    .append("</a>");
    return sB.toString();
  }

  public boolean isMicroBloggingActivity() {
    // True for a microblog post or for a comment whose target content is one.
    if (getData() instanceof AbstractMicroBlogging) {
      return true;
    }
    if (getData() instanceof AbstractDBComment) {
      AbstractDBComment comment = (AbstractDBComment) getData();
      if (comment.getTargetContent() instanceof AbstractMicroBlogging) {
        return true;
      }
    }
    return false;
  }
  
  public boolean isDBCommentActivity() {  
    if(getData() instanceof AbstractDBComment) {
      return true;
    }
    return false;
  }
  
  public boolean isVoteActivity() {
    if(getData() instanceof Vote) {
      return true;
    }
    return false;
  }
  
  public boolean isUpdateActivity() {
    // An empty property counts as an update; update-pstatus is excluded, although it shares the
    // update prefix.
    if (Util.isEmpty(getProperty())) {
      return true;
    }
    return getProperty().startsWith("jcmsplugin.esn.activity.update")  && !getProperty().equals("jcmsplugin.esn.activity.update-pstatus") ;
  }
  
  public boolean isActionActivity() {
    // Any key with the update prefix, including update-pstatus, counts as an action, as do lock
    // and unlock; an empty property also counts.
    if (Util.isEmpty(getProperty())) {
      return true;
    }
    return getProperty().startsWith("jcmsplugin.esn.activity.update")  
    || getProperty().equals("jcmsplugin.esn.activity.lock") 
    || getProperty().equals("jcmsplugin.esn.activity.unlock");
  }
  
}
