/*
 * Runs a four-step wizard (steps 0 to 3) that adds someone to a workspace as a guest. Step 0 takes
 * a name and email, performNext searches for matching members, step 1 lets the user pick one, step
 * 2 is the new-account form and step 3 confirms. The chosen member, held as proposedMemberId,
 * decides the finish: an account is enrolled through the injected EnrollMembersHandler, a contact
 * is converted through the injected GuestConvHandler, and otherwise a GuestCrea is created or
 * requested. Values are carried between requests as hidden fields built by
 * getFormStepHiddenFields.
 */
package com.daldator.jcmsplugin.collaborativespace.guest.handler;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.taglib.settings.impl.CountrySettings;
import com.daldator.jcms.taglib.settings.impl.LanguageSettings;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.jcmsplugin.collaborativespace.EnrollMembersHandler;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import generated.CollaborativeSpace;
import generated.EditGuestCreaHandler;
import generated.GuestConv;
import generated.GuestCrea;
import generated.GuestRequest;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class GuestCreaHandler extends EditGuestCreaHandler {

  private static final Logger LOGGER = Logger.getLogger(GuestCreaHandler.class);

  private static final CSManager CS_MGR      = CSManager.getInstance();

  private static final Class<? extends GuestRequest> FORM_CLAZZ  = GuestCrea.class;

  /** Step 0. */
  public static final int STEP_0 = 0;

  /** Step 1. */
  public static final int STEP_1 = 1;

  /** Step 2. */
  public static final int STEP_2 = 2;

  /** Step 3. */
  public static final int STEP_3 = 3;

  /**
   * The name proposed by default.
   */
  public static final String CHECK_NAME_PARAM = "name";

  /**
   * The existing account email proposed by default.
   */
  public static final String CHECK_EMAIL_PARAM = "email";

  /**
   * The country proposed by default.
   */
  public static final String COUNTRY_PARAM = "guestCountry";

  /**
   * The language proposed by default.
   */
  public static final String LANGUAGE_PARAM = "guestLanguage";

  /**
   * The ID of the proposed Member to enroll or convert.
   */
  public static final String PROPOSED_MEMBER_ID_PARAM = "proposedMemberId";

  /**
   * Set only by performCreate on the direct-creation path; processAction then flags the logged
   * member with the guest-account.new extra info.
   */
  protected boolean isFinished = false;

  /**
   * Find contact from main field.
   */
  protected Set<Member> contactSet = null;

  /**
   * Name as typed at step 0, kept by setName and a hidden field so performPrevious can restore it
   * after a proposal is dropped.
   */
  private String initialName;

  /**
   * Email as typed at step 0, captured by setEmail and carried in a hidden field.
   */
  private String initialEmail;

  private String language;

  private String country;

  /**
   * Id of the member picked at step 1. When it resolves to an account the finish enrolls it, when
   * it resolves to a contact the finish converts it, and when it resolves to nothing a new guest
   * is created.
   */
  private String proposedMemberId;

  /** Prevents the failed status from being processed. */
  private boolean                     preventProcessStatus;

  /**
   * Persisted publication left by a conversion whose delegated validation returned false;
   * processAction advances the step when it is present.
   */
  private GuestConv                   guestConv;
  /**
   * First Group of the channel, set as the only group of the GuestCrea when leaving step 2;
   * getFormStepHiddenFields removes it again and turns the remaining groups into collabGroupId.
   */
  private Group fakeGroup;
  /**
   * Helper handlers supplied through their setters; the finish step uses them without creating
   * them, so they must be set before an enrollment or conversion is finished.
   */
  private EnrollMembersHandler enrollHandler;
  private GuestConvHandler guestConvHandler;

  public Class<? extends GuestRequest> getPublicationClass() {
    return FORM_CLAZZ;
  }


  /**
   * Matches the four step constants STEP_0 to STEP_3.
   */
  public int getFormStepCount() {
    return 4;
  }

  public String getFormStepPrefixProp() {
    return "jcmsplugin.collaborativespace.guestaccounts.creation-request-modal.steps.";
  }

  @Override
  protected boolean validateNext() throws IOException {
    if (!super.validateNext()) {
      return false;
    }
    if (formStep == STEP_2) {

      // validate the pub creation
      try {
        // Leaving step 2 runs the full creation checks with opCreate raised, so setFields and
        // validateCreate behave as for a create. The finally block lowers it again, so the move to
        // the next step is not taken as a creation.
        opCreate = true;
        if (!validateCreate()) {
          // below because invalidating should change op
          op = false;
          return false;
        }
      } finally {
        opCreate = false;
      }
    }
    return true;
  }

  @Override
  protected boolean performNext() throws IOException {
    Member proposedMember = getAvailableProposedMember();

    // Chooses the next step by hand. A match found at step 0 leads to step 1; with no match, step
    // 0 goes straight to step 2. At step 1, picking an account jumps to step 3 for enrollment,
    // while picking a contact goes to step 2.
    if (formStep == STEP_1 && proposedMember != null) {
      if (proposedMember.isAccount()) {
        // Go to Confirmation
        formStep = STEP_3;
      } else {
        // Go to instantiation
        formStep = STEP_2;
      }
    } else if (formStep == STEP_2 && proposedMember != null && proposedMember.isContact()) {
      // The current Instance is now a new Account, the conv
      // requires an instance and not an updated instance.
      if (Util.isEmpty(proposedMember.getEmail())) {
        // A contact without an email or organization gets the values entered in the form before
        // the conversion step. Each value is saved through its own update instance by the logged
        // member.
        Member updateInstance = (Member) proposedMember.getUpdateInstance();
        updateInstance.setEmail(getAvailableEmail());
        updateInstance.performUpdate(getLoggedMember());
      }
      if (Util.isEmpty(proposedMember.getOrganization())) {
        Member updateInstance = (Member) proposedMember.getUpdateInstance();
        updateInstance.setOrganization(getAvailableOrganization());
        updateInstance.performUpdate(getLoggedMember());
      }
      return super.performNext();
    } else if (formStep != STEP_0) {
      return super.performNext();
    } else {
      initPropositions();
      if (Util.notEmpty(contactSet)) {
        formStep = STEP_1;
      } else {
        formStep = STEP_2;
      }
    }
    return false;
  }

  @Override
  protected boolean performPrevious() throws IOException {
    // Going back from step 2 or 3 with a proposal drops it, restores the step-0 name, clears the
    // other fields, searches again and returns to step 1. setName is called while formStep is
    // still 2 or 3, so initialName is not overwritten.
    if ((formStep == STEP_2 || formStep == STEP_3) && getAvailableProposedMember() != null) {
      setProposedMemberId(null);
      setName(new String[] { initialName });
      setFirstname(null);
      setGuestLanguage(null);
      setGuestCountry(null);
      setEmail(null);
      initPropositions();
      formStep = STEP_1;
    } else if (formStep == STEP_2 || formStep == STEP_0) {
      formStep = STEP_0;
    } else {
      return super.performPrevious();
    }
    return false;
  }

  @Override
  protected void init() {
    super.init();

    // Default groups are filled only when moving on to the confirmation step: from step 2, or from
    // step 1 when the pick is an existing account.
    if (formStep == STEP_2 && opNext) {
      initGroups();
    }

    Member proposedMember = getAvailableProposedMember();
    if (formStep == STEP_1 && opNext && proposedMember != null && proposedMember.isAccount()) {
      initGroups();
    }
  }

  @Override
  public boolean processAction() throws IOException {

    // Nothing is done when the channel refuses writes.
    if (!channel.isDataWriteEnabled()) {
      return false;
    }

    // Enrollment and conversion are tried first, each only on the finish operation; otherwise the
    // inherited flow creates the guest or the request.
    if (validateEnrollment()) {
      return performEnrollment();
    } else if (validateContactConversion()) {
      boolean performContactConversion = performContactConversion();
      if (!performContactConversion && guestConv != null) {
        // When the conversion returned false but left a persisted GuestConv, the wizard moves one
        // step forward instead of staying on the form.
        formStep++;
      }
      return performContactConversion;
    } else if (super.processAction() && isFinished) {
      getLoggedMember().setExtraInfo("guest-account.new", Boolean.TRUE);
      return true;
    }

    return false;
  }

  /**
   * Check if the last operation is an enrollment of an existing account as a Member of the ws.
   */
  public boolean validateEnrollment() {
    if (!opFinish) {
      return false;
    }
    return isEnrollment();
  }

  /**
   * The operation is an enrollment of an existing account as a Member of the ws.
   */
  public boolean isEnrollment() {
    Member proposedMember = getAvailableProposedMember();
    return proposedMember != null && proposedMember.isAccount();
  }

  /**
   * Try to execute the enrollment operation, redirect the modal according to the
   * user rights.
   */
  private boolean performEnrollment() throws IOException {
    // Hands the single proposed account and the chosen groups to the enrollment handler with
    // notification on, then runs it through validate, whose result is returned.
    EnrollMembersHandler enrollMembersHandler = getAvailableEnrollHandler();
    Member proposedMember = getAvailableProposedMember();
    enrollMembersHandler.setMembers(new String[] { proposedMember.getId() });
    enrollMembersHandler.setTargetGroup(getCollabGroupId());
    enrollMembersHandler.setNotification(Boolean.TRUE);
    enrollMembersHandler.setOpEnroll(Boolean.TRUE.toString());

    boolean status;

    status = enrollMembersHandler.validate();

    Workspace ws = getFilteredWorkspace();

    if (status && ws != null) {

      // The left panel is refreshed either with the access to the CS or the
      // members page according to the rights of this member on the ws
      boolean canManageCSMembers = CS_MGR.canManageCSMembers(getLoggedMember(), ws);

      CollaborativeSpace collabSpace = CS_MGR.getCollaborativeSpace(ws);

      // Redirect the modal
      if (collabSpace != null) {
        String target = collabSpace.getDisplayUrl(getUserLocale());
        if (canManageCSMembers)
          target += "?jsp=plugins/CollaborativeSpacePlugin/jsp/members.jsp";
        request.setAttribute("modal.redirect", target);
      }
    }
    return status;
  }
  
  /**
   * Check if the last operation is a contact conversion to guest account.
   */
  public boolean validateContactConversion() {
    if (!opFinish) {
      return false;
    }
    return isContactConversion();
  }
  
  /**
   * The operation is a conversion of a contact to a Member of the ws.
   */
  public boolean isContactConversion() {
    Member proposedMember = getAvailableProposedMember();
    return proposedMember != null && proposedMember.isContact();
  }
  
  /**
   * Try to execute the conversion operation, redirect the modal according to the
   * user rights.
   */
  private boolean performContactConversion() throws IOException {
    // Prepares the conversion handler like a submitted form: the contact, the groups, a title made
    // from the GuestConv type labels, and the finish operation.
    GuestConvHandler guestConvHandler = getAvailableGuestConvHandler();
    guestConvHandler.setContact(getAvailableProposedMember().getId());
    guestConvHandler.setCollabGroupId(getCollabGroupId());
    guestConvHandler.setTitle(JcmsUtil.getLanguageArray(channel.getTypeEntry(GuestConv.class).getLabelMap()));
    // The author is the formAuthor value from the GuestConv type's XML, or the default admin's id
    // when no such value is found.
    guestConvHandler.setAuthor(
        Util.getString(XmlUtil.searchValue(channel.getTypeEntry(GuestConv.class).getXmlElement(), "type", "formAuthor"),
            channel.getDefaultAdmin().getId()));

    guestConvHandler.setOpFinish(Boolean.TRUE.toString());

    boolean status;

    status = guestConvHandler.validate();

    Workspace ws = getFilteredWorkspace();

    if (status && ws != null) {

      // The left panel is refreshed either with the access to the CS or the
      // members page according to the rights of this member on the ws
      boolean canManageCSMembers = CS_MGR.canManageCSMembers(getLoggedMember(), ws);

      CollaborativeSpace collabSpace = CS_MGR.getCollaborativeSpace(ws);

      // Redirect the modal
      if (collabSpace != null) {
        String target = collabSpace.getDisplayUrl(getUserLocale());
        if (canManageCSMembers)
          target += "?jsp=plugins/CollaborativeSpacePlugin/jsp/members.jsp";
        request.setAttribute("modal.redirect", target);
      }
      return true;
    }
    // On failure, a publication the conversion handler already persisted is kept in guestConv for
    // processAction.
    if (guestConvHandler.getPublication() != null && guestConvHandler.getPublication().isPersisted()) {
      guestConv = (GuestConv) guestConvHandler.getPublication();
    }
    return status;
  }

  @Override
  protected boolean validateFinish() throws IOException {
    if (!super.validateFinish()) {
      return false;
    }
    // Only a brand-new guest turns finish into a create; enrollment and conversion run in
    // processAction through the helper handlers.
    if ((!isEnrollment()) && (!isContactConversion())) {
      opCreate = true;
    }
    return false;
  }

  @Override
  public boolean validateCreate() throws IOException {

    Member checkMember;
    // A member who may create directly is checked with their own rights; for a request, the checks
    // run as the default admin.
    if (canPerform()) {
      checkMember = getLoggedMember();
    } else {
      checkMember = channel.getDefaultAdmin();
    }
    boolean ok = true;
    ControllerStatus status = ControllerStatus.OK;
    GuestCrea obj = new GuestCrea();
    setFields(obj);
    ControllerStatus updatedStatus = MANAGER.checkCreateGuest(obj, checkMember);
    if (updatedStatus.hasFailed()) {
      ok = false;
      status = updatedStatus;
    } else {
      ok = super.validateCreate();
    }
    // The failed status is shown unless preventProcessStatus is set.
    if (status.hasFailed() && !preventProcessStatus) {
      processStatus(status);
    }

    if (!ok) {
      // On finish, a failed check moves the wizard back one step so the form is shown again.
      if (opFinish) {
        formStep--;
      }
      return false;
    }
    return true;
  }

  @Override
  public boolean performCreate() throws IOException {
    // Direct creation goes through the manager; without that right, the inherited create stores a
    // request.
    if (canPerform()) {
      isFinished = true;
      return MANAGER.performCreateGuest((GuestCrea) workingPub, getLoggedMember(), this);
    }
    return super.performCreate();
  }

  @Override
  public void setFields(Publication pub) {
    super.setFields(pub);

    // Moving on from step 2, the publication gets the placeholder group; the real collaborative
    // groups are applied only past step 3 during a create.
    if (formStep == STEP_2 && opNext) {
      GuestCrea obj = (GuestCrea) pub;
      fakeGroup = Util.getFirst(channel.getDataSet(Group.class));
      obj.setGroups(Util.getTreeSet(fakeGroup));
    }

    if (formStep > STEP_3 && opCreate) {
      setGroups(pub);
    }

  }

  public String getFormStepHiddenFields() {
    StringBuilder hiddenFields = new StringBuilder();
    // Removal happens on a copy of the publication's group set, and whatever groups remain become
    // collabGroupId. Example: groups {fakeGroup, G1} give collabGroupId [G1's id].
    if (workingPub != null && fakeGroup != null) {
      Set<Group> groupSet = ((GuestCrea) workingPub).getGroups();
      if (groupSet.contains(fakeGroup)) {
        groupSet = new TreeSet<>(groupSet);
        groupSet.remove(fakeGroup);
        setCollabGroupId(JcmsUtil.dataArrayToStringArray(groupSet.toArray(new Data[] {})));
      }
    }

    // Hidden fields per step: step 0 sends the profile fields, groups and workspace. Step 1 adds
    // the initial and check name and email. Step 2 sends the initial values, groups, proposal and
    // workspace. Step 3 sends everything except the groups.
    if (formStep != STEP_0) {
      hiddenFields.append(getHiddenField("initialEmail", getAvailableInitialEmail()));
      hiddenFields.append(getHiddenField("initialName", getAvailableInitialName()));
    }

    if (formStep != STEP_0 && formStep != STEP_2) {
      hiddenFields.append(getHiddenField(CHECK_EMAIL_PARAM, email));
      hiddenFields.append(getHiddenField(CHECK_NAME_PARAM, name));
    }

    if (formStep != (STEP_2)) {
      hiddenFields.append(getHiddenField("firstname", getAvailableFirstname()));
      hiddenFields.append(getHiddenField("organization", getAvailableOrganization()));
      hiddenFields.append(getHiddenField(LANGUAGE_PARAM, getAvailableLanguage()));
      hiddenFields.append(getHiddenField(COUNTRY_PARAM, getAvailableCountry()));
    }

    if (formStep != (STEP_3)) {
      if (Util.notEmpty(getCollabGroupId())) {
        hiddenFields.append(getHiddenField(COLLAB_GROUPS_ID_PARAM, getCollabGroupId()));
      }
    }

    if ((formStep == (STEP_2) || formStep == (STEP_3)) && getAvailableProposedMember() != null) {
      hiddenFields.append(getHiddenField(PROPOSED_MEMBER_ID_PARAM, JcmsUtil.getId(getAvailableProposedMember())));
    }

    hiddenFields.append(getHiddenField(SRC_WORKSPACE_ID_PARAM, getWsSrcId()));

    return hiddenFields.toString();
  }

  /**
   * Find contacts to enroll in the workspace as members with new login.
   */
  private void initPropositions() {
    // Searches for members matching the current name or email; performNext uses a non-empty result
    // to show step 1.
    contactSet = MANAGER.searchMemberByNameOrEmail(name, email);
  }

  public boolean showLanguageChooser() {
    return false;
  }

  public Set<Member> getContactSet() {
    return contactSet != null ? contactSet : Util.EMPTY_TREESET;
  }

  public void setGuestLanguage(String language) {
    this.language = language;
  }

  public String getAvailableLanguage() {
    // Language is taken, in order, from the edited content when its field is missing, from the
    // proposed member, from the value set on the form, and last from the logged member.
    if (theContent != null && isFieldMissing("guestLanguage")) {
      return theContent.getLanguage();
    }
    if (getAvailableProposedMember() != null) {
      return getAvailableProposedMember().getLanguage();
    }
    if (language != null) {
      return language;
    }
    return loggedMember.getLanguage();
  }

  public LanguageSettings getLanguageSettings() {

    List<String> languages = channel.getLanguageList();

    LanguageSettings lSettings = ((LanguageSettings) (new LanguageSettings()).select()).enumValues(languages)
        .required();

    return lSettings;
  }

  public void setGuestCountry(String country) {
    this.country = country;
  }

  public String getAvailableCountry() {
    // Same order of sources as getAvailableLanguage.
    if (theContent != null && isFieldMissing("guestCountry")) {
      return theContent.getCountry();
    }
    if (getAvailableProposedMember() != null) {
      return getAvailableProposedMember().getCountry();
    }
    if (country != null) {
      return country;
    }
    return loggedMember.getCountry();
  }

  public CountrySettings getCountrySettings() {
    CountrySettings cSettings = ((CountrySettings) (new CountrySettings())).required();
    return cSettings;
  }

  /**
   * Returns the proposed member, or null if none.
   */
  public Member getAvailableProposedMember() {
    // Looked up from proposedMemberId on each call rather than cached.
    return channel.getMember(proposedMemberId);
  }

  public void setProposedMemberId(String proposedMemberId) {
    this.proposedMemberId = proposedMemberId;
  }

  public EnrollMembersHandler getAvailableEnrollHandler() {
    return enrollHandler;
  }

  public void setEnrollHandler(EnrollMembersHandler enrollHandler) {
    this.enrollHandler = enrollHandler;
  }
  
  public GuestConvHandler getAvailableGuestConvHandler() {
    return guestConvHandler;
  }
  
  public void setGuestConvHandler(GuestConvHandler guestConvHandler) {
    this.guestConvHandler = guestConvHandler;
  }

  @Override
  public String getAvailableEmail() {
    Member proposedMember = getAvailableProposedMember();
    // A proposed member's non-empty email and organization take precedence over form values;
    // firstname and name below are taken from the proposal even when empty.
    if (proposedMember != null && Util.notEmpty(proposedMember.getEmail())) {
      return proposedMember.getEmail();
    }
    return super.getAvailableEmail();
  }

  @Override
  public String getAvailableOrganization() {
    Member proposedMember = getAvailableProposedMember();
    if (proposedMember != null && Util.notEmpty(proposedMember.getOrganization())) {
      return proposedMember.getOrganization();
    }
    return super.getAvailableOrganization();
  }

  @Override
  public String getAvailableFirstname() {
    if (getAvailableProposedMember() != null) {
      return getAvailableProposedMember().getFirstName();
    }
    return super.getAvailableFirstname();
  }

  @Override
  public String getAvailableName() {
    if (getAvailableProposedMember() != null) {
      return getAvailableProposedMember().getName();
    }
    return super.getAvailableName();
  }

  @Override
  public void setName(String[] name) {
    super.setName(name);
    // Recorded only at step 0, so later steps and performPrevious cannot replace the name first
    // typed.
    if (formStep == STEP_0) {
      initialName = this.name;
    }
  }

  @Override
  public void setEmail(String[] email) {
    super.setEmail(email);
    if (formStep == STEP_0) {
      initialEmail = this.email;
    }
  }

  public void setInitialName(String name) {
    this.initialName = name;
  }

  public String getAvailableInitialName() {
    return initialName;
  }

  public void setInitialEmail(String email) {
    this.initialEmail = email;
  }

  public String getAvailableInitialEmail() {
    return initialEmail;
  }

  public GuestConv getGuestConv() {
    return guestConv;
  }

}
