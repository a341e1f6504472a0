/*
 * Handles op=connect, which links one contact, chosen by id, to a set of members chosen by ids.
 * validateConnect requires the flag, an existing contact that is among the logged member's
 * connections, and a non-empty target set. performConnect then connects the contact only to
 * targets that are contact accounts and also connections of the logged member.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Member;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Set;

public class ConnectContactHandler extends JcmsFormHandler {
  
  public static final String REVISION = "$Revision$";
  
  // Worker

  protected Member  contact;
  protected boolean opConnect;
  
  protected Set<Member> targetSet;

  //
  //  Process Action
  //
  
  @Override
  public boolean processAction() throws IOException {
    
    // op = "connect"
    if(validateConnect()) {
      return performConnect();
    }
    
    return false;
  }
  
  
  //
  //  op = "connect"
  //
  
  protected boolean validateConnect() {
    if(!opConnect) {
      return false;
    }
    
    if(contact == null) {
      return false;
    }
    
    // Contact must be a loggedMember connection
    if(!ESNManager.getInstance().getConnectionSet(loggedMember, true).contains(contact)) {
      return false;
    }
    
    // User connect selected
    if(Util.isEmpty(targetSet)) {
      return false;
    }
    
    return true;
  }
  
  /**
   * Targets failing either check are skipped silently, and success is reported even when none was
   * connected.
   */
  protected boolean performConnect() {
    ESNManager esnMgr = ESNManager.getInstance();

    // Connections of loggedMember (not guest)
    Set loggedConnectionSet = esnMgr.getConnectionSet(loggedMember, true);
    
    for(Member member : targetSet) {
      // Must be loggedMember connection ( also check the guest rights )
      if(member.isContact() && loggedConnectionSet.contains(member)) {
        esnMgr.connectMember(contact, member);
      }
    }
    
    return true;
  }
  
  //
  //  Getter
  //
  
  public Member getContact() {
    return contact;
  }
  
  //
  //  op: "connect"
  //
  
  public void setOpConnect(String value) {
    // Any value, even empty, switches the connect operation on.
    opConnect = true;
  }
  
  public void setId(String value) {
    contact = channel.getMember(value);
  }
  
  public void setTargets(String[] values){
    targetSet = channel.getDataSet(values, Member.class, false);
  }
  
}
