/*
 * Form handler that sends a collaborative space recommendation on behalf of the logged member.
 * Setters resolve the space from its id and collect the chosen members and groups. validateSend
 * requires the send operation, a space, at least one recipient and read access to the space.
 * performSend then asks CSManager to recommend the space and stores the space URL so the page
 * redirects there when the modal closes.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.ReverseDataSelector;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RecommendationHandler extends JcmsFormHandler {
  
  protected CollaborativeSpace collaborativeSpace;
  protected String csId;
  protected boolean opSend;
  
  protected Set<Member> mbrSet;
  protected Set<Group> groupSet;
  protected String message;
  
  @Override
  public boolean processAction() throws IOException {
    if (validateSend()) {
      return performSend();
    }
    return false;
  }
  
  protected boolean validateSend() throws IOException {
    if (!opSend) { return false; }
    
    // Check if publication parameter is ok
    if (collaborativeSpace == null) { return false; }
    
    // At least one recipient should be provided
    if (Util.isEmpty(getRecipientSet())) {
      // Recipients already in the workspace are filtered out, so choosing only current members
      // also ends here with the warning.
      setWarningMsg(glp("jcmsplugin.collaborativespace.space-recommendation.no-recipient")); // Cancel operation. No recipient.
      return false;
    }
    
    // Check if current user is authorized to perform the operation in workspace
    return collaborativeSpace.canBeReadBy(loggedMember);
  }
  
  protected boolean performSend() {
    // Perform send
    CSManager.getInstance().recommend(collaborativeSpace, this.loggedMember, getRecipientSet(), getAvailableMessage());
    
    // Redirect to the collaborative space once the modal is closed
    request.setAttribute("modal.redirect", collaborativeSpace.getDisplayUrl(userLocale));
    return true;
  }
  
  // /////////////////////
  // setters / getters
  
  public CollaborativeSpace getCollaborativeSpace() {
    return collaborativeSpace;
  }
  
  public String getCsId() {
    return csId;
  }
  
  public void setCsId(String csId) {
    this.csId = csId;
    Publication p = channel.getPublication(csId);
    // Any other publication type, or an id that resolves to nothing, leaves collaborativeSpace
    // unset, and validateSend rejects that.
    if (p instanceof CollaborativeSpace) {
      this.collaborativeSpace = (CollaborativeSpace)p;
    }
  }
  
  public void setOpSend(String s) {
    // The parameter value is ignored; its mere presence enables sending.
    this.opSend = true;
  }
  
  public void setGroups(String[] groups) {
    this.groupSet = channel.getDataSet(groups);
  }
  
  public Set<Group> getAvailableGroupSet() {
    return this.groupSet;
  }
  
  public void setMembers(String[] members) {
    this.mbrSet = channel.getDataSet(members);
  }
  
  public Set<Member> getAvailableMemberSet() {
    return this.mbrSet;
  }
  private Set<Member> getRecipientSet() {
    if (Util.isEmpty(this.mbrSet) && Util.isEmpty(this.groupSet)) {
      // With neither members nor groups, this empty set makes validateSend warn and stop.
      return Collections.emptySet();
    }
    
    // Example: members {A} and a group containing {A, B, C}, where C is already in the workspace;
    // the set here becomes {A, B, C} with A held once, and the selector below narrows it to {A,
    // B}.
    Set<Member> aggregateSet = new HashSet<Member>();
    if (Util.notEmpty(mbrSet)) {
      aggregateSet.addAll(mbrSet);
    }
    if (Util.notEmpty(groupSet)) {
      for (Group g : groupSet) {
        aggregateSet.addAll(g.getMemberSet());
      }
    }

    // Only send to people not yet in the workspace
    return JcmsUtil.select(aggregateSet, new ReverseDataSelector(Member.getBelongsToWorkspaceSelector(collaborativeSpace.getWorkspace())), null);
  }
  
  public void setMessage(String message) {
    this.message = message;
  }
  
  public String getAvailableMessage()   {
    return this.message;
  }
}
