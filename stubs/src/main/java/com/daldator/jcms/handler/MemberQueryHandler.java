// Stand-in for the host's MemberQueryHandler (not in the repo): selects the stored members by the criteria set
// (text in name or login, usage, enabled, member criteria). The member query filters the descriptors declare
// (queryfilter, BasicMemberQueryFilter), in order, are handed the handler first (filterMemberQueryHandler),
// then the members found (filterResultSet; a subclass's list and page of results: filterResultList,
// filterPageResult), and return what to keep.
package com.daldator.jcms.handler;

import com.daldator.jcms.BasicMemberQueryFilter;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MemberQueryHandler extends AbstractMemberQueryHandler<Member> {

  protected String text;
  protected Integer usage;
  protected boolean enabled;
  protected String sort = "name";
  protected int start;
  protected int pageSize = -1;
  protected Map<String, Object> attributes = new HashMap<String, Object>();
  protected boolean reverse;
  protected boolean pagerAll;

  public void setText(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void setUsage(int usage) {
    this.usage = usage;
  }

  /** Only enabled (not disabled) members. */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setSort(String sort) {
    this.sort = sort;
  }

  public void setStart(int start) {
    this.start = start;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  /** The members this handler searches among. */
  protected Collection<? extends Member> getCandidates() {
    return channel.getDataSet(Member.class);
  }

  protected boolean matches(Member m) {
    if (Util.notEmpty(text) && !matchesText(m)) {
      return false;
    }
    if (usage != null && m.getUsage() != usage) {
      return false;
    }
    return (!enabled || !m.isDisabled()) && matchesMemberCriteria(m);
  }

  /** The text is in the member's full name or login (accents and case ignored). */
  protected boolean matchesText(Member m) {
    String t = Util.unaccentuate(text).toLowerCase();
    boolean inName = m.getFullName() != null && Util.unaccentuate(m.getFullName()).toLowerCase().contains(t);
    return inName || (m.getLogin() != null && m.getLogin().toLowerCase().contains(t));
  }

  /** The members matching the criteria, sorted by name. */
  public Set<Member> getResultSet() {
    return getResultSet(Member.getNameComparator());
  }

  public Set<Member> getResultSet(Comparator<? super Member> comparator) {
    Map<String, Object> context = new HashMap<String, Object>();
    List<BasicMemberQueryFilter> filters = getQueryFilters();
    for (BasicMemberQueryFilter f : filters) {
      filterMemberQueryHandler(f, context);
    }
    Set<Member> set = new TreeSet<Member>(comparator);
    for (Member m : getCandidates()) {
      if (matches(m)) {
        set.add(m);
      }
    }
    for (BasicMemberQueryFilter f : filters) {
      set = f.filterResultSet(this, set, context);
    }
    return set;
  }

  /** The member query filters the descriptors declare, in order. */
  protected List<BasicMemberQueryFilter> getQueryFilters() {
    return PluginManager.getPluginManager().getComponents("queryfilter", BasicMemberQueryFilter.class);
  }

  /** Hands this handler to the filter, as its own kind of handler (a subclass hands itself as its kind). */
  protected void filterMemberQueryHandler(BasicMemberQueryFilter filter, Map<String, Object> context) {
    filter.filterMemberQueryHandler(this, context);
  }

  /** The workspace the query is refined to (setWorkspace, setWrkspc), or null. */
  public Workspace getRefinedWorkspace() {
    return memberWorkspace;
  }

  /** Refines the query to the workspace of the id. */
  public void setWrkspc(String id) {
    setWorkspace(channel.getWorkspace(id));
  }

  /** The last members first. */
  public void setReverse(boolean reverse) {
    this.reverse = reverse;
  }

  /** All the members in one page (the page size is ignored). */
  public void setPagerAll(boolean pagerAll) {
    this.pagerAll = pagerAll;
  }

  /** The ids of the matching members, sorted by name, paged by start and page size, as the member query filters keep them. */
  public List<String> getIdResultList() {
    List<String> ids = new ArrayList<String>();
    for (Member m : getPageResult().getResultList()) {
      ids.add(m.getId());
    }
    Map<String, Object> context = new HashMap<String, Object>();
    for (BasicMemberQueryFilter f : getQueryFilters()) {
      ids = filterResultList(f, ids, context);
    }
    return ids;
  }

  /** Hands the ids found to the filter, as its own kind of handler (a plain member query keeps them all). */
  protected List<String> filterResultList(BasicMemberQueryFilter filter, List<String> ids, Map<String, Object> context) {
    return ids;
  }

  public PageResult<Member> getPageResult() {
    List<Member> all = new ArrayList<Member>(getResultSet(Member.getNameComparator()));
    if (reverse) {
      java.util.Collections.reverse(all);
    }
    int from = Math.min(start, all.size());
    int to = pageSize < 0 || pagerAll ? all.size() : Math.min(from + pageSize, all.size());
    return new PageResult<Member>(new ArrayList<Member>(all.subList(from, to)), all.size());
  }
}
