// Stand-in for the host's BasicMemberQueryFilter (not in the repo): a member query filter a descriptor
// declares (queryfilter). The member queries hand it their handler before they search
// (filterMemberQueryHandler) and what they found after (filterResultSet, filterResultList, filterPageResult);
// it returns what to keep. The plain filter changes nothing.
package com.daldator.jcms;

import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.DBMemberQueryHandler;
import com.daldator.jcms.handler.MemberQueryHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class BasicMemberQueryFilter {

  public void filterMemberQueryHandler(MemberQueryHandler mqh, Map<String, Object> context) {
  }

  public void filterMemberQueryHandler(DBMemberQueryHandler dbmqh, Map<String, Object> context) {
  }

  public void filterMemberQueryHandler(AllMemberQueryHandler amqh, Map<String, Object> context) {
  }

  public Set<Member> filterResultSet(MemberQueryHandler mqh, Set<Member> memberSet, Map<String, Object> context) {
    return memberSet;
  }

  public List<String> filterResultList(DBMemberQueryHandler dbmqh, List<String> memberIdList, Map<String, Object> context) {
    return memberIdList;
  }

  public List<String> filterResultList(AllMemberQueryHandler amqh, List<String> memberIdList, Map<String, Object> context) {
    return memberIdList;
  }

  public PageResult<DBMember> filterPageResult(DBMemberQueryHandler dbmqh, PageResult<DBMember> pr, Map<String, Object> context) {
    return pr;
  }

  public PageResult<Member> filterPageResult(AllMemberQueryHandler amqh, PageResult<Member> pr, Map<String, Object> context) {
    return pr;
  }
}
