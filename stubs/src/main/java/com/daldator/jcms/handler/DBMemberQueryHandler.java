// Stand-in for the host's DBMemberQueryHandler (not in the repo): a member query over the members kept in the
// database.
package com.daldator.jcms.handler;

import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DBMemberQueryHandler extends MemberQueryHandler {

  @Override
  protected Collection<? extends Member> getCandidates() {
    List<Member> list = new ArrayList<Member>();
    for (Object o : HibernateUtil.queryAll(DBMember.class)) {
      list.add((Member) o);
    }
    return list;
  }

  @Override
  protected void filterMemberQueryHandler(com.daldator.jcms.BasicMemberQueryFilter filter, java.util.Map<String, Object> context) {
    filter.filterMemberQueryHandler(this, context);
  }

  @Override
  protected java.util.List<String> filterResultList(com.daldator.jcms.BasicMemberQueryFilter filter, java.util.List<String> ids,
      java.util.Map<String, Object> context) {
    return filter.filterResultList(this, ids, context);
  }
}
