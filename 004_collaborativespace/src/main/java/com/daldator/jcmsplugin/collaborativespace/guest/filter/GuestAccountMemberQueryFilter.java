package com.daldator.jcmsplugin.collaborativespace.guest.filter;

import com.daldator.jcms.BasicMemberQueryFilter;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.AbstractMemberQueryHandler;
import com.daldator.jcms.handler.AbstractQueryHandler;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.DBMemberQueryHandler;
import com.daldator.jcms.handler.MemberQueryHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountsConstants;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Narrows member searches made by non-admin guest accounts. It disables the ESN extended search,
 * sets usage 0, limits to the groups of the guest's workspaces, and filters results through
 * GuestAccountManager.
 */
public class GuestAccountMemberQueryFilter extends BasicMemberQueryFilter implements GuestAccountsConstants {

  private static final Logger LOGGER = Logger.getLogger(GuestAccountMemberQueryFilter.class);

  public void filterMemberQueryHandler(MemberQueryHandler mqh, Map<String, Object> context) {

    // Guests only
    if (!isActive(mqh)) {
      return;
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("void filterMemberQueryHandler(mqh, context) is called by guest account: " + JcmsUtil.dataToString(mqh.getLoggedMember()));
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("a Guest Account is doing a query on a MemberQueryHandler : filter on Account type only.");
    }

    // Nothing is marked when the handler has no request, so the extended search is then not turned
    // off.
    skipEsnExtendedSearch(mqh);

    // Filter on Account type
    mqh.setUsage(0);

    filterOnGuestGroups(mqh);
  }

  public void filterMemberQueryHandler(DBMemberQueryHandler dbmqh, Map<String, Object> context) {

    // Guests only
    if (!isActive(dbmqh)) {
      return;
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("void filterMemberQueryHandler(dbmqh, context) is called by guest account: " + JcmsUtil.dataToString(dbmqh.getLoggedMember()));
    }

    skipEsnExtendedSearch(dbmqh);

    // Filter on Account type
    dbmqh.setUsage(0);

    filterOnGuestGroups(dbmqh);
  }

  public void filterMemberQueryHandler(AllMemberQueryHandler amqh, Map<String, Object> context) {

    // Guests only
    if (!isActive(amqh)) {
      return;
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("void filterMemberQueryHandler(amqh, context) is called by guest account: " + JcmsUtil.dataToString(amqh.getLoggedMember()));
    }

    skipEsnExtendedSearch(amqh);

    // Filter on Account type
    amqh.setUsage(0);

    filterOnGuestGroups(amqh);
  }


  /**
   * Puts a request attribute on the request of the given {@link AbstractQueryHandler}
   * so that the ESN extended search is skipped.
   * @param abstractQueryHandler the query handler whose request is marked
   */
  private void skipEsnExtendedSearch(AbstractQueryHandler<?> abstractQueryHandler) {
    if (abstractQueryHandler == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("skipEsnExtendedSearch > Given AbstractQueryHandler is null. Cannot put skip request attribute");
      }
      return;
    }
    HttpServletRequest req = abstractQueryHandler.getRequest();
    if (req == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("skipEsnExtendedSearch > Given AbstractQueryHandler has no request. Cannot put skip request attribute. AbstractQueryHandler:" + abstractQueryHandler + " [" + abstractQueryHandler.getClass() + "]");
      }
      return;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("skipEsnExtendedSearch > Putting skip request attribute on given AbstractQueryHandler:" + abstractQueryHandler + " [" + abstractQueryHandler.getClass() + "]");
    }
    // Sets a Boolean false attribute on the request.
    req.setAttribute("jcmsplugin.esn.extend-search", false);
  }

  public Set<Member> filterResultSet(MemberQueryHandler mqh,
                                     Set<Member> memberSet,
                                     Map<String, Object> context) {
    if (!isActive(mqh)) {
      return memberSet;
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Set<Member> filterResultSet(mqh, mrbSet, context) is called by guest account: " + JcmsUtil.dataToString(mqh.getLoggedMember()));
    }

    // Only return managed guests
    return GuestAccountManager.getInstance().filterMemberCollection(memberSet, mqh.getLoggedMember());
  }

  public List<String> filterResultList(DBMemberQueryHandler dbmqh, List<String> memberIdList, Map<String, Object> context) {
    if (!isActive(dbmqh)) {
      return memberIdList;
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("List<String> filterResultList(dbmqh, list, context) is called by guest account: " + JcmsUtil.dataToString(dbmqh.getLoggedMember()));
    }

    return GuestAccountManager.getInstance().filterMemberIdList(memberIdList, dbmqh.getLoggedMember());
  }

  public List<String> filterResultList(AllMemberQueryHandler amqh, List<String> memberIdList, Map<String, Object> context) {
    if (!isActive(amqh)) {
      return memberIdList;
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("List<String> filterResultList(amqh, list, context) is called by guest account: " + JcmsUtil.dataToString(amqh.getLoggedMember()));
    }

    return GuestAccountManager.getInstance().filterMemberIdList(memberIdList, amqh.getLoggedMember());
  }

  public PageResult<DBMember> filterPageResult(DBMemberQueryHandler dbmqh, PageResult<DBMember> pr, Map<String, Object> context) {
    if (!isActive(dbmqh)) {
      return pr;
    }
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("PageResult<DBMember> filterPageResult(dbmqh, pr, context) is called by guest account: " + JcmsUtil.dataToString(dbmqh.getLoggedMember()));
    }

    List<DBMember> resultList = pr.getResultList();
    // Read before setResultList, because pr is changed in place and returned.
    int totalSize = pr.getTotalSize(); // Save original data

    // Filter Result List
    Set<Member> memberSet = GuestAccountManager.getInstance().filterMemberCollection((List) resultList, dbmqh.getLoggedMember());

    // Fill the ResultList with filtered list
    List<DBMember> filteredList = new ArrayList<>();
    // The new list follows the iteration order of the returned Set, not the original page order.
    filteredList.addAll((Set) memberSet); // Unchecked cast to the result type
    pr.setResultList(filteredList);

    // We handle the weirdness of the PageResult wrapper to adopt it to the life of JCMS.
    int difference = Util.getSize(resultList) - Util.getSize(filteredList);
    if (difference > 0)
      // Sometimes the page size may not match the expected page size because Guest accounts have been removed
      pr.setTotalAccurate(false);
    pr.setTotalSize(totalSize - difference);

    return pr;
  }

  public PageResult<Member> filterPageResult(AllMemberQueryHandler amqh, PageResult<Member> pr, Map<String, Object> context) {
    if (!isActive(amqh)) {
      return pr;
    }
    // Same adjustment as the DBMember variant above.
    int totalSize = pr.getTotalSize();

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("PageResult<Member> filterPageResult(amqh, pr, context) is called by guest account: " + JcmsUtil.dataToString(amqh.getLoggedMember()));
    }

    List<Member> resultList = pr.getResultList();

    // Filter Result List
    Set<Member> memberSet = GuestAccountManager.getInstance().filterMemberCollection(resultList, amqh.getLoggedMember());

    // Fill the ResultList with filtered list
    List<Member> filteredList = new ArrayList<>();
    filteredList.addAll((Set) memberSet); // Unchecked cast to the result type
    pr.setResultList(filteredList);

    // We handle the weirdness of the PageResult wrapper to adopt it to the life of JCMS.
    int difference = Util.getSize(resultList) - Util.getSize(filteredList);
    if (difference > 0)
      // Sometimes the page size may not match the expected page size because Guest accounts have been removed
      pr.setTotalAccurate(false);
    pr.setTotalSize(totalSize - difference);

    return pr;
  }

  /* *************** Utilities *************** */

  protected boolean isActive(JcmsContext jc) {
    // Anonymous users and admins are never filtered, only guest accounts.
    if (jc == null) {
      return false;
    }
    Member loggedMember = jc.getLoggedMember();

    if (loggedMember == null || loggedMember.isAdmin()) {
      return false;
    }

    return GuestAccountManager.getInstance().isGuestAccount(loggedMember);
  }

  /**
   * Restricts the given <code>mqh</code> to the groups of the logged member's workspaces,
   * unless groups are already set on it.
   */
  private void filterOnGuestGroups(AbstractMemberQueryHandler<?> mqh) {
    // An explicit group selection is left unchanged. Workspace groups apply only when no group is
    // set.
    if (Util.notEmpty(mqh.getGroupSet())) {
      return;
    }
    // Only AllMemberQueryHandler gets the "or" group mode.
    if (mqh instanceof AllMemberQueryHandler) {
      ((AllMemberQueryHandler) mqh).setGroupMode("or");
    }
    // isActive has already checked that the logged member is non-null.
    Set<Workspace> workspaces = mqh.getLoggedMember().getWorkspaceSet();
    Set<Group> groups = new HashSet<>();
    for (Workspace w : workspaces) {
      groups.addAll(w.getGroupSet());
    }
    Set<String> gids = JcmsUtil.dataCollectionToIdSet(groups);
    // A null id set leaves the handler's gids untouched.
    if (gids != null) {
      mqh.setGids(gids.toArray(new String[0]));
    }
  }
}
