package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.policy.BasicRightPolicyFilter;
import com.daldator.util.Util;

import generated.MemberProfile;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class ESNRightPolicyFilter extends BasicRightPolicyFilter {
  public static final String REVISION = "$Revision$";

  private static final Logger LOGGER = Logger.getLogger(ESNRightPolicyFilter.class);

  @Override
  public boolean callCanBeReadBy(Class data) {
    // True for the MemberInfo types, so the filter is consulted for reads of member information.
    return MemberInfo.class.isAssignableFrom(data);
  }

  /**
   * should always follow the rules specified for MemberInfo visibilities
   */
  @Override
  public boolean canBeReadBy(boolean currentPolicyRule, Publication data, Member user, boolean force) {
    // This filter only narrows access. A denial from earlier rules is returned as is.
    if(!currentPolicyRule) {
      return currentPolicyRule;
    }

    if(!(data instanceof MemberInfo)) {
      // no impact
      return currentPolicyRule;
    }

    // Disable access to full member profile for restricted connected user
    if(data instanceof MemberProfile && !ESNManager.getInstance().canAccessMemberProfile(user)) {
      return false;
    }
    
    // A MemberInfo is readable only when its author exists and the user can read that author. A
    // null author always denies.
    Member author = ((MemberInfo) data).getAuthor();
    boolean canAccess = author != null && author.canBeReadBy(user);

    if(!canAccess && LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("MemberInfo {0} cannot be read by {1} since he cannot read info''s author Member {2}", JcmsUtil
          .dataToString(data), JcmsUtil.dataToString(user), JcmsUtil.dataToString(author)));
    }
    
    return canAccess;
  }

  @Override
  public boolean canBeReadBy(boolean currentPolicyRule, Publication data, Group group) {
    if(!currentPolicyRule) {
      return currentPolicyRule;
    }

    if(!(data instanceof MemberInfo)) {
      // no impact
      return currentPolicyRule;
    }

    // Disable access to full member profile for restricted connected user
    if(data instanceof MemberProfile && !ESNManager.getInstance().canAccessMemberProfile(new Member())) {
      return false;
    }
    
    Member author = ((MemberInfo) data).getAuthor();
    boolean canAccess = author != null && author.canBeReadBy(new Member());

    if(!canAccess && LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("MemberInfo {0} cannot be read by {1} since he cannot read info''s author Member {2}", JcmsUtil
          .dataToString(data), JcmsUtil.dataToString(group), JcmsUtil.dataToString(author)));
    }
    
    return canAccess;
  }

  /**
   * Connected member is allowed to update profile data from the front office
   */
  @Override
  public ControllerStatus canWorkOn(ControllerStatus status, int operation, Member data, Member user) {
    // Only a forbidden status is reconsidered. It becomes OK only in the front office, with a
    // context, when canEdit allows it.
    if(!status.isForbidden()) {
      return status;
    }

    ESNManager esnMgr = ESNManager.getInstance();
    JcmsContext context = Channel.getChannel().getCurrentJcmsContext();

    // context is not available
    if(context == null) {
      return status;
    }

    // Check in the FrontOffice
    boolean inFO = Util.toBoolean(context.getRequest().getAttribute("inFO"), false);
    inFO |= context.isInFrontOffice();
    if(!inFO) {
      return status;
    }

    if(!esnMgr.canEdit(user, data, context.getWorkspace())) {
      return status;
    }

    return ControllerStatus.OK;
  }

  /*
   * For contact strategy check that the author is connected to the read member
   */
  @Override
  public boolean canWorkOn(boolean currentPolicyRule, Publication data, Member user) {

    // Null users, non-MemberInfo data, admins, member administrators, a null author and
    // canUpdateOther keep the current rule.
    if(user == null) {
      return currentPolicyRule;
    }

    if(!(data instanceof MemberInfo)) {
      // no impact
      return currentPolicyRule;
    }

    if(user.isAdmin()) {
      return currentPolicyRule;
    }

    // Member administrator is allowed to edit profile
    if(user.checkAccess("admin/users/member", null)) {
      return currentPolicyRule;
    }

    Member author = data.getAuthor(true);
    if(author == null) {
      return currentPolicyRule;
    }

    ESNManager esnMgr = ESNManager.getInstance();

    // Author can edit his profile
    if(user.canUpdateOther(data)) {
      return currentPolicyRule;
    }

    // Restricted mode
    if(!author.isContact()) {
      return user.getId().equals(author.getId());
    }

    return esnMgr.isConnected(user, author);
  }
}
