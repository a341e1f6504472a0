/*
 * Guards writes and integrity checks of members when guest accounts are enabled. checkWrite sorts
 * each create or update into cases, such as new guest, conversion, kept guest, leaving guest or a
 * guest creating a contact. It then runs the matching manager checks on email and organization,
 * stopping at the first failure. checkIntegrity rejects a guest who belongs to groups of
 * workspaces that are not collaborative spaces, and lists those groups in the status.
 */
package com.daldator.jcmsplugin.collaborativespace.guest.controller;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.ReverseDataSelector;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountsConstants;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class GuestAccountMemberController extends BasicDataController implements GuestAccountsConstants {

  private static final Logger LOGGER = Logger.getLogger(GuestAccountMemberController.class);

  /**
   * Request parameter forcing the removal of a guest account from the Guest Accounts Group.
   */
  public static final String FORCE_GUEST_REMOVAL_PARAM_NAME = "forceRemoveFromGuests";

  /**
   * Context key set to TRUE when a contact is being converted into a guest account.
   */
  public static final String CTX_CONTACT_CONVERSION = "DataController-context.contact-to-guest-conversion";

  /**
   * {@inheritDoc}
   */
  @Override
  public ControllerStatus checkWrite(Data data, int op, Member loggedMember, boolean userPriv, Map context) {
    // The base controller's checks run first. Any failure is returned unchanged.
    ControllerStatus cs = super.checkWrite(data, op, loggedMember, userPriv, context);
    if (cs.hasFailed()) {
      return cs;
    }
    if (op != OP_CREATE && op != OP_UPDATE) {
      return ControllerStatus.OK;
    }

    // Writes flagged isSyncLdap skip every guest rule. The flag is compared by reference with
    // Boolean.TRUE.
    if (context != null && context.get("isSyncLdap") == Boolean.TRUE) {
      return ControllerStatus.OK;
    }
    GuestAccountManager manager = GuestAccountManager.getInstance();
    if (!manager.isGuestAccountsEnabled()) {
      return ControllerStatus.OK;
    }

    // A null context becomes a local map, so the context.get calls below cannot throw. The caller
    // never sees that map.
    context = context != null ? context : new HashMap();
    Member member = (Member) data;
    // This call comes before Data.previous is read below.
    if (op == OP_UPDATE) {
      // Special operation is required
      member.prepareUpdateContext(context);
    }

    boolean memberIsContact = member.isContact();
    boolean memberIsGuest = isGuest(member);
    boolean loggedIsGuest = isGuest(loggedMember);
    Member prev = (Member) context.get("Data.previous");
    // An update that has no previous member cannot be compared, so it is accepted.
    if (op == OP_UPDATE && prev == null) {
      return ControllerStatus.OK;
    }

    // Create case
    boolean isNewGuest = op == OP_CREATE && memberIsGuest;
    boolean isLoggedGuestContact = op == OP_CREATE && loggedIsGuest && memberIsContact;
    // && binds tighter than ||, so the CTX_CONTACT_CONVERSION flag marks a conversion even on
    // OP_CREATE.
    boolean isConversion = op == OP_UPDATE && memberIsGuest && prev.isContact()
            || Boolean.TRUE.equals(context.get(CTX_CONTACT_CONVERSION));
    // Update cases
    boolean prevGuest = op == OP_UPDATE && isGuest(prev);
    boolean leaveGuest = op == OP_UPDATE && prevGuest && !memberIsGuest;
    boolean keepGuest = op == OP_UPDATE && prevGuest && memberIsGuest;
    boolean becomeGuest = op == OP_UPDATE
            && !prevGuest && memberIsGuest;
    boolean emailChange = false;
    String email = Util.getString(member.getEmail(), "");
    // New, converted and newly made guests always get the email check. A kept guest gets it only
    // when the address changed. Nulls are normalized on both sides, so a null previous email
    // compared with a set one counts as a change.
    if (isNewGuest || isConversion) {
      emailChange = true;
    } else if (keepGuest) {
      String previousEmail = Util.getString(prev.getEmail(), "");
      emailChange = !email.equals(previousEmail);
    }
    if (becomeGuest) {
      emailChange = true;
    }
    if (emailChange) {
      ControllerStatus emailCtrlStatus = manager.checkGuestEmail(email);
      if (emailCtrlStatus.hasFailed()) {
        return emailCtrlStatus;
      }
    }

    // A member who becomes a guest through an update that is not a conversion skips this
    // organization check.
    boolean orgaChange = isNewGuest || keepGuest || isConversion;
    if (orgaChange) {
      ControllerStatus orgaCT = manager.checkGuestOrganization(member.getOrganization());
      if (orgaCT.hasFailed()) {
        return orgaCT;
      }
    }

    // A guest who creates a contact is refused, but only after the email and organization checks
    // above have passed.
    if (isLoggedGuestContact) {
      LOGGER.warn("Contact creation by a Guest account " + JcmsUtil.dataToString(loggedMember)
              + " is not allowed.");
      ControllerStatus csCC = new ControllerStatus();
      csCC.setProp(STATUS_GUEST_CONTACT_CREATE_FORBIDDEN);
      return csCC;
    }

    if (leaveGuest) {
      // Only accounts are held back. Without an HTTP request in the context, forceRemove stays
      // false, so the removal is always refused.
      if (member.isAccount()) {
        HttpServletRequest httpReq = (HttpServletRequest) context.get("request");
        boolean forceRemove = false;
        if (httpReq != null) {
          forceRemove = HttpUtil.getBooleanParameter(httpReq, FORCE_GUEST_REMOVAL_PARAM_NAME, false);
        }
        if (!forceRemove) {
          ControllerStatus cs1 = new ControllerStatus();
          cs1.setProp(STATUS_GUEST_GROUP_REMOVAL);
          return cs1;
        }
        LOGGER.info("The guest account " + JcmsUtil.dataToString(member)
                + " will be removed from Guest Accounts Group !");
      }
    }

    return ControllerStatus.OK;
  }

  @Override
  public ControllerStatus checkIntegrity(Data data) {
    if (!(data instanceof Member)) {
      return ControllerStatus.OK;
    }
    Member member = (Member) data;
    if (isGuest(member)) {
      // Checks if the account is in groups of non collaborative space workspaces.
      return checkGroup(member);
    }
    return ControllerStatus.OK;
  }

  /**
   * Checks if the account is in groups of non collaborative space workspaces.
   */
  private static ControllerStatus checkGroup(Member member) {
    // The status argument joins "name (id)" pairs with ", ", for example "Sales (g1), Board (g2)".
    Set<Group> groups = isInNonCollabGroups(member);
    if (Util.notEmpty(groups)) {
      Channel channel = Channel.getChannel();
      ControllerStatus cs = new ControllerStatus();
      StringBuilder buf = new StringBuilder();
      Iterator<Group> iter = groups.iterator();
      String lang = channel.getCurrentUserLang();
      Member loggedMember = channel.getCurrentLoggedMember();

      while (iter.hasNext()) {
        Group group = iter.next();
        // A group the current member cannot read shows the restricted-data label instead of its
        // name, but its id is still shown.
        if (group.canBeReadBy(loggedMember)) {
          buf.append( group.getName(lang) );
        } else {
          buf.append( JcmsUtil.glp(lang, "ui.com.lbl.restricted-data") );
        }
        buf.append(" (")
          .append(group.getId())
          .append(")");
        if (iter.hasNext()) {
          buf.append(", ");
        }
      }

      cs.setProp(STATUS_GUEST_IN_WORKSPACES, buf.toString());
      return cs;
    }
    return ControllerStatus.OK;
  }

  /**
   * Returns the groups from getNonCollabWsGroups unchanged and only adds debug logging.
   */
  private static Set<Group> isInNonCollabGroups(Member member) {
    Set<Group> wsGroups = getNonCollabWsGroups(member);
    if (Util.notEmpty(wsGroups) && LOGGER.isDebugEnabled()) {
      final StringBuilder sb = new StringBuilder();
      wsGroups.stream().forEach(grp -> sb.append(JcmsUtil.dataToString(grp)).append(", "));
      LOGGER.debug(MessageFormat.format(
        "isInNonCollabGroups: guest {0} belongs to following non collaborative space''s (opened or closed) workspace(s)''s groups: {1}",
        JcmsUtil.dataToString(member),
        sb.toString()));
    }
    return wsGroups;
  }

  /**
   * Takes every workspace of the member and keeps those rejected by the collaborative-space
   * selector, through ReverseDataSelector. It gathers all their groups and keeps only the groups
   * the member belongs to.
   */
  private static Set<Group> getNonCollabWsGroups(Member member) {
    final GuestAccountManager manager = GuestAccountManager.getInstance();
    final Set<Workspace> wsSet = manager.getAllWorkspaceSet(member);
    final DataSelector collabSpaceSelector = new Workspace.CollaborativeSpaceSelector(true);
    final DataSelector tmp = new ReverseDataSelector(collabSpaceSelector);
    final Channel channel = Channel.getChannel();
    final Set<Workspace> wsSet2 = channel.select(wsSet, tmp, null);

    Set<Group> grpSet = new HashSet<>();
    wsSet2.stream().forEach(ws -> grpSet.addAll(ws.getGroupSet()));

    return Util.interSet(grpSet, Util.getHashSet(member.getGroups()));
  }

  // --- UTILS ----------------------------------------------------------------

  /**
   * Returns true if specified member is a guest account.
   */
  protected static boolean isGuest(Member member) {
    return GuestAccountManager.getInstance().isGuestAccount(member);
  }

}
