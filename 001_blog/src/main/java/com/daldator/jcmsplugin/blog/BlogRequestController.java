package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Form;
import com.daldator.jcms.Member;

import java.util.Map;

import org.apache.log4j.Logger;

public class BlogRequestController extends BasicDataController {

  public static Logger logger = Logger.getLogger(BlogRequestController.class);

  /**
   * Check that the member is allowed to perform the write operation on the given data.
   * 
   * @param pub the publication or data object, could be null on insert operation
   * @param opType operation type
   * @param loggingMember the member which performs the control
   * @param sendwf if true, a workflow will be launched
   * @param params an application parameter map that can contain additional data, could be null
   * @return the status computed by {@link BasicDataController#checkWrite(Data, int, Member, boolean, Map)}
   */
  @Override
  public ControllerStatus checkWrite(Data pub, int opType, Member loggingMember, boolean sendwf, Map params) {
    try {
      // The BlogRequest type is looked up by name, and any other data goes straight to the default
      // check.
      if (!channel.getClass("generated.BlogRequest").isInstance(pub)) {
        return super.checkWrite(pub, opType, loggingMember, sendwf, params);
      }
    } catch (ClassNotFoundException e) {
      // When the class is not found, a warning is logged and the default check is used.
      logger.warn("Cannot find class generated.BlogRequest");
      return super.checkWrite(pub, opType, loggingMember, sendwf, params);
    }

    // Every branch of this method delegates to the default check, so the result is always the one
    // BasicDataController computes.
    if (opType != OP_CREATE && opType != OP_UPDATE) {
      return super.checkWrite(pub, opType, loggingMember, sendwf, params);
    }
    Form blogRequest = (Form) pub;
    int state = blogRequest.getPstatus();
    if (state != 60) {
      return super.checkWrite(pub, opType, loggingMember, sendwf, params);
    }

    return super.checkWrite(pub, opType, loggingMember, sendwf, params);

  }

  /**
   * Creates the requested blog once the request has reached pstatus 60, unless the submitter already has a blog.
   */
  @Override
  public void afterWrite(Data data, int opType, Member loggingMember, Map params) {
    // Default processing runs before any blog is created.
    super.afterWrite(data, opType, loggingMember, params);

    // Only operation types 0 and 1 can lead to a blog creation.
    if (opType != OP_CREATE && opType != OP_UPDATE) {
      return;
    }
    Form blogRequest = (Form) data;

    Member blogAuthor = blogRequest.getSubmitMember();
    // A submitter who already has a blog never gets a second one. This is checked before the
    // request status.
    AbstractBlog blog = BlogManager.getInstance().getMemberBlog(blogAuthor);
    if (blog != null) {
      return;
    }

    if (blogRequest.getPstatus() != 60 || blogRequest.getSubmitMember() == null) {
      return;
    }

    // Title and description are read by field name. A missing field is logged and no blog is
    // created.
    try {
      BlogManager.getInstance().createBlogFromRequest((String) blogRequest.getFieldValue("title"),
          (String) blogRequest.getFieldValue("description"), blogAuthor, loggingMember);
    } catch (NoSuchFieldException e) {
      logger.warn("Cannot find field of class generated.Blog", e);
    }
  }
}
