package com.daldator.jcmsplugin.collaborativespace.guest.controller;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Rejects a Workspace write that adds a guest to the administrators. Other data types only get the
 * base controller check.
 */
public class GuestWorkspaceController extends BasicDataController {

  private static final Logger LOGGER = Logger.getLogger(GuestWorkspaceController.class);

  private static final Channel CHANNEL = Channel.getChannel();

  /**
   * Enable/Disable guest administrator check for <code>Workspace</code>
   * insert/update
   *
   * @see Workspace#getAdministrators()
   */
  public static final String CHECK_GUEST_ADMIN_ENABLE_PROP = "jcmsplugin.collaborativespace.data-controller.invalid-guest-wsadmin.enable";

  /**
   * Detailed message property displayed on the check against <code>Workspace</code>: when there are admin guests in the set.
   *
   * @see Workspace#getAdministrators()
   */
  public static final String CS_GUEST_ADMIN_PROP = "jcmsplugin.collaborativespace.data-controller.msg.invalid-guest-wsadmin-detail";

  /**
   * Simple (generic) property displayed on the check against <code>Workspace</code>: when there are admin guests in the set.
   *
   * @see Workspace#getAdministrators()
   */
  public static final String CS_RESTRICTED_GUEST_ADMIN_PROP = "jcmsplugin.collaborativespace.data-controller.msg.invalid-guest-wsadmin";

  @Override
  public ControllerStatus checkWrite(Data data, int op, Member loggedMember, boolean check, Map context) {
    // The base check runs first. If it fails, its status is returned unchanged and the guest check
    // is skipped.
    ControllerStatus status = super.checkWrite(data, op, loggedMember, check, context);
    if (data instanceof Workspace && !status.hasFailed()) {
      return checkAdministrators((Workspace) data, op, context);
    }
    return status;
  }

  /**
   * Checks for newly added administrators and forbids those that are guests.
   */
  private static ControllerStatus checkAdministrators(Workspace ws, int op, Map context) {
    // Nothing to check for these operations
    if (op == OP_DELETE || op == 3) {
      return ControllerStatus.OK;
    }
    // While guest accounts are disabled, any administrator set passes.
    if (!GuestAccountManager.getInstance().isGuestAccountsEnabled()) {
      return ControllerStatus.OK;
    }

    String id = JcmsUtil.getId(ws);
    String traceID = MessageFormat.format("[{0}] checkAdministrators: ", id);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("{0}op: {1} on {2}", traceID, op, JcmsUtil.dataToString(ws)));
    }

    // If there are no administrators, skip to the next check (avoids retrieval of the previous version)
    Collection<Member> administrators = new HashSet<>(ws.getAdministrators() != null ? ws.getAdministrators() : Collections.<Member>emptySet());
    // The HashSet copy treats a null administrator set as empty and gives the subtraction below
    // its own set to work on.
    if (Util.isEmpty(administrators)) {
      return ControllerStatus.OK;
    }

    // Retrieve added members
    Collection<Member> added = new HashSet<>();
    Collection<Member> target = Collections.emptySet();
    // Op 0 counts every current administrator as added, and op 1 diffs against the previous
    // version. Any other op leaves added empty, so the method returns OK below.
    if (op == OP_CREATE) {
      // At insertion time, all current administrators are considered
      added.addAll(administrators);
    } else if (op == OP_UPDATE) {
      // Gets the previous version from context (possibly not available)
      Workspace s = (Workspace) (context != null ? context.get("Data.previous") : null);
      // If not found: get in DB (still possibly not available!)
      if (s == null) {
        // Used when the context is null or has no "Data.previous" entry.
        s = CHANNEL.getWorkspace(ws.getId());
      }

      // If there is no previous version, the check cannot be done.
      if (s == null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(MessageFormat.format("{0}previous workspace not found during update. Cannot check administrators. Return OK", traceID));
        }
        return ControllerStatus.OK;
      }

      // Compute the added administrators (current - previous)
      added.addAll(Util.subSet(administrators, new HashSet<>(s.getAdministrators() != null ? s.getAdministrators() : Collections.<Member>emptySet())));
    }

    // If not administrator has been added, skip to the next check
    if (Util.isEmpty(added)) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("{0}no administrators have been added. Return OK", traceID));
      }
      return ControllerStatus.OK;
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("{0}{1} administrators added", traceID, Util.getSize(added)));
    }
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("{0}added admins:", traceID));
      added.stream().forEach(m -> {
        LOGGER.trace(MessageFormat.format("{0}\t{1}", traceID, JcmsUtil.dataToString(m)));
      });
    }

    // Now check whether any added administrator is a guest
    Member loggedMember = CHANNEL.getCurrentLoggedMember();
    // Stops at the first guest found, so adding two guests reports only one of them.
    for (Member m : added) {
      ControllerStatus status = checkGuestAdmin(ws, m, loggedMember);
      if (status.hasFailed()) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(MessageFormat.format("{0}Status failed: guests cannot be workspace admin ({1})", traceID, JcmsUtil.dataToString(m), op));
        }
        return status;
      }
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("{0}no workspace guest admins added. Return OK", traceID));
    }
    return ControllerStatus.OK;
  }

  /**
   * Same check as {@link #checkGuestAdmin(Workspace, Member, Member)} without a logged member.
   * @see Workspace#getAdministrators()
   */
  protected static ControllerStatus checkGuestAdmin(Workspace ws, Member m) {
    // Passes a null logged member, so whether the name is shown depends on m.canBeReadBy(null).
    return checkGuestAdmin(ws, m, null);
  }

  /**
   * Returns a <code>ControllerStatus</code> that failed if the given <code>Member m</code> is
   * a guest and a workspace administrator.
   *
   * @see Workspace#getAdministrators()
   */
  protected static ControllerStatus checkGuestAdmin(Workspace ws, Member m, Member loggedMember) {
    // Null arguments and non-guests always pass. This is why the loop in checkAdministrators can
    // only fail on guests.
    if (ws == null || m == null || !m.isGuest()) {
      return ControllerStatus.OK;
    }
    // The property defaults to true, so the check stays on unless it is set to false.
    if (!CHANNEL.getBooleanProperty(CHECK_GUEST_ADMIN_ENABLE_PROP, true)) {
      return ControllerStatus.OK;
    }

    Collection administrators = ws.getAdministrators();
    if (Util.isEmpty(administrators)) {
      return ControllerStatus.OK;
    }

    // The given guest must be one of the administrators
    boolean isAdministrator = administrators.contains(m);
    // A guest that is not in the current administrator set passes.
    if (!isAdministrator) {
      return ControllerStatus.OK;
    }

    ControllerStatus cs = new ControllerStatus();

    // Only specify member name if the logged user is authorized to see it
    if (m.canBeReadBy(loggedMember)) {
      // The detailed message gets two arguments, full name then id, and its property text must
      // expect them in that order.
      cs.setProp(CS_GUEST_ADMIN_PROP, new Object[]{m.getFullName(), JcmsUtil.getId(m)});
    } else {
      // The generic message carries no arguments, so the guest's identity is not shown to a member
      // who cannot read it.
      cs.setProp(CS_RESTRICTED_GUEST_ADMIN_PROP);
    }
    return cs;

  }
}
