/*
 * Form handler that lets the logged member act on connection suggestions. It can add a suggested
 * member as a connection, delete one suggestion, or reset the suggestions, each delegated to the
 * shared ESNManager. Request parameters arrive through the setters, then processAction runs at
 * most one operation, tested in the order add, delete, reset.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import java.io.IOException;

import org.apache.log4j.Logger;

public class MemberConnectionHandler extends JcmsFormHandler {
  
  public static final String REVISION = "$Revision$";

  private static final Logger LOGGER = Logger.getLogger(MemberConnectionHandler.class);
  
  /**
   * One manager shared by all handler instances, fetched when the class loads.
   */
  public static final ESNManager ESN_MGR = ESNManager.getInstance();

  public static final String OP_ADD_SUGGESTION_PARAM     = "opAddSuggestion";
  public static final String OP_DELETE_SUGGESTION_PARAM  = "opDeleteSuggestion";
  public static final String OP_RESET_SUGGESTION_PARAM   = "opResetSuggestion";
  public static final String SUGGESTION_ID_PARAM         = "suggestionId";

  private String suggestionId;
  protected boolean opAddSuggestion;
  protected boolean opDeleteSuggestion;
  protected boolean opResetSuggestion;
  
  @Override
  public boolean processAction() throws IOException {
    // Only the first validated operation runs: add wins over delete, and delete over reset.
    // Returns false when none applies.
    if (validateAdd()) {
      return performAdd();
    }
    if (validateDelete()) {
      return performDelete();
    }
    if (validateReset()) {
      return performReset();
    }
    return false;
  }
  
  public boolean validateAdd() throws IOException {
    // Add needs both the flag and a suggestion id that names an existing member.
    return opAddSuggestion && this.channel.getMember(this.suggestionId) != null;
  }
  
  public boolean validateDelete() throws IOException {
    // Delete and reset check only their flags; the suggestion id goes to the manager as given.
    return opDeleteSuggestion;
  }
  
  public boolean validateReset() throws IOException {
    return opResetSuggestion;
  }
  
  public boolean performAdd() throws IOException {
    ESN_MGR.connectMember(getLoggedMember(), this.channel.getMember(this.suggestionId));
    return true;
  }
  
  public boolean performDelete() throws IOException {
    ESN_MGR.deleteConnectionSuggestion(getLoggedMember(), this.suggestionId);
    return true;
  }
  
  public boolean performReset() throws IOException {
    ESN_MGR.resetConnectionSuggestion(getLoggedMember());
    // The reset has already run, so a failed redirect is only logged at info level and true is
    // still returned.
    try {
      sendRedirect(this.redirect);
    } catch (IOException e) {
      LOGGER.info(e.getMessage(), e);
    }
    return true;
  }
  
  // ********************
  // Setters
  // ********************
  
  public void setOpAddSuggestion(String opAddSuggestion) {
    // Util.toBoolean falls back to false for values it can't read.
    this.opAddSuggestion = Util.toBoolean(opAddSuggestion, false);
  }
  
  public void setOpResetSuggestion(String opResetSuggestion) {
    this.opResetSuggestion = Util.toBoolean(opResetSuggestion, false);
  }
  
  public void setOpDeleteSuggestion(String opDeleteSuggestion) {
    this.opDeleteSuggestion = Util.toBoolean(opDeleteSuggestion, false);
  }
  
  public void setSuggestionId(String suggestionId) {
    this.suggestionId = suggestionId;
  }

}
