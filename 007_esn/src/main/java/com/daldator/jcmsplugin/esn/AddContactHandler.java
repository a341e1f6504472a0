/*
 * Drives a four-step wizard that lets a logged member add a contact account. The first step
 * searches existing members by name or email, then either lists the matches or jumps straight to
 * the account form, and a last step collects categories. processAction tries the posted operations
 * in the order cancel, previous, next, create. The account form is validated as the channel's
 * default admin while the real member is kept aside. After creation, that real member files the
 * chosen categories and, on request, is connected to the new contact. A create-and-continue
 * operation loops back to an empty search step.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Category;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.OrDataSelector;
import com.daldator.jcms.handler.EditMemberHandler;
import com.daldator.util.Util;

import generated.MemberCategories;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

public class AddContactHandler extends EditMemberHandler {

  /**
   * Singleton used both for the member search and for connecting the creator to the new contact.
   */
  ESNManager esnMgr = ESNManager.getInstance();


  // Wizard Step Constant
  public static final int STEP_CHECK       = 0;
  /**
   * Step order is STEP_CHECK, then STEP_PROPOSITIONS when the search finds members or STEP_INFO
   * directly when it finds none, then STEP_EXPERTISE.
   */
  public static final int STEP_PROPOSITIONS = 1;
  public static final int STEP_INFO        = 2;
  public static final int STEP_EXPERTISE   = 3;

  public static final String STEP_PREFIX_PROP = "jcmsplugin.esn.add-contact.steps.";


  // Workers
  protected Member realLoggedMember;

  /**
   * Members matched at the search step; it stays null until performNext runs on STEP_CHECK, and
   * whether it is empty decides the next step.
   */
  protected Set<Member> contactSet = null;

  /**
   * When true, performCreate connects the real logged member to the created contact.
   */
  private boolean addToMyContacts;

  private boolean             opCreateAndContinue;
  /**
   * The ids and the Category set resolved from them are always assigned together by setCids, so
   * catSet follows the latest cids.
   */
  private String[]            cids;
  private Set<Category>       catSet;

  // ******************************************************************
  //
  // Process Action
  //
  // ******************************************************************

  @Override
  public boolean processAction() throws IOException {

    // Check correct usage
    setUsage(getAvailableUsage());

    // Nothing is done unless an operation was posted.
    if (!op) {
      return false;
    }

    // Cancel Action
    if (validateCancel()) {
      return performCancel();
    }

    // Previous Action
    if (validatePrevious()) {
      return performPrevious();
    }

    // Next Action
    if (validateNext()) {
      return performNext();
    }

    // Create Action
    if (validateCreate()) {
      return performCreate();
    }

    return false;
  }

  public int getFormStepCount() {
    return 4;
  }

  @Override
  public String getFormStepPrefixProp() {
    return STEP_PREFIX_PROP;
  }

  @Override
  protected boolean validateNext() throws IOException {
    // Not Logged User
    if(!isLogged) {
      return false;
    }

    // After the inherited checks, validateFields adds the full account validation, but only on
    // STEP_INFO.
    if(!super.validateNext()) {
      return false;
    }

    return validateFields();
  }

  /**
   * Calls super because this class's own showFinishButton always returns false; Next is shown on
   * every step where the parent would not show Finish.
   */
  public boolean showNextButton() {
    return !super.showFinishButton();
  }

  @Override
  public boolean showFinishButton() {
    return false;
  }

  @Override
  public boolean showSaveButton() {
    // le formstep2 remplace l'etape 4 : on affiche le save button
    if(formStep == STEP_INFO)
      return true;

    // On other steps Save appears exactly where the parent would have shown Finish, which this
    // class hides.
    return super.showFinishButton();
  }

  @Override
  protected boolean performNext() throws IOException {

    // Only the search step is handled here; later steps advance through the parent's logic.
    if(formStep != STEP_CHECK) {
      return super.performNext();
    }

    // Search
    contactSet = esnMgr.searchMemberByNameOrEmail(name, email);

    // Remove disabled and myContacts
    OrDataSelector ds = new OrDataSelector(new Member.EnabledSelector(), new Member.ContactSelector());
    JcmsUtil.applyDataSelector(contactSet, ds);

    // Members Found: Show Propositions
    if(Util.notEmpty(contactSet)) {
      formStep = STEP_PROPOSITIONS;
    }

    // No Members Found: Display Accounts Edition
    else {
      formStep = STEP_INFO;
    }

    // Returning false means the wizard is not finished, so the form is shown again at the step
    // just chosen.
    return false;
  }

  @Override
  protected boolean performPrevious() throws IOException {

    // From STEP_INFO, Previous goes straight back to the search step, because STEP_INFO is also
    // entered directly from STEP_CHECK when the search finds nothing.
    if(formStep != STEP_INFO) {
      return super.performPrevious();
    }

    formStep = STEP_CHECK;

    return false;
  }

  private boolean validateFields() throws IOException{

    // Only STEP_INFO carries account fields to check; every other step passes.
    if (formStep == STEP_INFO) {
      return validateCommonCreateSignup();
    }

    return true;
  }

  @Override
  protected boolean validateCommonCreateSignup() throws IOException {

    // Validate as the default admin, keeping the real logged member
    realLoggedMember = loggedMember;
    // This swap changes who the inherited validation runs as. realLoggedMember is set only here,
    // and performCreate uses it as the creator of the categories content and of the connection, so
    // this validation has to run before create.
    loggedMember = channel.getDefaultAdmin();


    return super.validateCommonCreateSignup();
  }


  /**
   * @see com.daldator.jcms.handler.JcmsFormHandler#getAvailableUsage()
   */
  @Override
  public int getAvailableUsage() {
    return 1;
  }

  @Override
  public boolean performCreate() throws IOException {
    // The parent creates the member account; if that fails, no categories or connection are added.
    if (!super.performCreate()) {
      return false;
    }

    if (getMember() == null) {
      // When no member id was set, the id of the member just created is adopted so that
      // getMember() returns the new account.
      setId(workingMember.getId());
    }

    Member target = getMember();

    if(Util.notEmpty(catSet)) {
      // The selected categories go into a separate MemberCategories content authored by the new
      // member and created by the real logged member. Its title is the localized categories label,
      // then " - ", then the new member's full name.
      MemberCategories mc = new MemberCategories();
      mc.setTitle(glp("ui.com.lbl.categories") + " - " + target.getFullName());
      mc.setAuthor(target);
      mc.setCategorySet(catSet);
      HashMap params = Util.getHashMap("jcmsplugin.esn.activity.skip", Boolean.TRUE);
      mc.performCreate(realLoggedMember, params);
    }

    if(addToMyContacts) {
      esnMgr.connectMember(realLoggedMember, target);
    }

    if(opCreateAndContinue) {
      // A confirmation naming the new contact is set, the wizard returns to the search step with
      // cleared fields, and false keeps the form open for the next contact.
      setInfoMsg(glp("jcmsplugin.esn.add-contact.lbl.contact-added", target.getFullName()));

      formStep = STEP_CHECK;
      clearFields();

      return false;
    }

    // True reports the wizard as finished.
    return true;
  }

  /**
   * Blanks the profile fields of this form and the category selection so the next contact starts
   * empty.
   */
  private void clearFields() {
    setSalutation("");
    setName("");
    setFirstName("");
    setOrganization("");
    setDepartment("");
    setJobTitle("");
    setEmail("");
    setPhone("");
    setMobile("");
    setStreet("");
    setPostalCode("");
    setPoBox("");
    setLocality("");
    setRegion("");
    setCountry("");

    setCids(null);
  }

  /**
   * @see com.daldator.jcms.handler.JcmsFormHandler#getHiddenFields()
   */
  public String getFormStepHiddenFields() {

    // Carries values between posts as hidden inputs, omitting some fields depending on the step.
    // On STEP_INFO only db and cids are written. On STEP_CHECK everything except name and email is
    // written. On STEP_PROPOSITIONS every field is written. On STEP_EXPERTISE every field except
    // cids is written.
    StringBuilder sb = new StringBuilder();

    sb.append(getHiddenField("db", true));

    if(formStep != STEP_CHECK && formStep != STEP_INFO) {
      sb.append(getHiddenField("name", getAvailableName()));
      sb.append(getHiddenField("email", getAvailableEmail()));

    }

    if(formStep != STEP_INFO) {
      sb.append(getHiddenField("salutation", getAvailableSalutation()));
      sb.append(getHiddenField("firstName", getAvailableFirstName()));
      sb.append(getHiddenField("organization", getAvailableOrganization()));
      sb.append(getHiddenField("department", getAvailableDepartment()));
      sb.append(getHiddenField("jobTitle", getAvailableJobTitle()));
      sb.append(getHiddenField("phone", getAvailablePhone()));
      sb.append(getHiddenField("mobile", getAvailableMobile()));

      sb.append(getHiddenField("street", getAvailableStreet()));
      sb.append(getHiddenField("postalCode", getAvailablePostalCode()));
      sb.append(getHiddenField("poBox", getAvailablePoBox()));
      sb.append(getHiddenField("locality", getAvailableLocality()));
      sb.append(getHiddenField("region", getAvailableRegion()));
      sb.append(getHiddenField("country", getAvailableCountry()));

      sb.append(getHiddenField("addToMyContacts",      addToMyContacts));
    }

    if(formStep != STEP_EXPERTISE) {
      sb.append(getHiddenField("cids",         cids));
    }

    return sb.toString();
  }

  public Set<Member> getContactSet() {
    return contactSet;
  }

  public void setAddToMyContacts(boolean value) {
    addToMyContacts = value;
  }

  // *****************************************************************
  //
  // op = "createAndContinue"
  //
  // *****************************************************************

  public void setOpCreateAndContinue(String value) {
    // Also sets the standard create operation, so the request goes through validateCreate and
    // performCreate; the flag then makes performCreate loop back instead of finishing.
    setOpCreate(value);
    opCreateAndContinue = true;
  }

  public void setCids(String[] values) {
    cids = values;
    // The ids are resolved to Category objects at once, so getCategorySet and performCreate see
    // the same selection.
    catSet = channel.getDataSet(cids, Category.class, true);
  }
  public Set<Category> getCategorySet() {
    return catSet;
  }

}
