/*
 * Base edit handler for blogs that adds a member blog-request path and blogosphere rules to the
 * platform's publication edit flow. When isMemberBlogAdd is set, validateCreate forces the
 * blogosphere workspace and refuses members who already have a blog. performCreate then has
 * BlogManager create the blog from the title and description instead of running the normal
 * creation. Members with the blogospherecreation access right pass workspace validation for the
 * blogosphere, and workspace admins pass member validation for front-office creation. Subclasses
 * supply the description.
 */
package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Publication;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.jcms.workspace.Workspace;

import java.io.IOException;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.log4j.Logger;

public abstract class EditAbstractBlogHandler extends EditPublicationHandler {

  // ==============================================================================
  // Fields
  // ==============================================================================

  private static final Logger LOGGER = Logger.getLogger(EditAbstractBlogHandler.class);
  /**
   * Fetched once at class load and shared by all handler instances.
   */
  private static final BlogManager MGR = BlogManager.getInstance();

  /**
   * indicates wether a request has been made to add a blog as a not admin member with not existing blog
   * 
   * @see BlogManager#createBlogFromRequest(String, String, Member, Member)
   */
  protected boolean isMemberBlogAdd = false;

  // ==============================================================================
  // Getter/Setter
  // ==============================================================================
  public void setIsMemberBlogAdd(boolean b) {
    // Must be set before validateCreate and performCreate run, since both read it.
    isMemberBlogAdd = b;
  }

  // ==============================================================================
  // Validations
  // ==============================================================================

  @Override
  public boolean validateWorkspace() throws IOException {
    // Holders of the blogosphere creation access skip the parent workspace checks for the
    // blogosphere workspace.
    if (MGR.isWorkspaceBlogosphere(workspace) && checkAccess("admin/work/blogospherecreation")) {
      return true;
    }
    return super.validateWorkspace();
  }

  /** Generate {@code closed} attribute */
  public boolean getAvailableClosed() {
    // The closed attribute value always equals isMemberBlogAdd.
    return this.isMemberBlogAdd;
  }

  @Override
  public boolean validateCreate() throws IOException {
    if (!opCreate) {
      return false;
    }

    // Force the blogosphere workspace for blog creation
    Workspace blogosphere = channel.getWorkspace("$id.jcmsplugin.blog.blogosphere");
    // Only the member-request path overrides the workspace; if the blogosphere id resolves to
    // nothing, the chosen workspace is kept.
    if (isMemberBlogAdd && blogosphere != null) {
      workspace = blogosphere;
    }

    // Check if the member has the right to create a blog.
    if (MGR.isWorkspaceBlogosphere(workspace)) {
      // Check if the member has already a blog
      if (isMemberBlogAdd && loggedMember != null && MGR.memberHasBlog(loggedMember)) {
        // Refuses a second blog for the same member, with a warning.
        setWarningMsg(glp("jcmsplugin.blog.label.already-has-blog"));
        return false;
      }

      // Check blogosphere workspace
      if (blogosphere == null || !checkAccess("admin/work/blogospherecreation")) {
        // Without a blogosphere workspace or the access right, the normal create checks apply.
        return super.validateCreate();
      }

      // The normal checks also apply when the blogosphere cannot publish the blog class.
      if (!blogosphere.canPublish(BlogManager.getBlogClass())) {
        return super.validateCreate();
      }

      // Create the instance of current publication
      try {
        // Builds workingPub from the request fields, since the parent validateCreate is not called
        // on this path; any reflection or setFields error is logged and rethrown as an
        // IOException.
        workingPub = (Publication) pubClass.getDeclaredConstructor().newInstance();
        setFields(workingPub);
      } catch (Exception e) {
        LOGGER.error(e, e);
        throw new IOException(e.getClass().getSimpleName() + ". Cannot instanciate " + pubClass);
      }

      return true;
    }

    return super.validateCreate();
  }

  @Override
  public boolean validateMember() throws IOException {
    // On front office, allow creation if has admin rights in workspace
    if (loggedMember != null && workspace != null) {
      // publication == null means a new item, so a workspace admin creating in the front office
      // skips the parent member check.
      if (isInFrontOffice() && publication == null) {
        if (workspace.isAdmin(loggedMember)) {
          return true;
        }
      }
    }

    return super.validateMember();

  }

  // ==============================================================================
  // Treatments
  // ==============================================================================
  @Override
  public boolean performCreate() throws IOException {
    // On the request path, BlogManager creates the blog with the logged member passed as both the
    // blog author and the acting member, and the parent performCreate is not called.
    if (isMemberBlogAdd) {
      publication = MGR.createBlogFromRequest(getAvailableTitle(), getAvailableDescription(), loggedMember,
          loggedMember);
      return true;
    }
    return super.performCreate();
  }

  // ==============================================================================
  // Abstract
  // ==============================================================================
  public abstract String getAvailableDescription();

  // ==============================================================================
  // Misc
  // ==============================================================================
  @Override
  public String toString() {
    return toString(ToStringStyle.MULTI_LINE_STYLE);
  }

  /**
   * Reflection lists non-null fields of this class and its subclasses, stopping at
   * EditAbstractBlogHandler so that fields from EditPublicationHandler and above are left out.
   */
  public String toString(ToStringStyle style) {
    ReflectionToStringBuilder rtsb = new ReflectionToStringBuilder(this, style);
    rtsb.setExcludeNullValues(true);
    rtsb.setUpToClass(EditAbstractBlogHandler.class);
    return rtsb.toString();
  }

}
