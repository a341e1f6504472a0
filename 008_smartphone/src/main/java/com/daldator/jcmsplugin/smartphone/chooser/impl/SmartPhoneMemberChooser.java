/*
 * Searches members by text for a smartphone chooser and returns one page of them. The two flags
 * pick the source: both together use AllMemberQueryHandler, only jstoreMembers uses
 * MemberQueryHandler, and only jcmsdbMembers uses DBMemberQueryHandler. Each path gives its
 * handler the current servlet request, the logged member, the query text, the usage value and the
 * smartphone chooser attribute. The all and database handlers sort by name and page the results
 * themselves. The MemberQueryHandler path fetches the full name-sorted set and slices the page in
 * memory.
 */
package com.daldator.jcmsplugin.smartphone.chooser.impl;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.DBMemberQueryHandler;
import com.daldator.jcms.handler.MemberQueryHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.smartphone.chooser.AbstractSmartPhoneChooser;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SmartPhoneMemberChooser extends AbstractSmartPhoneChooser<Member> {

  /**
   * Sort key passed to the all and database handlers; the MemberQueryHandler path sorts with
   * Member.getNameComparator instead.
   */
  private static final String QUERY_HANDLER_SORT_NAME = "name";

  private boolean jstoreMembers;
  private boolean jcmsdbMembers;
  /**
   * Passed unchanged to every query handler through setUsage.
   */
  private int     usage;

  public SmartPhoneMemberChooser(Member loggedMember,
                                 Workspace workspace,
                                 String query,
                                 String userLang,
                                 boolean jstoreMember,
                                 boolean jcmsdbMember,
                                 int usage) {
    super(query, workspace, loggedMember, userLang);
    this.jstoreMembers = jstoreMember;
    this.jcmsdbMembers = jcmsdbMember;
    this.usage = usage;
  }

  @Override
  public PageResult<Member> getPageResult(int start, int pageSize) {
    PageResult result = new PageResult();
    if (Util.isEmpty(getQuery())) {
      return result;
    }
    // With both flags false, no branch runs and the empty result created above is returned.
    if (jstoreMembers && jcmsdbMembers) {
      result = getAllMembers(start, pageSize);
    } else if (jstoreMembers) {
      result = getJstoreMembers(start, pageSize);
    } else if (jcmsdbMembers) {
      result = getDBMembers(start, pageSize);
    }
    return result;
  }

  private PageResult<Member> getAllMembers(int start, int pageSize) {
    AllMemberQueryHandler queryHandler = new AllMemberQueryHandler();
    queryHandler.setRequest(Channel.getChannel().getCurrentServletRequest());
    queryHandler.setLoggedMember(getLoggedMember());
    queryHandler.setText(getQuery());
    queryHandler.setSort(QUERY_HANDLER_SORT_NAME);
    // Paging is delegated to the handler, so start and pageSize go straight into the query.
    queryHandler.setStart(start);
    queryHandler.setPageSize(pageSize);
    queryHandler.setUsage(usage);
    queryHandler.setAttribute(SMARTPHONE_CHOOSER_QUERY, true);
    queryHandler.setEnabled(true);
    return queryHandler.getPageResult();
  }

  private PageResult<? extends Member> getDBMembers(int start, int pageSize) {
    DBMemberQueryHandler queryHandler = new DBMemberQueryHandler();
    queryHandler.setRequest(Channel.getChannel().getCurrentServletRequest());
    queryHandler.setLoggedMember(getLoggedMember());
    queryHandler.setText(getQuery());
    queryHandler.setSort(QUERY_HANDLER_SORT_NAME);
    queryHandler.setStart(start);
    queryHandler.setPageSize(pageSize);
    queryHandler.setUsage(usage);
    queryHandler.setAttribute(SMARTPHONE_CHOOSER_QUERY, true);
    queryHandler.setEnabled(true);
    return queryHandler.getPageResult();
  }

  private PageResult<Member> getJstoreMembers(int start, int pageSize) {
    MemberQueryHandler queryHandler = new MemberQueryHandler();
    queryHandler.setRequest(Channel.getChannel().getCurrentServletRequest());
    queryHandler.setLoggedMember(getLoggedMember());
    queryHandler.setText(getQuery());
    queryHandler.setUsage(usage);
    queryHandler.setAttribute(SMARTPHONE_CHOOSER_QUERY, true);
    queryHandler.setEnabled(true);
    // This handler is given no start or page size; it returns every match sorted by member name,
    // and the page is cut from that list below.
    Set<Member> resultSet = queryHandler.getResultSet(Member.getNameComparator());
    PageResult result = new PageResult();
    if (Util.isEmpty(resultSet)) {
      return result;
    }
    List<Member> resultList = new ArrayList<>(resultSet);
    // For example, 7 matches with start 5 and pageSize 5 give maxPos 7, so members 5 and 6 are
    // returned with total 7.
    int maxPos = (pageSize + start) > resultList.size() ? resultList.size() : pageSize + start;
    result.setResultList(new ArrayList<>(resultList.subList(start, maxPos)));
    result.setTotalSize(Util.getSize(resultSet));
    return result;
  }
}
