/*
 * Admin-only import. It loads an uploaded file with Blog411DataLoader and reports how many items
 * of each type were loaded. It then re-initialises and saves every Blog, deletes the temporary
 * file and redirects to the second conversion page. Nothing happens unless setOpLoad was called
 * before processAction.
 */
package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Member;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.util.DateUtil;
import com.daldator.util.ObjectIntTreeMap;
import com.daldator.util.Util;

import generated.Blog;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.log4j.Logger;

public class LoadBlog411DataHandler extends JcmsFormHandler {

  private static final Logger logger   = Logger.getLogger(LoadBlog411DataHandler.class);

  protected boolean           isPerformed = false;

  protected boolean           opLoad  = false;

  @Override
  public boolean processAction() throws IOException {

    // Only if user is admin
    if (!isAdmin) {
      // A non-admin gets a forbidden response, and the method returns true without validating or
      // loading anything.
      sendForbidden();
      return true;
    }

    if (validateUpload()) {
      return performUpload();
    }

    return super.processAction();
  }

  public boolean validateUpload() {
    Member currentLoggedMember = channel.getCurrentLoggedMember();
    if (currentLoggedMember == null || !currentLoggedMember.isAdmin()) {
      logger.warn("Call to LoadBlog411DataHandler must be made in the scope of a request, connected as an admin");
      return false;
    }

    if (!opLoad) {
      return false;
    }

    return true;
  }

  public boolean performUpload() throws IOException {
    // The flag is cleared before any work is done, so a later processAction on the same handler
    // fails validateUpload and does not load again.
    this.opLoad = false;

    DocUploadInfo fileBean = (DocUploadInfo) getUploadedFile("file", false, false);
    // Only an upload whose status is at most 1 is loaded. A missing file or any other status falls
    // through to the select-file warning below.
    if (fileBean != null && fileBean.getStatus() <= 1) {
      File file = fileBean.getFile();
      Blog411DataLoadReport report = Blog411DataLoader.getInstance().load(file);

      ObjectIntTreeMap map = report.getMap();
      StringBuffer buf = new StringBuffer();

      buf.append("<ul>");
      for (String typeName : (Set<String>) (Set) map.keySet()) {
        // Each loaded type becomes one list item. For example, a count of 3 for Blog gives
        // <li>Blog : 3</li>.
        buf.append("<li>" + typeName + " : " + map.getInt(typeName, 0) + "</li>");
      }
      buf.append("</ul>");

      // Show report
      String duration = DateUtil.formatDuration(report.getDuration(), this.userLocale);
      setInfoMsgSession(glp("ui.adm.jcms5-loader.msg.load", report.getCount(), duration, buf));
      this.isPerformed = true;

      // Delete the temporary file
      file.delete();

      // Init new blog fields
      Set<Blog> allPublication = (Set) channel.getDataSet(Blog.class);
      if (Util.notEmpty(allPublication)) {
        // Every existing Blog is passed through BlogManager.initBlog and saved as the channel's
        // default admin.
        for (Blog p : allPublication) {
          Blog pUpdate = (Blog) p.getUpdateInstance();
          pUpdate = (Blog) BlogManager.getInstance().initBlog(pUpdate);
          pUpdate.getUpdateInstance().performUpdate(channel.getDefaultAdmin());
        }
      }
      sendRedirect("plugins/BlogPlugin/jsp/admin/convertBlogStep2.jsp");

      return true;
    }

    if (fileBean != null) {
      logger.debug("doUpload()" + fileBean.getStatusMessage(getUserLang()));
    }

    setWarningMsg(glp("ui.adm.jcms5-loader.msg.select-file"));

    return false;
  }

  public void setOpLoad(String value) {
    this.opLoad = true;
  }
}
