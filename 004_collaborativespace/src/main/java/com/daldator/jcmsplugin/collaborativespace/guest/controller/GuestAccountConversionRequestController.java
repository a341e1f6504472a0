/*
 * Data controller for GuestConv requests, that is, contact-to-guest conversions. Before each write
 * it rebuilds the title from the contact's name and organization. After a create it flags the
 * logged member's session. After an update that the manager sees as an acceptance, it performs the
 * conversion through the shared GuestAccountManager.
 */
package com.daldator.jcmsplugin.collaborativespace.guest.controller;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountsConstants;

import generated.GuestConv;
import generated.GuestRequest;

import java.util.Map;

import org.apache.log4j.Logger;

public class GuestAccountConversionRequestController
        extends GuestAccountRequestController
        implements GuestAccountsConstants {

  private static final Logger LOGGER = Logger.getLogger(GuestAccountConversionRequestController.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public void beforeWrite(Data data, int op, Member loggedMember, Map context) {
    // The organization comes from the linked contact, not from the request, so getContact() must
    // not be null here.
    GuestConv rqst = castRequest(data);
    computeTitle(
            rqst, GuestAccountManager.getFullName(rqst),
            rqst.getContact().getOrganization(), getUserLang(rqst));
  }

  @Override
  public void afterWrite(Data data, int op, Member loggedMember, Map context) {
    if (op == OP_CREATE) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("afterWrite > op is OP_CREATE. Add success message to user session.");
      }
      // This extra info tells the logged member that a transform request was just created.
      loggedMember.setExtraInfo(NEW_TRANSFORM_REQUEST_FLAG, Boolean.TRUE);
    } else if (op == OP_UPDATE) {
      // Data.previous holds the state before the update. A missing context map gives an empty map
      // and therefore a null previous.
      GuestRequest previous = (GuestRequest) getContext(context).get("Data.previous");
      // The conversion runs only when the manager sees the transition from previous to current as
      // an acceptance. Other edits only save the request.
      if (manager.isGuestRequestBeingAccepted(previous, castRequest(data))) {
        manager.performContactConversion(
                castRequest(data), loggedMember,
                channel.getCurrentJcmsContext());
      }
    }
  }

  private GuestConv castRequest(Data data) {
    return (GuestConv) data;
  }

}
