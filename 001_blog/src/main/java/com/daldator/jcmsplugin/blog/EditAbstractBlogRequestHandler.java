package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.handler.EditFormHandler;

import java.io.IOException;

/**
 * Base handler for blog requests.
 * 
 * Creation is refused when a publication with the same title already exists or when the member already has a blog.
 * 
 */
public abstract class EditAbstractBlogRequestHandler extends EditFormHandler {

  @Override
  public boolean validateCreate() throws IOException {
    if (!super.validateCreate()) {
      return false;
    }

    // Any publication with the same title blocks creation, whatever its type.
    if (this.channel.getPublicationSetFromTitle(super.getAvailableTitle()).size() > 0) {
      setWarningMsg(glp("jcmsplugin.blog.warning.duplicate-same"));
      return false;
    }
    BlogManager mgr = BlogManager.getInstance();
    // A member gets at most one blog. The same warning is shown as for a duplicate title.
    if (mgr.memberHasBlog(this.loggedMember)) {
      setWarningMsg(glp("jcmsplugin.blog.warning.duplicate-same"));
      return false;
    }
    return true;
  }

}
