/*
 * Data controller for GuestCrea requests. Before each write it sets the title from the requested
 * name and the organization held on the request itself. After an update it creates the guest
 * account when the manager sees the change as an acceptance.
 */
package com.daldator.jcmsplugin.collaborativespace.guest.controller;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountsConstants;

import generated.GuestCrea;
import generated.GuestRequest;

import java.util.Map;

public class GuestAccountCreationRequestController
        extends GuestAccountRequestController
        implements GuestAccountsConstants {

  /**
   * {@inheritDoc}
   */
  @Override
  public void beforeWrite(Data data, int op, Member loggedMember, Map context) {
    GuestCrea rqst = castRequest(data);
    computeTitle(
            rqst,
            GuestAccountManager.getFullName(rqst),
            rqst.getOrganization(),
            getUserLang(rqst));
  }

  @Override
  public void afterWrite(Data data, int op, Member loggedMember, Map context) {
    // Creates and deletes stop here. Only an update can carry the acceptance that triggers account
    // creation.
    if (op != OP_UPDATE) {
      return;
    }
    GuestRequest previous = (GuestRequest) getContext(context).get("Data.previous");
    // previous comes from the Data.previous entry of the context. The manager compares it with the
    // new state to decide whether the request was just accepted.
    if (manager.isGuestRequestBeingAccepted(previous, castRequest(data))) {
      manager.performCreateGuest(
              castRequest(data), loggedMember,
              channel.getCurrentJcmsContext());
    }
  }

  private GuestCrea castRequest(Data data) {
    return (GuestCrea) data;
  }

}
