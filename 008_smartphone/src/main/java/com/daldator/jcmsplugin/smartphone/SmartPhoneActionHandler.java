package com.daldator.jcmsplugin.smartphone;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Publication;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.vote.VoteManager;

import java.io.IOException;

/**
 * The handler used for doing smartphone actions.
 */
public class SmartPhoneActionHandler extends JcmsFormHandler {

  private boolean opVote;

  private boolean opRemoveVote;

  private Publication pub;

  private String jsonResponse;

  /**
   * Process the action for this handler.
   * @return true if the action is properly performed, false otherwise
   * @throws IOException if an IO error occurs
   */
  @Override
  public boolean processAction() throws IOException {
    // Still returns true so the client receives a JSON error body instead of no response.
    if (!isLogged()) {
      SmartPhoneActionResult actionResult = new SmartPhoneActionResult();
      actionResult.setActionStatus(SmartPhoneActionResult.SmartPhoneActionStatus.ERROR);
      actionResult.setMessage("NOT LOGGED");
      setJsonResponse(actionToJSon(actionResult));
      return true;
    }

    // Vote is tested before remove-vote. If both flags are set, only the vote is performed.
    if (validateVote()) {
      return processVote();
    }
    
    if (validateRemoveVote()) {
      return processRemoveVote();
    }

    // With no applicable action, an error body is set before the default processing runs.
    SmartPhoneActionResult actionResult = new SmartPhoneActionResult();
    actionResult.setActionStatus(SmartPhoneActionResult.SmartPhoneActionStatus.ERROR);
    actionResult.setMessage("NO ACTION");
    setJsonResponse(actionToJSon(actionResult));

    return super.processAction();
  }

  private boolean processRemoveVote() {
    VoteManager.getInstance().cancelVote(getAvailablePublication(), getLoggedMember());
    setJsonResponse(actionToJSon(new SmartPhoneActionResult()));
    return true;
  }

  private boolean validateRemoveVote() {
    // Cancelling is gated by the same canVote check as voting.
    if (!VoteManager.getInstance().canVote(getAvailablePublication(), getLoggedMember())) {
      return false;
    }
    return isOpRemoveVote();
  }

  private boolean processVote() {
    VoteManager.getInstance().performVote(getAvailablePublication(), getLoggedMember(), true);
    setJsonResponse(actionToJSon(new SmartPhoneActionResult()));
    return true;
  }

  private boolean validateVote() {
    if (!VoteManager.getInstance().canVote(getAvailablePublication(), getLoggedMember())) {
      return false;
    }
    return isOpVote();
  }

  /**
   * Convert the {@link SmartPhoneActionResult} to a JSon representation.
   * @param actionResult a SmartPhoneActionResult
   * @return a JSon representation for the actionResult
   */
  private String actionToJSon(SmartPhoneActionResult actionResult) {
    // Serialization failures yield an empty string instead of an exception.
    ObjectMapper mapper = new ObjectMapper();
    String jsonInString = "";
    try {
      jsonInString = mapper.writeValueAsString(actionResult);
    } catch (JsonProcessingException e) {
    }
    return jsonInString;
  }

  /**
   * @return true to perform vote action
   */
  public boolean isOpVote() {
    return opVote;
  }

  /**
   * @param opVote true to perform vote action
   */
  public void setOpVote(boolean opVote) {
    this.opVote = opVote;
  }

  /**
   * Set the current publication on which the action is performed.
   * @param id the id of the publication
   */
  public void setPub(String id) {
    this.pub = channel.getPublication(id);
  }

  /**
   * @return the publication to use
   */
  public Publication getAvailablePublication() {
    return pub;
  }

  /**
   * @return true if the vote should be canceled.
   */
  public boolean isOpRemoveVote() {
    return opRemoveVote;
  }

  /**
   * @param opRemoveVote true if the vote should be canceled.
   */
  public void setOpRemoveVote(boolean opRemoveVote) {
    this.opRemoveVote = opRemoveVote;
  }

  /**
   * @return the jsonResponse
   */
  public String getJsonResponse() {
    return jsonResponse;
  }

  /**
   * @param jsonResponse the jsonResponse to set
   */
  public void setJsonResponse(String jsonResponse) {
    this.jsonResponse = jsonResponse;
  }

}
