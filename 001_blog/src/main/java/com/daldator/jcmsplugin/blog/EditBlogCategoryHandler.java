/*
 * Creates a named category under a parent category picked by id, handing the work to
 * BlogManager.addCat. processAction calls performCreate only after validateCreate has found a
 * parent id, a non-empty name and the create button parameter. A failed status from addCat becomes
 * a warning.
 */
package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.handler.EditDataHandler;

import java.io.IOException;

/**
 * Handles the creation of a blog category under a given parent category.
 */
public class EditBlogCategoryHandler extends EditDataHandler {

  // Hidden form attribute
  private String catRootId;

  // input form parameter
  private String catName;

  // button form paramter
  private String opCreate;

  @Override
  public Class<? extends Data> getDataClass() {
    return Category.class;
  }

  @Override
  public boolean processAction() throws IOException {
    if (validateCreate()) {
      return performCreate();
    }
    return false;
  }

  @Override
  public boolean validateCreate() throws IOException {

    // Showing the form without pressing the button fails silently. The warning appears only when
    // the button was pressed and the name is missing or empty.
    if (this.catRootId == null || this.catName == null || this.catName.equals("") || this.opCreate == null) {
      if (this.opCreate != null && (this.catName == null || this.catName.equals(""))) {
        setWarningMsg(glp("jcmsplugin.blog.warning.text"));
      }

      return false;
    }

    return true;
  }

  @Override
  public boolean performCreate() throws IOException {

    Category categ = this.channel.getCategory(this.catRootId);

    BlogManager mgr = BlogManager.getInstance();

    ControllerStatus status = mgr.addCat(categ, this.catName, this.loggedMember);

    // A null status counts as success. Only a failed status stops the action, with its message
    // shown in the user's language.
    if (status != null && status.hasFailed()) {
      setWarningMsg(status.getMessage(this.userLang));
      return false;
    }

    return true;
  }

  public void setCatRootId(String id) {
    this.catRootId = id;
  }

  public void setCatName(String catName) {
    // The name is stored HTML-escaped, so "a<b" is kept as "a&lt;b".
    this.catName = JcmsUtil.escapeHtml(catName);
  }

  public void setOpCreate(String opCreate) {
    this.opCreate = opCreate;
  }
}
