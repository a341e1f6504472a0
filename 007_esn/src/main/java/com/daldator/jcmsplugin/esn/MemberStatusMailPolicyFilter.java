/*
 * Turns mail sent to a status+ address into a member status update. After the auth key check, the
 * status text is built from the HTML-encoded subject. If an image attachment can be stored as a
 * file document in the message's workspace, its filename is appended. The text then goes to
 * ESNManager.updateMemberStatus. Other mail keeps its incoming accept value.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.io.ImageUtil;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.policy.BasicMailPolicyFilter;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.ContentType;

import org.apache.log4j.Logger;

public class MemberStatusMailPolicyFilter extends BasicMailPolicyFilter implements ESNConstants {

  public static final String REVISION = "$Revision$";

  private static final Logger logger  = Logger.getLogger(MemberStatusMailPolicyFilter.class);

  @Override
  public boolean fetchMessage(MailMessage msg, boolean accept, Map<String, Object> params) {
    // Only the first recipient is examined, and any address that contains status+ anywhere
    // matches.
    String to = (String) Util.getFirst(msg.getTo());
    if (to != null && to.indexOf("status+") >= 0) {
      // A message that fails the auth key check is rejected without a status update.
      if (!msg.checkAuthKey()) {
        return false;
      }
      String subject = msg.getSubject();
      Member author = msg.getFromMember();
      
      FileDocument filedata = createDocumentFromMultiparts(msg);
      
      String message;
      // With an attachment, the text is the encoded subject, a blank line, then the filename;
      // subject "Hi" with file pic.png gives "Hi\n\npic.png".
      if (filedata != null) {
        message = HttpUtil.encodeForHTML(msg.getSubject()).concat("\n\n").concat(filedata.getFilename());
      } else {
        message = HttpUtil.encodeForHTML(msg.getSubject());
      }
      
      ESNManager.getInstance().updateMemberStatus(author, message, msg.getWorkspace());
      return false;
    }
    return accept;
  }

  /**
   * Wraps each part that has a content type, a file and image content into a DocUploadInfo, and
   * logs and skips parts whose content type cannot be parsed. It then builds a document from the
   * first upload whose status is 1 or lower. At most one document is created, and null means there
   * was no image, no permitted type or a failed check.
   */
  private FileDocument createDocumentFromMultiparts(MailMessage msg) {
    Collection<DocUploadInfo> docuploadinfos = new ArrayList<DocUploadInfo>();
    for (MailMessage.Part part : (Collection<MailMessage.Part>) msg.getTemporaryMultiparts()) {
      if (part.contentType == null || part.file == null) {
        continue;
      }
      
      if (!ImageUtil.isImage(part.file)) {
        continue;
      }

      try {
        ContentType type = new ContentType(part.contentType);
        DocUploadInfo info = new DocUploadInfo();
        info.doUpload(part.file, type.getBaseType(), true, false);
        docuploadinfos.add(info);
      } catch (Exception e) {
        logger.warn("Cannot create DocUploadInfo for " + part.filename);
      }
    }
    
    for (DocUploadInfo docuploadinfo : docuploadinfos) {
      if (docuploadinfo.getStatus() > 1) {
        continue;
      }
      
      // Permissions are checked for the message author in the message workspace. DBFileDocument is
      // preferred when both types are allowed; when neither is allowed, the method returns null
      // without trying later uploads.
      boolean fileDocumentAllowed   = msg.getWorkspace().getTypeSet().contains(FileDocument.class) && msg.getWorkspace().hasWorkflow(FileDocument.class) && msg.getAuthor().canPublish(FileDocument.class, msg.getWorkspace());
      boolean dbFileDocumentAllowed = msg.getWorkspace().getTypeSet().contains(DBFileDocument.class) && msg.getWorkspace().hasWorkflow(DBFileDocument.class) && msg.getAuthor().canPublish(DBFileDocument.class, msg.getWorkspace());

      FileDocument filedata = null;
      if (dbFileDocumentAllowed) {
        filedata = (FileDocument) docuploadinfo.getFileDocument(DBFileDocument.class);
      } else if (fileDocumentAllowed) {
        filedata = (FileDocument) docuploadinfo.getFileDocument(FileDocument.class);
      } else {
        return null;
      }
      
      if (filedata == null) {
        continue;
      }
      
      // Init file document
      filedata.setContentType(docuploadinfo.getContentType());
      // The document's author is the sender member, while the create check and the creation run as
      // the message author.
      filedata.setAuthor(msg.getFromMember());
      filedata.setWorkspace(msg.getWorkspace());
      filedata.setUploadDate(filedata.generateUploadDate());
      
      // Create the actual document
      ControllerStatus status = filedata.checkCreate(msg.getAuthor());
      if (!status.hasFailed()) {
        Map params = new HashMap(); 
        // Skip activity here
        params.put("jcmsplugin.esn.activity.skip", true);
        filedata.performCreate(msg.getAuthor(), params );
        
        return filedata;
      }
      
      return null;
    }
    
    return null;
  }

}
