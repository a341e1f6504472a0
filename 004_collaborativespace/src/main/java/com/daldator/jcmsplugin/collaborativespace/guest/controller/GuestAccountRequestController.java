/*
 * Base controller for guest requests, shared by the creation and conversion controllers through
 * one GuestAccountManager. checkWrite prepares the update context and runs the base checks. On an
 * accepting update it runs the manager's create or conversion check, chosen by GuestInitContext.
 * computeTitle and getUserLang help subclasses build the request title in the workspace language.
 */
package com.daldator.jcmsplugin.collaborativespace.guest.controller;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountsConstants;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestInitContext;
import com.daldator.util.Util;

import generated.GuestConv;
import generated.GuestCrea;
import generated.GuestRequest;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class GuestAccountRequestController
        extends BasicDataController
        implements GuestAccountsConstants {

  private static final Logger LOGGER = Logger.getLogger(GuestAccountRequestController.class);
  /**
   * Fetched once when the class loads. The subclasses use the same instance in afterWrite.
   */
  protected static final GuestAccountManager manager = GuestAccountManager.getInstance();

  /**
   * {@inheritDoc}
   */
  @Override
  public ControllerStatus checkWrite(Data data, int op, Member loggedMember, boolean userPriv, Map context) {
    // The same map feeds prepareUpdateContext, the base checks and the Data.previous lookup. A
    // null context is replaced so the chain still works.
    HashMap checkContext = getContext(context);
    if (op == OP_UPDATE) {
      // Special operation is required
      data.prepareUpdateContext(checkContext);
    }

    ControllerStatus cs = super.checkWrite(data, op, loggedMember, userPriv, checkContext);
    if (cs.hasFailed()) {
      return cs;
    }

    if (op != OP_CREATE && op != OP_UPDATE) {
      return ControllerStatus.OK;
    }
    
    GuestRequest request = (GuestRequest) data;
    // Throws when the request's class is not one of the supported init types.
    GuestInitContext ctx = new GuestInitContext(request);
    
    GuestRequest previous = (GuestRequest) checkContext.get("Data.previous");
    if (manager.isGuestRequestBeingAccepted(previous, request)) {
      // Any supported type that is not a creation is cast to GuestConv and checked as a
      // conversion.
      if (ctx.isCreate()) {
        return manager.checkCreateGuest((GuestCrea) data, loggedMember);
      } else {
        return manager.checkContactConversion((GuestConv) data, loggedMember);
      }
    }
    return ControllerStatus.OK;
  }

  /**
   * Compute guest account related title
   */
  protected void computeTitle(GuestRequest request, String fullName, String organization, String userLang) {
    // With fullName "Ann Lee" and organization "Org", the title is the type label followed by " -
    // Ann Lee (Org)". An empty organization drops the parentheses.
    String typeLabel = request.getTypeLabel(userLang);
    StringBuilder buf = new StringBuilder();
    buf.append(typeLabel);
    buf.append(" - ");
    buf.append(fullName);
    if (Util.notEmpty(organization)) {
      buf.append(" (" + organization + ")");
    }
    request.setTitle(buf.toString());
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("beforeWrite > Computed title to : " + buf.toString());
    }
  }

  // --- UTILS ----------------------------------------------------------------

  protected HashMap<Object, Object> getContext(Map context) {
    // The context must be a HashMap or null. Any other Map type fails this cast.
    HashMap hashMapContext = (HashMap) context;
    if (hashMapContext == null) {
      hashMapContext = new HashMap<>();
    }
    return hashMapContext;
  }
  
  /**
   * Returns guest request language
   */
  protected String getUserLang(GuestRequest request) {
    // Uses the request workspace's language, or the channel language when that is null. The
    // workspace must not be null.
    return Util.getString(request.getWorkspace().getLanguage(), channel.getLanguage());
  }

}
