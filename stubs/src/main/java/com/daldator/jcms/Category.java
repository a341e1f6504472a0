// Stand-in for the host's Category (not in the repo): a node of the category tree.
package com.daldator.jcms;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Category extends Data {

  protected String name;
  protected Category parent;
  protected boolean selectable = true;
  protected boolean customOrder;
  // readers (authorized), users (use right) and managers (manage right) declared on this category
  protected Set<Member> authorizedMemberSet = new LinkedHashSet<Member>();
  protected Set<Group> authorizedGroupSet = new LinkedHashSet<Group>();
  protected Set<Member> useMemberSet = new LinkedHashSet<Member>();
  protected Set<Group> useGroupSet = new LinkedHashSet<Group>();
  protected Set<Member> managerMemberSet = new LinkedHashSet<Member>();
  protected Set<Group> managerGroupSet = new LinkedHashSet<Group>();

  public Category() {
  }

  public Category(Category other) {
    super(other);
    this.name = other.name;
    this.parent = other.parent;
    this.selectable = other.selectable;
    this.customOrder = other.customOrder;
    this.nameML = other.nameML == null ? null : new java.util.HashMap<String, String>(other.nameML);
    this.order = other.order;
    this.authorizedMemberSet = new LinkedHashSet<Member>(other.authorizedMemberSet);
    this.authorizedGroupSet = new LinkedHashSet<Group>(other.authorizedGroupSet);
    this.useMemberSet = new LinkedHashSet<Member>(other.useMemberSet);
    this.useGroupSet = new LinkedHashSet<Group>(other.useGroupSet);
    this.managerMemberSet = new LinkedHashSet<Member>(other.managerMemberSet);
    this.managerGroupSet = new LinkedHashSet<Group>(other.managerGroupSet);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Category getParent() {
    return parent;
  }

  public void setParent(Category parent) {
    this.parent = parent;
  }

  public boolean isSelectable() {
    return selectable;
  }

  public void setSelectable(boolean selectable) {
    this.selectable = selectable;
  }

  public Set<Member> getAuthorizedMemberSet() {
    return authorizedMemberSet;
  }

  public Set<Group> getAuthorizedGroupSet() {
    return authorizedGroupSet;
  }

  public Set<Member> getUseMemberSet() {
    return useMemberSet;
  }

  public Set<Group> getUseGroupSet() {
    return useGroupSet;
  }

  public Set<Member> getManagerMemberSet() {
    return managerMemberSet;
  }

  public Set<Group> getManagerGroupSet() {
    return managerGroupSet;
  }

  /** Children in their set order rather than by name. */
  public boolean isCustomOrder() {
    return customOrder;
  }

  /** A category that has children. */
  public boolean isNode() {
    return !getChildrenSet().isEmpty();
  }

  /** Has a child the member can read. */
  public boolean isNode(Member member) {
    for (Category child : getChildrenSet()) {
      if (child.canBeReadBy(member)) {
        return true;
      }
    }
    return false;
  }

  /** Creates a child category of each name (one a line), named in the language; the first failed check, else OK. */
  public ControllerStatus addSubs(String names, Member member, String lang) {
    for (String name : com.daldator.util.Util.splitToList(names, "\n")) {
      Category child = new Category();
      child.setName(lang, name);
      child.setParent(this);
      child.setAuthor(member);
      ControllerStatus status = child.checkAndPerformCreate(member);
      if (status.hasFailed()) {
        return status;
      }
    }
    return ControllerStatus.OK;
  }

  /** The stored categories whose parent is this one. */
  public Set<Category> getChildrenSet() {
    Set<Category> set = new LinkedHashSet<Category>();
    for (Category cat : channel.getDataSet(Category.class)) {
      if (this.equals(cat.parent)) {
        set.add(cat);
      }
    }
    return set;
  }

  public Set<Category> getDescendantSet() {
    Set<Category> set = new LinkedHashSet<Category>();
    for (Category child : getChildrenSet()) {
      set.add(child);
      set.addAll(child.getDescendantSet());
    }
    return set;
  }

  /** True if the category is a parent of this one, or a parent of a parent... */
  public boolean hasAncestor(Category cat) {
    for (Category c = getParent(); c != null; c = c.getParent()) {
      if (c.equals(cat)) {
        return true;
      }
    }
    return false;
  }

  /** The stored publications in this category or one of its descendants. */
  public Set<Publication> getAllPublicationSet() {
    Set<Category> cats = getDescendantSet();
    cats.add(this);
    Set<Publication> set = new LinkedHashSet<Publication>();
    for (Publication pub : channel.getDataSet(Publication.class)) {
      if (!Collections.disjoint(pub.getCategorySet(), cats)) {
        set.add(pub);
      }
    }
    return set;
  }

  /** The member, or one of its groups, has the use right here (or, with includeAncestors, on an ancestor). */
  public boolean isDeclaredUser(Member member, boolean includeAncestors) {
    return isDeclared(member, includeAncestors, false);
  }

  /** The member, or one of its groups, has the manage right here (or, with includeAncestors, on an ancestor). */
  public boolean isDeclaredManager(Member member, boolean includeAncestors) {
    return isDeclared(member, includeAncestors, true);
  }

  private boolean isDeclared(Member member, boolean includeAncestors, boolean manager) {
    if (member == null) {
      return false;
    }
    for (Category c = this; c != null; c = includeAncestors ? c.getParent() : null) {
      if (member.isIn(manager ? c.managerMemberSet : c.useMemberSet, manager ? c.managerGroupSet : c.useGroupSet)) {
        return true;
      }
    }
    return false;
  }

  public boolean canBeReadBy(Member member) {
    return canBeReadBy(member, true);
  }

  /**
   * Admins read all. Every level (this one, and its ancestors when checkParent) that declares readers must
   * name the member or one of its groups. Then the rights policy filters decide on the read (recursing to the
   * parents when checkParent).
   */
  public boolean canBeReadBy(Member member, boolean checkParent) {
    return com.daldator.jcms.policy.PolicyManager.getInstance().canBeReadBy(isReadableBy(member, checkParent), this, member, true, checkParent);
  }

  private boolean isReadableBy(Member member, boolean checkParent) {
    if (member != null && member.isAdmin()) {
      return true;
    }
    for (Category c = this; c != null; c = checkParent ? c.getParent() : null) {
      if (c.authorizedMemberSet.isEmpty() && c.authorizedGroupSet.isEmpty()) {
        continue;
      }
      if (member == null || !member.isIn(c.authorizedMemberSet, c.authorizedGroupSet)) {
        return false;
      }
    }
    return true;
  }

  // ---- Names by language, order, selectors (used by the smartphone plug-in)

  protected java.util.HashMap<String, String> nameML;
  protected int order;

  /** The name in the language, else the name. */
  public String getName(String lang) {
    return getName(lang, true);
  }

  /** Sets the name in a language (the main language sets the name itself). */
  public void setName(String lang, String name) {
    if (lang == null || lang.equals(channel.getLanguage())) {
      this.name = name;
    } else {
      if (nameML == null) {
        nameML = new java.util.HashMap<String, String>();
      }
      nameML.put(lang, name);
    }
  }

  public java.util.HashMap<String, String> getNameML() {
    return nameML;
  }

  public void setNameML(java.util.HashMap<String, String> nameML) {
    this.nameML = nameML;
  }

  public int getOrder() {
    return order;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  /** The stored publications of the class in this category that the member can read. */
  public <T extends Publication> Set<T> getPublicationSet(Class<T> clazz, Member member) {
    Set<T> set = getPublicationSet(clazz);
    set.removeIf(pub -> !pub.canBeReadBy(member));
    return set;
  }

  /** By name in the language (accents and case ignored), then by id. */
  public static java.util.Comparator<Category> getNameComparator(String lang) {
    return java.util.Comparator.comparing((Category c) -> com.daldator.util.Util.unaccentuate(String.valueOf(c.getName(lang))).toLowerCase())
        .thenComparing(c -> String.valueOf(c.getId()));
  }

  /** By order, then by name in the language. */
  public static java.util.Comparator<Category> getOrderComparator(String lang) {
    return java.util.Comparator.comparingInt(Category::getOrder).thenComparing(getNameComparator(lang));
  }

  /** Selects the categories whose name in the language contains the text (accents and case ignored). */
  public static class NameSelector implements DataSelector {
    private final String text;
    private final String lang;
    private final boolean ignoreCase;

    public NameSelector(String text, String lang) {
      this(text, lang, true);
    }

    public NameSelector(String text, String lang, boolean ignoreCase) {
      this.text = text;
      this.lang = lang;
      this.ignoreCase = ignoreCase;
    }

    public boolean isSelected(Data data) {
      if (!(data instanceof Category) || text == null) {
        return false;
      }
      String name = com.daldator.util.Util.unaccentuate(String.valueOf(((Category) data).getName(lang)));
      String t = com.daldator.util.Util.unaccentuate(text);
      return ignoreCase ? name.toLowerCase().contains(t.toLowerCase()) : name.contains(t);
    }
  }

  /** Selects the categories the member can read. */
  public static class AuthorizedSelector implements DataSelector {
    private final Member member;

    public AuthorizedSelector(Member member) {
      this.member = member;
    }

    public boolean isSelected(Data data) {
      return data instanceof Category && ((Category) data).canBeReadBy(member);
    }
  }

  /** The category is this one's descendant. */
  public boolean containsDescendant(Category cat) {
    return cat != null && cat.hasAncestor(this);
  }

  /** The ancestors from the root (or from the given top, excluded) down to the parent, with this one when includeThis. */
  public java.util.List<Category> getAncestorList(Category top, boolean includeThis) {
    java.util.LinkedList<Category> list = new java.util.LinkedList<Category>();
    for (Category c = includeThis ? this : getParent(); c != null && !c.equals(top); c = c.getParent()) {
      list.addFirst(c);
    }
    return list;
  }

  /** Selects the categories the member can read. */
  public static DataSelector getAuthorizedSelector(final Member member) {
    return new AuthorizedSelector(member);
  }

  /** Readers are declared on the category. */
  public boolean hasAnyReadRights() {
    return !authorizedMemberSet.isEmpty() || !authorizedGroupSet.isEmpty();
  }

  public void setAuthorizedMemberSet(Set<Member> set) {
    authorizedMemberSet = new LinkedHashSet<Member>(set);
  }

  /** The category's image (extra data "image"); the entry (size) is not used here. */
  public String getImage(String entry) {
    return getExtraData("image");
  }

  /** The stored publications of the class in this category. */
  public <T extends Publication> Set<T> getPublicationSet(Class<T> clazz) {
    Set<T> set = new LinkedHashSet<T>();
    for (T pub : channel.getDataSet(clazz)) {
      if (pub.getCategorySet().contains(this)) {
        set.add(pub);
      }
    }
    return set;
  }

  /** The name in the language (the main language's is the name itself); without useDefault, null when the language has none. */
  public String getName(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, name, nameML, channel.getLanguage());
  }

  /** The stored publications in this category. */
  public Set<Publication> getPublicationSet() {
    return getPublicationSet(Publication.class);
  }

  /** As canBeReadBy(member, checkParent) (the stand-in's categories do not expire). */
  public boolean canBeReadBy(Member member, boolean checkParent, boolean allowExpired) {
    return canBeReadBy(member, checkParent);
  }
}
