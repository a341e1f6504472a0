/*
 * Validates a signup request as its state changes, letting the validator choose the groups the
 * requesting member joins. The groups parameter arrives as ids through setGroups. validateUpdate
 * checks, in order, that groups are available, that the request has a submitting member, and that
 * the manager allows that group change; only then does it defer to the parent validation.
 * performUpdate stores this handler as a request attribute before the parent update runs.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.handler.ValidateStateChangePublicationHandler;
import com.daldator.util.Util;

import generated.CSSignupRequest;

import java.io.IOException;
import java.util.Collection;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class ValidateSignupHandler extends ValidateStateChangePublicationHandler {

  private static final Logger LOGGER = Logger.getLogger(ValidateSignupHandler.class);

  /**
   * Fetched once when the class loads and shared by every handler instance.
   */
  private static final CSManager MGR = CSManager.getInstance();

  //
  // Parameter fields
  //

  /**
   * The groups parameter field
   */
  protected Group groups[];

  /**
   * Key under which performUpdate stores this handler on the servlet request.
   */
  public static final String VALIDATE_SIGNUP_REQ_ATTR = "jcmsplugin.collaborativespace.validate-signup-handler";

  @Override
  public boolean validateUpdate() throws IOException {
    // The array checked here is never null: without a groups parameter, getAvailableGroups
    // substitutes a one-element array holding the default enrollment group.
    if(!checkMissingField(getAvailableGroups(), "jcmsplugin.collaborativespace.members.validate-signup-modal.groups")) {
      return false;
    }

    CSSignupRequest req = (CSSignupRequest) publication;
    Member toUpdate = req.getSubmitMember();
    // A request with no submitting member fails validation without passing any status to
    // processStatus.
    if (toUpdate == null) {
      return false;
    }

    // The manager judges whether the logged member may place the submitter in these groups. A
    // failed status goes through processStatus and the parent validation is skipped.
    ControllerStatus check = MGR.checkMemberGroupModification(toUpdate, getLoggedMember(), Util.getArrayList(getAvailableGroups()));

    if (check.hasFailed()) {
      processStatus(check);
      return false;
    }

    return super.validateUpdate();
  }

  @Override
  public boolean performUpdate() throws IOException {
    // With no servlet request, the attribute is not set and the parent update still runs.
    if (request != null) {
      request.setAttribute(VALIDATE_SIGNUP_REQ_ATTR, this);
    }

    return super.performUpdate();
  }

  //
  // Parameter setters
  //

  /**
   * Set the groups parameter field.
   *
   * @param groupIds the new groups value
   */
  public void setGroups(String[] groupIds) {
    // A null id array clears the selection, so getAvailableGroups falls back to the default
    // enrollment group.
    if (groupIds == null) {
      groups = null;
    } else {
      groups = JcmsUtil.idCollectionToDataArray(Util.getArrayList(groupIds), Group.class);
    }
  }

  /**
   * Return the selected groups, or the default enrollment group if none was selected.
   */
  public Group[] getAvailableGroups() {
    if (groups == null) {
      return new Group[] { getDefaultEnrollmentGroup() };
    }
    return groups;
  }

  public Group getDefaultEnrollmentGroup() {
    return CSManager.getInstance().getEnrollmentGroup(getWorkspace());
  }

  public Group[] getAvailableEnrollmentGroups() {
    // The workspace groups are copied into a new TreeSet before the MemberSelector for the logged
    // member is applied, so the selector works on the copy rather than on the set returned by
    // getGroupSet.
    TreeSet allGroups = getWorkspace().getGroupSet();

    Group.MemberSelector selector = new Group.MemberSelector(loggedMember);
    Collection filteredGroups = JcmsUtil.applyDataSelector(new TreeSet<>((Collection) allGroups), selector);

    return (Group[]) filteredGroups.toArray(new Group[0]);
  }
}
