// Stand-in for the host's AllMemberQueryHandler (not in the repo): a member query over the stored members and
// those kept in the database; its text is searched in the member index (LuceneMemberSearchEngine, whose policy
// filters may change the query).
package com.daldator.jcms.handler;

import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.search.LuceneMemberSearchEngine;
import com.daldator.jcms.search.queryparser.ParseOptions;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class AllMemberQueryHandler extends MemberQueryHandler {

  /** The ids the member index finds for the text of the query under way (none without text). */
  private Set<String> textHits;

  @Override
  protected Collection<? extends Member> getCandidates() {
    try {
      textHits = Util.isEmpty(text) ? null : LuceneMemberSearchEngine.getInstance().search(text, new ParseOptions(this));
    } catch (java.io.IOException ex) {
      throw new java.io.UncheckedIOException(ex);
    } catch (org.apache.lucene.queryparser.classic.ParseException ex) {
      textHits = new java.util.HashSet<String>();
    }
    Set<Member> set = new LinkedHashSet<Member>(channel.getDataSet(Member.class));
    for (Object o : HibernateUtil.queryAll(DBMember.class)) {
      set.add((Member) o);
    }
    return set;
  }

  @Override
  protected boolean matchesText(Member m) {
    return textHits != null && textHits.contains(m.getId());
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
