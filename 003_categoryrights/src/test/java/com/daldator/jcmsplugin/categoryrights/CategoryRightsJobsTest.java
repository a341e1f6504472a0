/*
 * Runs the category-rights plugin through the host's own entry points: read checks, PolicyManager
 * answers, publish checks, controlled create and update, and data icons. Each test builds its data
 * with CrpFixture's static helpers and then asserts what the host answers for each member. The
 * tests share state in three places: channel properties (publish types, axis and resolver class),
 * the RightPolicyManager's current RightInfo and context map, and the current JcmsContext. reset()
 * clears all three after every test so that no later test inherits an axis, a type setting or a
 * policy context. The channel's default admin performs the updates and deletes.
 */
package com.daldator.jcmsplugin.categoryrights;

import static com.daldator.jcmsplugin.categoryrights.CrpFixture.*;
import static org.junit.Assert.*;

import com.daldator.jcms.Category;
import com.daldator.jcms.CategoryRight;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.RightInfo;
import com.daldator.jcms.RightPolicyManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsToastr;
import com.daldator.jcms.context.MessageLevel;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.policy.PolicyManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.categoryrights.controller.CrpPublicationDataController;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** One test per job, played as the host plays it. */
public class CategoryRightsJobsTest {

  /**
   * Matches the full name of the imported Content class. It is used as the TYPES_PROP value and as
   * the publish-types extra data of category p.
   */
  static final String CONTENT = "com.daldator.jcms.Content";
  final PolicyManager pm = PolicyManager.getInstance();
  final Member admin = channel.getDefaultAdmin();

  /**
   * An empty value turns each setting off. cacheUpkeep shows this: once AXIS_PROP or TYPES_PROP is
   * empty, content in the axis is readable by anyone.
   */
  @After
  public void reset() {
    props(CategoryRightsManager.TYPES_PROP, "", CategoryRightsManager.AXIS_PROP, "", "jcmsplugin.categoryrights.types-resolver.class", "");
    // Drops the RightInfo and context map that publishThroughCategory and updateAndDeleteOthers
    // install, so policy checks in the next test run without them.
    RightPolicyManager.getInstance().setCurrent(null, null);
    Channel.setCurrentJcmsContext(null);
  }

  /** A resolver the types-resolver.class property may name: Content in every category. */
  public static class ContentResolver implements CategoryRightsPublishTypesResolver {
    /**
     * Ignores both the workspace and the category, so every category gets Content as a publish
     * type. publishThroughCategory relies on this once the types-resolver.class property holds
     * this class's name.
     */
    public Set<Class<?>> getTypes(Workspace ws, Category cat) {
      return Collections.<Class<?>>singleton(Content.class);
    }
  }

  @Test
  public void readFilter() {
    // With Content listed in TYPES_PROP and this category as the axis, content filed under the
    // axis is readable only by the axis's authorized groups and by administrators.
    Category axis = category("axis", null, false);
    Group readers = group("readers");
    axis.getAuthorizedGroupSet().add(readers);
    props(CategoryRightsManager.TYPES_PROP, CONTENT, CategoryRightsManager.AXIS_PROP, axis.getId());
    // reader reads through the readers group authorized on the axis. wsAdmin is admin of the
    // content's workspace and is expected to read it anyway. other has neither.
    Member reader = member("reader", readers), other = member("other"), wsAdmin = member("wsAdmin");
    Workspace ws = workspace(wsAdmin);
    Content pub = content(ws, null, axis);
    // A publication filed only outside the axis is expected to keep its normal read rights.
    Content free = content(ws, null, category("free", null, false));

    assertTrue(pub.canBeReadBy(reader));
    assertFalse(pub.canBeReadBy(other));
    assertTrue(pub.canBeReadBy(admin));
    assertTrue(pub.canBeReadBy(wsAdmin));
    assertTrue(free.canBeReadBy(other));
  }

  @Test
  public void cacheUpkeep() {
    // Checks that read answers follow later changes made through performUpdate, performDelete and
    // property updates, not only the state at load time.
    Category axis = category("axis", null, false);
    Group readers = group("readers");
    axis.getAuthorizedGroupSet().add(readers);
    props(CategoryRightsManager.TYPES_PROP, CONTENT, CategoryRightsManager.AXIS_PROP, axis.getId());
    Category moved = category("moved", axis, false);
    Category deleted = category("deleted", axis, false);
    Group sub = group("sub");
    Member other = member("other"), subMember = member("subMember", sub);
    Workspace ws = workspace(null);
    Content inMoved = content(ws, null, moved), inDeleted = content(ws, null, deleted), inAxis = content(ws, null, axis);
    assertFalse(inMoved.canBeReadBy(other));
    assertFalse(inDeleted.canBeReadBy(other));
    assertFalse(inAxis.canBeReadBy(subMember));

    // Moving the category to the root takes it out of the axis, so the expectation for other turns
    // from refused to readable.
    Category movedCopy = (Category) moved.getUpdateInstance();
    movedCopy.setParent(null);
    movedCopy.performUpdate(admin);
    assertTrue(inMoved.canBeReadBy(other));

    deleted.performDelete(admin);
    // The publication is fetched again from the channel because the category delete changes the
    // stored publication. The refetched copy is expected to be readable by other.
    assertTrue(channel.getPublication(inDeleted.getId()).canBeReadBy(other));

    // Making sub a child group of readers is expected to grant axis read to subMember through the
    // group hierarchy.
    Group subCopy = (Group) sub.getUpdateInstance();
    subCopy.getParentSet().add(readers);
    subCopy.performUpdate(admin);
    assertTrue(inAxis.canBeReadBy(subMember));

    // Clearing the axis opens the content and restoring it closes it again. Clearing the types
    // then opens it too, so both settings are needed for the filter to apply.
    props(CategoryRightsManager.AXIS_PROP, "");
    assertTrue(inAxis.canBeReadBy(other));
    props(CategoryRightsManager.AXIS_PROP, axis.getId());
    assertFalse(inAxis.canBeReadBy(other));
    props(CategoryRightsManager.TYPES_PROP, "");
    assertTrue(inAxis.canBeReadBy(other));
  }

  @Test
  public void useAndManagePropagateCategory() {
    // p propagates rights. user has a use right and manager has a manage right on p. Both rights
    // are expected to carry down to child.
    Member user = member("user"), manager = member("manager"), wsAdmin = member("wsAdmin"), other = member("other");
    Category p = category("p", null, true);
    p.getUseMemberSet().add(user);
    p.getManagerMemberSet().add(manager);
    Category child = category("child", p, false);
    Workspace ws = workspace(wsAdmin, p);

    assertTrue(pm.canUseCategory(false, user, child, true, false));
    assertTrue(pm.canUseCategory(false, manager, child, true, false));
    assertFalse(pm.canUseCategory(true, other, child, true, false));
    // With a null member, use of the child category is refused.
    assertFalse(pm.canUseCategory(true, null, child, true, false));
    assertTrue(pm.canManageCategory(false, manager, child, true, false));
    // wsAdmin holds no right on p, but is admin of the workspace whose root category is p, and
    // that is enough to manage child.
    assertTrue(pm.canManageCategory(false, wsAdmin, child, true, false));
    assertFalse(pm.canManageCategory(true, user, child, true, false));

    // made workspace admin by an update of the workspace
    Workspace copy = (Workspace) ws.getUpdateInstance();
    // The admin is added through an update instance and performUpdate, so the test also checks
    // that the right follows a workspace change made after load.
    copy.addAdmin(other);
    copy.performUpdate(admin);
    assertTrue(pm.canManageCategory(false, other, child, true, false));
    assertTrue(CategoryRightsUtils.isWorkspaceAdmin(other, child));
  }

  @Test
  public void publishThroughCategory() {
    Member user = member("user"), other = member("other");
    Category p = category("p", null, true);
    p.setExtraData(CategoryRightsManager.CATEGORY_EXTRA_DATA_PUBLISH_TYPES, CONTENT);
    p.getUseMemberSet().add(user);
    Category q = category("q", null, true);
    q.getUseMemberSet().add(user);
    Workspace ws = workspace(null, p, q);
    Map<String, Object> ctx = new HashMap<String, Object>();
    // The "rpf.categories" entry gives the categories the publication would be filed in. Here that
    // is p, which declares Content as a publish type and gives user a use right.
    ctx.put("rpf.categories", new HashSet<Category>(Arrays.asList(p)));
    RightPolicyManager.getInstance().setCurrent(null, ctx);

    assertTrue(user.canPublish(Content.class, ws));
    // Publication is refused because p declares only Content. other is refused because it has no
    // use right on p.
    assertFalse(user.canPublish(Publication.class, ws));
    assertFalse(other.canPublish(Content.class, ws));

    // The map is changed after setCurrent, and the next answer sees the change, so the map is read
    // at call time. q gives a use right but declares no types, so publishing is refused until the
    // resolver property supplies Content.
    ctx.put("rpf.categories", new HashSet<Category>(Arrays.asList(q)));
    assertFalse(user.canPublish(Content.class, ws));
    props("jcmsplugin.categoryrights.types-resolver.class", ContentResolver.class.getName());
    assertTrue(user.canPublish(Content.class, ws));
  }

  @Test
  public void worker() {
    Category p = category("p", null, true);
    Category child = category("child", p, false);
    Workspace ws = workspace(null, p);
    Member user = member("user"), manager = member("manager"), other = member("other");
    // user gets a use right on child, which sits under workspace root p.
    user.getUseCategorySet().add(child);
    CategoryRight right = new CategoryRight();
    right.getRoots().add(p);
    // manager gets a manage right whose roots include p. Either right is expected to make the
    // member a worker of ws, and other, with neither right, is not.
    manager.setRight(Category.class, right);

    assertTrue(pm.isWorker(false, user, ws));
    assertTrue(pm.isWorker(false, manager, ws));
    assertFalse(pm.isWorker(false, other, ws));
  }

  @Test
  public void updateAndDeleteOthers() {
    Member author = member("author"), user = member("user"), manager = member("manager"), other = member("other");
    Category p = category("p", null, true);
    p.getUseMemberSet().addAll(Arrays.asList(author, user));
    p.getManagerMemberSet().add(manager);
    // The author is set so that the delete checks below can tell the author apart from a plain
    // use-right holder.
    Content pub = content(workspace(null, p), author, p);
    // The RightInfo installed as current records which filter granted the right, as the assertSame
    // below checks.
    RightInfo ri = new RightInfo(RightInfo.Explanation.CANNOT_UPDATE_OTHER);
    RightPolicyManager.getInstance().setCurrent(ri, null);

    assertTrue(pm.canUpdateOther(false, manager, pub));
    assertTrue(pm.canUpdateOther(false, user, pub));
    // The grant to user came from the category-rights filter, not from the host's default rules.
    assertSame(CategoryRightsRightPolicyFilter.class, ri.getRightPolicyFilter());
    assertFalse(pm.canUpdateOther(false, other, pub));
    // Adding other to the publication's update members grants the update without any category
    // right.
    pub.getUpdateMemberSet().add(other);
    assertTrue(pm.canUpdateOther(false, other, pub));

    // For deletes, the manager and the author are allowed, but a use right alone is not enough.
    RightPolicyManager.getInstance().setCurrent(new RightInfo(RightInfo.Explanation.CANNOT_DELETE_OTHER), null);
    assertTrue(pm.canDeleteOther(false, manager, pub));
    assertTrue(pm.canDeleteOther(false, author, pub));
    assertFalse(pm.canDeleteOther(false, user, pub));
  }

  @Test
  public void categoryWriteGuard() {
    Member editor = member("editor"), reader = member("reader"), stranger = member("stranger");
    Category p = category("p", null, true);
    p.getAuthorizedMemberSet().add(reader);
    Category c = category("c", p, false);
    Category copy = (Category) c.getUpdateInstance();
    // Turning on propagate-rights through an update is refused for a member without
    // CATEGORY_PROPAGATE_RIGHTS_ACL_RESOURCE. The same update passes once the editor holds that
    // ACL.
    copy.setExtraData(CategoryRightsManager.CATEGORY_EXTRA_DATA_PROPAGATE_RIGHTS, "true");
    assertEquals("jcmsplugin.categoryrights.propagate-rights.forbidden", copy.checkAndPerformUpdate(editor).getProp());
    editor.getAclSet().add(CategoryRightsManager.CATEGORY_PROPAGATE_RIGHTS_ACL_RESOURCE);
    assertFalse(copy.checkAndPerformUpdate(editor).hasFailed());

    // Built by hand rather than through CrpFixture, so that checkAndPerformCreate runs the
    // controllers that the fixture's load skips.
    Category d = new Category();
    d.setName("d");
    d.setParent(p);
    d.getAuthorizedMemberSet().add(stranger);
    // stranger cannot read the controlled parent p, so granting it read on a child is refused.
    ControllerStatus cs = d.checkAndPerformCreate(admin);
    assertEquals("jcmsplugin.categoryrights.impossible-mbr-read-rights-assignment", cs.getProp());
    // The error message names the member that was refused.
    assertTrue(cs.getMessage("en").contains(stranger.toString()));
    // The refused create leaves no category in the store.
    assertNull(channel.getCategory(d.getId()));
  }

  @Test
  public void memberAndGroupGuard() {
    Category p = category("p", null, true);
    Category free = category("free", null, false);
    // Each new group or member below gets a use right or a manage right on the controlled category
    // p. Each case is refused with its own property key.
    Group g = new Group();
    g.getUseCategorySet().add(p);
    assertEquals("jcmsplugin.categoryrights.group-use-right.forbidden", g.checkAndPerformCreate(admin).getProp());
    Member m = new Member();
    m.getUseCategorySet().add(p);
    assertEquals("jcmsplugin.categoryrights.member-use-right.forbidden", m.checkAndPerformCreate(admin).getProp());
    Member m2 = new Member();
    CategoryRight right = new CategoryRight();
    right.getRoots().add(p);
    m2.setRight(Category.class, right);
    assertEquals("jcmsplugin.categoryrights.member-manage-right.forbidden", m2.checkAndPerformCreate(admin).getProp());
    // A use right on a category outside any control is accepted.
    Group g2 = new Group();
    g2.getUseCategorySet().add(free);
    assertFalse(g2.checkAndPerformCreate(admin).hasFailed());
  }

  @SuppressWarnings("unchecked")
  @Test
  public void publicationWriteGuard() {
    Member reader = member("reader"), stranger = member("stranger"), author = member("author"), wsAdmin = member("wsAdmin");
    Category p = category("p", null, true);
    p.getAuthorizedMemberSet().add(reader);
    Category free = category("free", null, false);
    Workspace ws = workspace(wsAdmin, p);
    Content pub = new Content();
    pub.setWorkspace(ws);
    pub.addCategory(p);
    // stranger is not among p's readers, so a read restriction naming stranger is refused.
    pub.setAuthorizedMemberSet(new HashSet<Member>(Arrays.asList(stranger)));
    assertEquals("jcmsplugin.categoryrights.pub.impossible-mbr-read-rights-assignment", pub.checkAndPerformCreate(author).getProp());
    // Restricting read to a member who can read p is accepted, and the create goes through.
    pub.setAuthorizedMemberSet(new HashSet<Member>(Arrays.asList(reader)));
    assertFalse(pub.checkAndPerformCreate(author).hasFailed());

    Content copy = (Content) pub.getUpdateInstance();
    // Moving the publication out of controlled p into free is refused for its author, but allowed
    // for the workspace admin.
    copy.removeCategory(p);
    copy.addCategory(free);
    assertEquals(CrpPublicationDataController.DECATEGORIZATION_FORBIDDEN_PROP, copy.checkAndPerformUpdate(author).getProp());
    // Opening a page gives the update a current request, whose session is where the toastr list is
    // stored.
    JcmsContext page = PageMock.open(wsAdmin);
    assertFalse(copy.checkAndPerformUpdate(wsAdmin).hasFailed());
    List<JcmsToastr> toastrs = (List<JcmsToastr>) page.getRequest().getSession().getAttribute(JcmsContext.TOASTR_SESSION_ATTRIBUTE);
    // The admin's allowed move leaves an INFO toastr that links to the rights check page for this
    // publication's id.
    assertEquals(MessageLevel.INFO, toastrs.get(0).getLevel());
    assertTrue(toastrs.get(0).getMessage().contains("admin/checkRights.jsp?data=" + pub.getId()));
  }

  @Test
  public void icon() {
    Category p = category("p", null, true);
    // A child of a propagating category gets the controlled-category icon. A category outside any
    // control gets none.
    assertEquals("jcmsplugin-crp-controlled-cat", pm.getDataIcon(category("child", p, false), null));
    assertNull(pm.getDataIcon(category("free", null, false), null));
  }

  @Test
  public void pageCalls() {
    Category axis = category("axis", null, false);
    // The axis is set before sub is created, so sub is loaded already under a configured axis.
    props(CategoryRightsManager.AXIS_PROP, axis.getId());
    Category sub = category("sub", axis, false);
    Category p = category("p", null, true);
    Category pc = category("pc", p, false);
    Member wsAdmin = member("wsAdmin");
    Workspace ws = workspace(wsAdmin, p);
    CategoryRightsManager crm = CategoryRightsManager.getInstance();

    assertTrue(CategoryRightsUtils.isPropagateReadRightsEnabled(sub));
    assertTrue(crm.isCategoryAxis(axis));
    assertFalse(crm.isCategoryAxis(sub));
    // Only the configured category is an axis. Its child sub is controlled but is not itself an
    // axis.
    assertEquals(Collections.singleton(axis), crm.getAxisCatSet());
    assertTrue(crm.isControlledCategory(sub));
    assertTrue(crm.isControlledCategory(pc));
    assertFalse(crm.isControlledCategory(category("free", null, false)));
    assertTrue(CategoryRightsUtils.isPropagateRightsEnabled(pc));
    // The one-argument form answers true for pc through its parent p. The form with false answers
    // false for pc, whose own extra data is unset.
    assertFalse(CategoryRightsUtils.isPropagateRightsEnabled(pc, false));
    assertTrue(CategoryRightsUtils.isCrpControlledPublication(content(ws, null, pc)));
    // Content in pc counts as controlled only when its workspace has p among its roots. Here the
    // workspace has no roots, so it does not.
    assertFalse(CategoryRightsUtils.isCrpControlledPublication(content(workspace(null), null, pc)));
    assertTrue(CategoryRightsUtils.isWorkspaceAdmin(wsAdmin, pc));
    assertFalse(CategoryRightsUtils.isWorkspaceAdmin(member("other"), pc));
  }
}
