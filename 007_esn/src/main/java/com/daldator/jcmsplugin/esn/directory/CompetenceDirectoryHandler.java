package com.daldator.jcmsplugin.esn.directory;

import com.daldator.jcms.Category;
import com.daldator.jcms.TitleTypeFieldEntry;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.HashMap;

/**
 * CompetenceDirectoryHandler is the FormHandler to process CRUD operations
 * on competence categories.
 */
public class CompetenceDirectoryHandler extends JcmsFormHandler {
  
  // opXXX select the action to process; only the first valid one is performed
  boolean            opCompetenceAdd;
  boolean            opCompetenceDelete;
  boolean            opCompetenceRename;
  boolean            opCompetenceMove;

  // data set in the request to drive the action

  protected Category category;
  protected Category parentCategory;

  
  // untrusted parameters
  protected String                  untrustedName               = "";

  // trusted parameters

  protected String name = "";
  protected HashMap<String, String> nameML;
  
  /**
   * Set by the delete, rename and move validators and read by the matching perform method, so
   * validate must run first.
   */
  protected Category workingCategory;

  public CompetenceDirectoryHandler() {
    super();
  }
  
  @Override
  public boolean processAction() throws IOException {
    // Without a logged member who can edit categories, no operation runs, whatever op flags are
    // set.
    if (loggedMember == null || !loggedMember.canEditCategories()) {
      return false;
    }
    // Only the first operation whose validate succeeds is performed, in the order add, delete,
    // rename, move. A failing validate falls through to the next operation whose flag is set.
    if (validateCompetenceAdd()) { 
      return performCompetenceAdd();
    }
    else if (validateCompetenceDelete()) { 
      return performCompetenceDelete();
    }
    else if (validateCompetenceRename()) { 
      return performCompetenceRename();
     }
    else if (validateCompetenceMove()) { 
      return performCompetenceMove();
    }
    
    else {
      return false;
    }
  }

  // ------------------------------------------
  // Category Create
  // ------------------------------------------
  
  /**
   * Check that all 'opCompetenceAdd' criteria are ok in order to process the operation
   */
  @SuppressWarnings("unused")
  protected boolean validateCompetenceAdd() throws IOException {
    if (!opCompetenceAdd) {
      return false;
    }

    // Validate Parent
    if (parentCategory == null) {
      return false;
    }
    return true;
  }

  /**
   * Performs regarding opCompetenceAdd
   */
  protected boolean performCompetenceAdd() throws IOException {
    // Sub-categories are created from the raw first name value. The multilingual name and nameML
    // fields are used only by rename.
    boolean status = processStatus(parentCategory.addSubs(untrustedName, getLoggedMember(), getUserLang()));
    if (!status) {
      return false;
    }
    // Each perform returns the hook's result, so overriding performAfterAction changes what
    // processAction returns.
    return performAfterAction();
  }


  // ------------------------------------------
  // Category Delete
  // ------------------------------------------

  /**
   * Check that all 'opCompetenceDelete' criteria are ok in order to process the operation
   */
  @SuppressWarnings("unused")
  protected boolean validateCompetenceDelete() throws IOException {
     if (!opCompetenceDelete) {
      return false;
    }
    if (category == null) {
      return false;
    }
    // The original category is deleted directly. Rename and move work on an update instance
    // instead.
    workingCategory = category;
    boolean status = processStatus(workingCategory.checkDelete(loggedMember, getControllerContext()));
    if (!status) { 
      return false; 
    }

    return true;
  }

  /**
   * Performs regarding opCompetenceDelete
   */
  protected boolean performCompetenceDelete() throws IOException  {
    workingCategory.performDelete(loggedMember, getControllerContext());
    return performAfterAction();
  }

  // ------------------------------------------
  // Category Update
  // ------------------------------------------

  /**
   * Check that all 'opCompetenceRename' criteria are ok in order to process the operation
   */
  @SuppressWarnings("unused")
  protected boolean validateCompetenceRename() throws IOException {
    if (!opCompetenceRename) {
      return false;
    }
    if (category == null) {
      return false;
    }
    // Changes go on the update instance, and checkUpdate runs before anything is persisted.
    workingCategory = (Category)category.getUpdateInstance();
    workingCategory.setName(this.name);
    workingCategory.setNameML(this.nameML);
    
    boolean status = processStatus(workingCategory.checkUpdate(loggedMember, getControllerContext()));
    if (!status) { 
      return false; 
    }
    
    return true;
  }

  /**
   * Performs regarding opCompetenceRename
   */
  protected boolean performCompetenceRename() throws IOException {
    // workingCategory has been previously set by validate
    workingCategory.performUpdate(loggedMember, getControllerContext());
    return performAfterAction();
  }
  
  // ------------------------------------------
  // Category Move
  // ------------------------------------------

  /**
   * Check that all 'opCompetenceMove' criteria are ok in order to process the operation
   */
  @SuppressWarnings("unused")
  protected boolean validateCompetenceMove() throws IOException {
    if (!opCompetenceMove) {
      return false;
    }
    if (category == null) {
      return false;
    }
    workingCategory = (Category)category.getUpdateInstance();
    // Only the parent changes here. The name fields are left as the update instance has them.
    workingCategory.setParent(this.parentCategory);

    boolean status = processStatus(workingCategory.checkUpdate(loggedMember, getControllerContext()));
    if (!status) {
      return false;
    }
    
    return true;
  }

  /**
   * Performs regarding opCompetenceMove
   */
  protected boolean performCompetenceMove() throws IOException {
    workingCategory.performUpdate(loggedMember, getControllerContext());
    return performAfterAction();
  }

  
  /**
   * Add a message in session
   */
  public void addMsg(JcmsMessage msg) {
    // Messages go to the session, not the request.
    addMsgSession(msg);
  }
  
  /**
   * Hook run after processing the current action
   */
  @SuppressWarnings("unused")
  private boolean performAfterAction() throws IOException  {
    return true;
  }

  
  // Setters
  
  /**
   * set the competence category
   */
  public void setCompetenceId(String id)  {
    this.category = channel.getCategory(id);
  }
  public void setCompetenceParentId(String... ids)  {
    // Only the first id is used. Any others are ignored.
    this.parentCategory = channel.getCategory(Util.getFirst(ids));
  }
  
  
  public void setCompetenceName(String... values) {
    // The same values feed both the raw name used by add and the multilingual pair used by rename.
    untrustedName = Util.getFirst(values);
    // track multilingual properties
    TitleTypeFieldEntry s = new TitleTypeFieldEntry(Category.class);
    name = getMultilingualMainValue(s, values);
    nameML = getMultilingualMLMap(s, values);

  }

  /**
   * The parameter value is ignored. Sending the parameter at all turns the flag on.
   */
  public void setOpCompetenceAdd(String val) {
    opCompetenceAdd = true;
  }
  public void setOpCompetenceDelete(String val) {
    opCompetenceDelete = true;
  }
  public void setOpCompetenceRename(String val) {
    opCompetenceRename = true;
  }
  public void setOpCompetenceMove(String val){
    opCompetenceMove = true;
  }

  
  


  
}
