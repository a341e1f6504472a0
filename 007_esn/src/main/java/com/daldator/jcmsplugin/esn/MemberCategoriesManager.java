/*
 * Keeps one shared in-memory index from author id to that author's MemberCategories publication.
 * The create, update and delete hooks feed the index, and it answers queries over it: a member's
 * categories grouped under display roots, members found by one or several categories, and
 * name-based category suggestions. Root categories come from a channel property and are reloaded
 * on every properties change, because the instance registers itself as a properties listener. It
 * also writes MemberCategories through update instances and, for group assignment, maps categories
 * to groups through a category extra-data field and adds or removes those groups on the authors'
 * member records.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import generated.MemberCategories;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class MemberCategoriesManager implements JPropertiesListener, ESNConstants {
  
  public static final String REVISION = "$Revision$";
  
  /**
   * Channel property holding root category ids, separated by spaces or commas.
   */
  public static final String CATEGORIES_VID = "jcmsplugin.esn.categories";
  
  /**
   * Category extra-data key whose value lists group ids, separated by spaces or commas;
   * getGroupSet reads it.
   */
  public static final String GROUPS_CATEGORY_EXTRADATA = "extra.Category.jcmsplugin.esn.groups";
  /**
   * Boolean channel property read into groupAssignment, false when absent.
   */
  public static final String GROUP_ASSIGNMENT_PROP = "jcmsplugin.esn.group-expertise.assignment";
  
  /**
   * Created on the first getInstance call and reused afterwards.
   */
  private static MemberCategoriesManager singleton;
  
  private Channel channel;
  /**
   * Both stay null until the first root getter call or a properties change runs initRoots;
   * displayRootSet holds the direct children of every root.
   */
  private Set<Category> rootSet, displayRootSet;
  /**
   * Keyed by author id, which is the member id, or the author DB id when no Member is returned;
   * the last put for a key wins.
   */
  private Map<String, MemberCategories> mcatIndex;
  
  private boolean groupAssignment;
  
  public static MemberCategoriesManager getInstance() {
    if (singleton == null) {
      singleton = new MemberCategoriesManager();
    }
    return singleton;
  }
  
  // *********************
  // Constructors
  // *********************

  private MemberCategoriesManager() {
    // The flag is read before registering, so it is set before any property change; roots are left
    // for lazy loading.
    this.channel = Channel.getChannel();
    this.mcatIndex = new HashMap<>();
    
    initProperties();
    // After registering, each property change re-reads both the flag and the roots through
    // propertiesChange.
    this.channel.addPropertiesListener(this);
  }
  
  private void initProperties() {
    this.groupAssignment = this.channel.getBooleanProperty(GROUP_ASSIGNMENT_PROP, false);
  }
  
  protected void initRoots() {
    // Example: the value "c1, c2" splits on spaces and commas into c1 and c2, which are then
    // resolved to Category objects.
    List<String> cids = Util.getArrayList(Util.split(this.channel.getProperty(CATEGORIES_VID), " ,"));
    this.rootSet = JcmsUtil.idCollectionToDataSet(cids, Category.class);
    // When no configured id yields a category, the channel's root category becomes the only root.
    if (Util.isEmpty(this.rootSet)) {
      this.rootSet = Util.getHashSet(this.channel.getRootCategory());
    }
    
    // Display roots sit one level below the roots: with roots {R} whose children are A and B, the
    // display set is {A, B}.
    this.displayRootSet = new HashSet<Category>();
    for (Category rootCat : this.rootSet) {
      this.displayRootSet.addAll(rootCat.getChildrenSet());
    }
  }
  
  @Override
  public void propertiesChange(JProperties props) {
    // Flag first, then roots; the roots are rebuilt here at once rather than on the next getter
    // call.
    initProperties();
    initRoots();
  }
  
  public boolean isGroupAssigmentEnabled() {
    return this.groupAssignment;
  }
  
  // *********************
  // Getters
  // *********************
  
  public MemberCategories getMemberCategories(Member member) {
    if (member == null) {
      return null;
    }
    return getMemberCategories(member.getId());
  }
  
  /**
   * A null id gives null, and so does an author who has no indexed MemberCategories.
   */
  public MemberCategories getMemberCategories(String memberId) {
    if (memberId == null) {
      return null;
    }
    return this.mcatIndex.get(memberId);
  }
  
  /*
   * Maps each display root category to the member's categories below it
   */
  public Map<Category, Set<Category>> getMemberCategoryMap(Member member, Member viewer, String lang) {
    // Returns null, not an empty map, when the member is null or has no MemberCategories, so
    // callers must check for null.
    if (member == null) {
      return null;
    }
    
    MemberCategories mcat = getMemberCategories(member);
    if (mcat == null) {
      return null;
    }
    
    Set<Category> memberCats = mcat.getCategorySet();
    // Only categories the viewer is authorized for are kept, so two viewers can get different maps
    // for the same member.
    memberCats = JcmsUtil.select(memberCats, new Category.AuthorizedSelector(viewer), null);
    
    // Keys follow the category order comparator for lang. A root with no matching descendant is
    // left out, so the map can be empty.
    Map<Category, Set<Category>> out = new TreeMap<Category, Set<Category>>(Category.getOrderComparator(lang));
    Set<Category> memberRootCats = getMemberCategoriesDisplayRootSet();
    for (Category rootCat : memberRootCats) {
      // Example: display root S with descendants J and Q, member in J and K, gives S mapped to
      // {J}; K shows only under a root that has it as a descendant.
      Set<Category> set = Util.interSet(rootCat.getDescendantSet(), memberCats);
      if (Util.isEmpty(set)) {
        continue;
      }
      // sort set alphabetically !
      TreeSet<Category> newSet = new TreeSet<Category>(Category.getNameComparator(lang));
      newSet.addAll(set);
      out.put(rootCat, newSet);
    }
    return out;
  }
  
  public Set<Category> getMemberCategoriesRootSet() {
    // A single initRoots call fills both root sets.
    if (this.rootSet == null) {
      initRoots();
    }
    return this.rootSet;
  }
  
  public Set<Category> getMemberCategoriesDisplayRootSet() {
    if (this.displayRootSet == null) {
      initRoots();
    }
    return this.displayRootSet;
  }
  
  // *********************
  // Listener methods
  // *********************
  
  protected void handleCreate(MemberCategories mcat) {
    // With neither a resolved author nor an author DB id, nothing is indexed.
    String authorId = getAuthorId(mcat);
    if (authorId == null) {
      return;
    }
    
    // Set on each created instance that has an author id, before it enters the index.
    mcat.setExtraInfo("DO_NOT_REASSIGN_PUBLICATION", Boolean.TRUE);
    
    // Put the MCat in index
    this.mcatIndex.put(authorId, mcat);
  }
  
  protected void handleUpdate(MemberCategories mcat, MemberCategories mcatFromOldXml) {
    // Both ids are read from the two versions; when Util.isSameContent finds them equal, the index
    // is not touched.
    String authorId    = mcat.getAuthorId();
    String authorOldId = mcatFromOldXml.getAuthorId();

    if (Util.isSameContent(authorId, authorOldId)) {
      return;
    }
    
    // Dereference oldAuthor
    this.mcatIndex.remove(authorOldId);
    // Reference new Author id
    this.mcatIndex.put(authorId, mcat);
  }
  
  protected void handleDelete(MemberCategories mcat) {
    String authorId = getAuthorId(mcat);
    if (authorId == null) {
      return;
    }
    // Identity check: the entry is removed only if the index still holds this very instance, so
    // deleting an older MemberCategories does not drop a newer one indexed for the same author.
    MemberCategories mcatReference = this.mcatIndex.get(authorId);
    if (mcat != mcatReference) {
      return;
    }
    this.mcatIndex.remove(authorId);
  }
  
  private String getAuthorId(MemberCategories mcat) {
    // Falls back to the stored author DB id when no Member object is returned, so publications
    // with an unresolved author still get a key.
    Member author = mcat.getAuthor(false);
    if (author != null) {
      return author.getId();
    }
    return mcat.getAuthorDBID();
  }
  
  // *********************
  // Business Methods
  // *********************
  
  public Set<Member> getMemberByCategory(Category category) {
    // A null category gives an immutable empty set.
    if (category == null) {
      return Collections.emptySet();
    }
    Channel channel = Channel.getChannel();
    // Starts from every MemberCategories in the channel and keeps only those in the category's
    // getAllPublicationSet.
    Set<MemberCategories> mCatSet = channel.<MemberCategories> getDataSet(MemberCategories.class);
    // Intersect dataset with published document of category
    mCatSet = Util.interSet(mCatSet, category.getAllPublicationSet());
    if (Util.isEmpty(mCatSet)) {
      Collections.emptySet();
    }
    
    // Feeding the output
    TreeSet<Member> output = new TreeSet<Member>(Member.getNameComparator());
    for (MemberCategories mCat : mCatSet) {
      // Publications whose author can't be resolved are skipped.
      Member mcatAuthor = mCat.getAuthor(true);
      if (mcatAuthor == null) {
        continue;
      }
      output.add(mcatAuthor);
    }
      
    return output;
  }
  
  public Set<Member> searchMembersByCategories(String[] categoryIds) {
    if (Util.isEmpty(categoryIds)) {
      return Collections.emptySet();
    }
    
    Channel channel = Channel.getChannel();
    // If no id resolves, the loop never runs and the result is an empty mutable set.
    List<Category> categories = channel.getDataList(categoryIds, true, Category.class);
    
    Set<Member> result = new HashSet<Member>();
    // Members must belong to every category. Example: A gives {m1, m2} and B gives {m2, m3}, so
    // the result is {m2}. On the first lap the set is seeded, and intersecting it with itself
    // leaves it unchanged.
    boolean firstLap = true;
    for (Category category : categories) {
      Set<Member> memberByCategory = getMemberByCategory(category);
      if (firstLap) {
        firstLap = false;
        result.addAll(memberByCategory);
      }
      result = Util.interSet(result, memberByCategory);
      // Once the set is empty no later category can add members, so the loop stops early.
      if (Util.isEmpty(result)) {
        break;
      }
    }
    return result;
  }
  
  /**
   * Add selected categories to the member profile of the input 'Member'.
   * 
   * @param member:
   *          the selected member
   * @param newCategories:
   *          a set of (new) categories to add to the member profile
   */
  public void addMemberCategories(Member member, Set<Category> newCategories) {
    if (member == null || Util.isEmpty(newCategories)) {
      return;
    }
    
    // Get or Create the dedicated MemberCategories
    boolean addMCatFromProfile = false;
    // An existing publication is edited through getUpdateInstance and committed with
    // performUpdate. A new one gets a title in the member's language and the member as author,
    // then goes through performCreate.
    MemberCategories mcat = getMemberCategories(member);
    if (mcat == null) {
      addMCatFromProfile = true;
      mcat = new MemberCategories();
      mcat.setTitle(getMemberCategoriesTitle(member, member.getLanguage()));
      mcat.setAuthor(member);
    } else {
      mcat = (MemberCategories) mcat.getUpdateInstance();
    }
    
    // Every category goes onto the same instance before the single create or update call, so one
    // write covers the whole set.
    for (Category category : newCategories) {
      mcat.addCategory(category);
    }
    
    if (addMCatFromProfile) {
      mcat.performCreate(null);
    } else {
      mcat.performUpdate(null);
    }
  }
  
  /**
   * Rebuilds the title from the member's current full name and language; does nothing when the
   * member has no MemberCategories.
   */
  public void renameMemberCategories(Member member) {
    if (member == null) {
      return;
    }
    
    MemberCategories mcat = getMemberCategories(member);
    if (mcat == null) {
      return;
    }
    mcat = (MemberCategories) mcat.getUpdateInstance();
    
    mcat.setTitle(getMemberCategoriesTitle(member, member.getLanguage()));
    mcat.performUpdate(null);
  }
  
  public String getMemberCategoriesTitle(Member member, String lang) {
    // The localized label for ui.com.lbl.categories, then " - ", then the full name: label L and
    // name N give "L - N". Member must not be null.
    return JcmsUtil.glp(lang, "ui.com.lbl.categories") + " - " + member.getFullName();
  }
  
  public Set<Category> getCategorySuggestionSet(String input, String lang) {
    // Sorted, and deduplicated, by the name comparator for lang; both the display roots themselves
    // and all their descendants are matched against input.
    Set<Category> out = new TreeSet<Category>(Category.getNameComparator(lang));
    Category.NameSelector csel = new Category.NameSelector(input, lang);
    out.addAll(JcmsUtil.select(getMemberCategoriesDisplayRootSet(), csel, null));
    for (Category child : getMemberCategoriesDisplayRootSet()) {
      out.addAll(JcmsUtil.select(child.getDescendantSet(), csel, null));
    }
    return out;
  }
  
  // ************************
  // Group assignment methods
  // ************************
  
  public void updateAuthorGroups(MemberCategories mcat, Set<Category> oldCategories, Set<Category> newCategories) {
    if (mcat == null) {
      return;
    }
    
    Member author = mcat.getAuthor();
    if (author == null) {
      return;
    }
    
    // Categories without group extra data add nothing; a null category set gives an empty group
    // set.
    Set<Group> alreadyAdded = getGroupSet(oldCategories);
    Set<Group> toBeAdded    = getGroupSet(newCategories);
    
    Set<Group> toAdd    = Util.subSet(alreadyAdded, toBeAdded);
    Set<Group> toRemove = Util.subSet(toBeAdded, alreadyAdded);
    
    if (Util.isEmpty(toAdd) && Util.isEmpty(toRemove)) {
      return;
    }
    
    updateAuthorGroups(author, toAdd, toRemove);
  }
  
  /**
   * For a changed category, diffs the groups of its old and new versions and applies the
   * differences to the author of each MemberCategories published in the old category.
   */
  public void updateAllAuthorGroups(Category oldCategory, Category newCategory) {
    if (oldCategory == null) {
      return;
    }
    
    Set<Group> oldGroups = getGroupSet(oldCategory);
    Set<Group> newGroups = getGroupSet(newCategory);
    Set<Group> toAdd     = Util.subSet(oldGroups, newGroups);
    Set<Group> toRemove  = Util.subSet(newGroups, oldGroups);
    
    if (Util.isEmpty(toAdd) && Util.isEmpty(toRemove)) {
      return;
    }
    
    // Each author gets a separate performUpdate, one per MemberCategories.
    Set<MemberCategories> mCatSet = oldCategory.getPublicationSet(MemberCategories.class);
    if (mCatSet == null) {
      return;
    }
    for (MemberCategories mCat : mCatSet) {
      Member author = mCat.getAuthor();
      updateAuthorGroups(author, toAdd, toRemove);
    }
  }
  
  public void removeAllAuthorGroups(Category category) {
    // Strips every group tied to the category from the authors of its MemberCategories; a category
    // with no group ids returns at once.
    Set<Group> groupSet = getGroupSet(category);
    if (Util.isEmpty(groupSet)) {
      return;
    }
    Set<MemberCategories> mCatSet = category.getPublicationSet(MemberCategories.class);
    if (mCatSet == null) {
      return;      
    }
    for (MemberCategories mCat : mCatSet) {
      Member author = mCat.getAuthor();
      // toAdd is null, so only removals happen.
      updateAuthorGroups(author, null, groupSet);
    }
  }
  
  private void updateAuthorGroups(Member author, Set<Group> toAdd, Set<Group> toRemove) {
    if (author == null) {
      return;
    }
    
    // Changes go on an update instance committed by performUpdate. Adds run before removals, so a
    // group in both sets ends up removed.
    author = (Member) author.getUpdateInstance();
    if (toAdd != null) {
      for (Group group : toAdd) {
          author.addGroup(group);
      }
    }
    if (toRemove != null) {
      for (Group group : toRemove) {
          author.removeGroup(group);
      }
    }
    
    author.performUpdate(null);
  }
  
  private Set<Group> getGroupSet(Set<Category> categories) {
    // Never returns null, unlike the per-category variant, which returns null when no group ids
    // are set.
    Set<Group> groupSet = new HashSet<Group>();
    if (categories == null) {
      return groupSet;
    }
    
    for(Category category : categories) {
      Set<Group> temp = getGroupSet(category);
      if (temp == null) {
        continue;
      }
      groupSet.addAll(temp);
    }
    return groupSet;
  }
  
  private Set<Group> getGroupSet(Category category) {
    if (category != null) {
      // Retrieving GroupIds by category
      String categoryGroupIds = category.getExtraData(GROUPS_CATEGORY_EXTRADATA);
      // Null here means the category lists no group ids; both callers in this class handle null.
      if (Util.isEmpty(categoryGroupIds)) {
        return null;
      }
      // Example: extra data "g1 g2,g3" splits into g1, g2 and g3, which the channel resolves to
      // Group objects.
      String[] groupIds = Util.split(categoryGroupIds, " ,");
      return (Set<Group>) channel.getDataSet(groupIds, Group.class, true);
    }
    return null;
  }
  
}
