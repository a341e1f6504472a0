/*
 * Checks the narrower rules under the category-rights jobs: how reads combine parent and child
 * readers, where publish types must be declared, when an update-other grant applies, how integrity
 * errors are keyed, and how a worker answer is kept. Data comes from CrpFixture. Some cases then
 * run controlled creates and updates on hand-built objects, so that the controllers run. reset()
 * restores authentication-required to false and clears the policy state and the current context
 * that some tests set.
 */
package com.daldator.jcmsplugin.categoryrights;

import static com.daldator.jcmsplugin.categoryrights.CrpFixture.*;
import static org.junit.Assert.*;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.RightInfo;
import com.daldator.jcms.RightPolicyManager;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.policy.PolicyManager;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.workspace.Workspace;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** The rules, branches and error paths the jobs rest on. */
public class CategoryRightsRulesTest {

  final PolicyManager pm = PolicyManager.getInstance();
  final Member admin = channel.getDefaultAdmin();

  @After
  public void reset() {
    // readRulesOfControlledPublications sets authentication-required to true, and this puts it
    // back.
    props("channel.authentication-required", "false");
    RightPolicyManager.getInstance().setCurrent(null, null);
    Channel.setCurrentJcmsContext(null);
  }

  /** A collaborative space publication of the workspace, with its access policy. */
  public static class Space extends PortletCollection {
    public String getAccessPolicy() {
      return "private";
    }
  }

  @Test
  public void readRulesOfControlledPublications() {
    Member a = member("a"), b = member("b"), manager = member("manager"), listed = member("listed");
    Category open = category("open", null, true);
    Workspace ws = workspace(null, open);
    // A propagating category with no readers leaves its content open to everyone, even to a null
    // member.
    Content noReader = content(ws, null, open);
    assertTrue(noReader.canBeReadBy(a));
    assertTrue(noReader.canBeReadBy((Member) null));

    Category p = category("p", null, true);
    p.getAuthorizedMemberSet().add(a);
    p.getManagerMemberSet().add(manager);
    Category c = category("c", p, false);
    c.getAuthorizedMemberSet().add(b);
    Workspace ws2 = workspace(null, p);
    // c lists b as reader while its parent p lists a. The expected answers show that c's readers
    // replace p's: b can read, a cannot. p's manager keeps read, and a null member is refused.
    Content inC = content(ws2, null, c);
    assertTrue(inC.canBeReadBy(b));
    assertFalse(inC.canBeReadBy(a));
    assertTrue(inC.canBeReadBy(manager));
    assertFalse(inC.canBeReadBy((Member) null));

    Content restricted = content(ws2, null, p);
    // A read restriction on the publication itself narrows the category readers to listed. p's
    // manager is still allowed.
    restricted.setAuthorizedMemberSet(new HashSet<Member>(Arrays.asList(listed)));
    assertTrue(restricted.canBeReadBy(listed));
    assertTrue(restricted.canBeReadBy(manager));
    assertFalse(restricted.canBeReadBy(a));

    props("channel.authentication-required", "true");
    // Once authentication is required, a null member is refused even on content in the open
    // category.
    assertFalse(content(ws, null, open).canBeReadBy((Member) null));
  }

  @Test
  public void publishNeedsDeclarationAndTypeOnTheWayUp() {
    Member user = member("user");
    Category p = category("p", null, true);
    p.setExtraData(CategoryRightsManager.CATEGORY_EXTRA_DATA_PUBLISH_TYPES, Content.class.getName());
    Category c = category("c", p, false);
    c.getUseMemberSet().add(user);
    Category q = category("q", null, true);
    q.getUseMemberSet().add(user);
    Category qc = category("qc", q, false);
    qc.setExtraData(CategoryRightsManager.CATEGORY_EXTRA_DATA_PUBLISH_TYPES, Content.class.getName());
    Category hidden = category("hidden", p, false);
    hidden.getUseMemberSet().add(user);
    hidden.getAuthorizedMemberSet().add(admin);
    Workspace ws = workspace(null, p, q);
    Map<String, Object> ctx = new HashMap<String, Object>();
    RightPolicyManager.getInstance().setCurrent(null, ctx);

    // With no "rpf.categories" entry in the context, publishing is refused.
    assertFalse(user.canPublish(Content.class, ws));
    ctx.put("rpf.categories", Collections.singleton(c));
    // c declares no types itself but sits under p, which declares Content, and user can use c, so
    // publishing is allowed.
    assertTrue(user.canPublish(Content.class, ws));
    ctx.put("rpf.categories", Collections.singleton(qc));
    // qc declares Content but its root q declares none. The expected refusal shows that qc's own
    // declaration is not enough here.
    assertFalse(user.canPublish(Content.class, ws));
    // user has a use right on hidden, but read is limited to the admin, and publishing is refused.
    ctx.put("rpf.categories", Collections.singleton(hidden));
    assertFalse(user.canPublish(Content.class, ws));
  }

  @Test
  public void updateOtherActsOnlyOnFilteredRefusalsOfControlledPublications() {
    Member user = member("user"), manager = member("manager"), listed = member("listed");
    Category p = category("p", null, true);
    p.getUseMemberSet().add(user);
    p.getManagerMemberSet().add(manager);
    Workspace ws = workspace(null, p);
    Content pub = content(ws, null, p);
    pub.getUpdateMemberSet().add(listed);
    // Update rights are restricted to the listed member, and the RightInfo explanation marks the
    // refusal as one that comes from publication member or group rights.
    pub.setRestrictUpdateRights(true);
    RightInfo ri = new RightInfo(RightInfo.Explanation.PUBLICATION_MBR_GRP_UPDATE_RIGHTS);
    RightPolicyManager.getInstance().setCurrent(ri, null);
    assertFalse(pm.canUpdateOther(false, user, pub));
    // A use right alone does not override the refusal, and the RightInfo is left without the
    // filter's authorization.
    assertFalse(ri.isRightPolicyFilterAuthorized());
    assertTrue(pm.canUpdateOther(false, manager, pub));
    assertTrue(pm.canUpdateOther(false, listed, pub));

    RightPolicyManager.getInstance().setCurrent(new RightInfo(RightInfo.Explanation.CANNOT_DELETE_OTHER), null);
    // Under a delete explanation, an update check is not granted even for the manager.
    assertFalse(pm.canUpdateOther(false, manager, pub));
    RightPolicyManager.getInstance().setCurrent(new RightInfo(RightInfo.Explanation.CANNOT_UPDATE_OTHER), null);
    // A publication outside any controlled category gets no grant, and neither does a call without
    // any RightInfo.
    assertFalse(pm.canUpdateOther(false, manager, content(ws, null, category("free", null, false))));
    RightPolicyManager.getInstance().setCurrent(null, null);
    assertFalse(pm.canUpdateOther(false, manager, pub));
  }

  @Test
  public void categoryIntegrityRules() {
    Member reader = member("reader"), mgr = member("mgr"), wsAdmin = member("wsAdmin"), insider = member("insider"), outsider = member("outsider");
    Group readers = group("readers"), other = group("other");
    Category p = category("p", null, true);
    p.getAuthorizedMemberSet().add(reader);
    p.getManagerMemberSet().add(mgr);
    Workspace ws = workspace(wsAdmin, p);

    Category ok = new Category();
    ok.setParent(p);
    // A child of p may grant read to p's manager, to the workspace admin and to p's reader. None
    // of these widens read beyond p.
    ok.getAuthorizedMemberSet().addAll(Arrays.asList(mgr, wsAdmin, reader));
    assertFalse(ok.checkAndPerformCreate(admin).hasFailed());

    Category bad = new Category();
    bad.setParent(p);
    bad.getAuthorizedGroupSet().add(other);
    Map<String, Object> move = new HashMap<String, Object>();
    move.put("explorer-action", "move");
    // The error key suffix follows the calling context: an "explorer-action" of "move" in the map
    // gives ".explorer-move", and an isExplorer request attribute gives ".explorer".
    assertEquals("jcmsplugin.categoryrights.impossible-grp-read-rights-assignment.explorer-move", bad.checkAndPerformCreate(admin, move).getProp());
    PageMock.open(admin).getRequest().setAttribute("isExplorer", Boolean.TRUE);
    assertEquals("jcmsplugin.categoryrights.impossible-grp-read-rights-assignment.explorer", bad.checkAndPerformCreate(admin).getProp());

    Category typed = (Category) p.getUpdateInstance();
    typed.setExtraData(CategoryRightsManager.CATEGORY_EXTRA_DATA_PUBLISH_TYPES, Content.class.getName());
    // reader can only read p, so setting publish types on p through an update is refused.
    assertEquals("jcmsplugin.categoryrights.publish-types.forbidden", typed.checkAndPerformUpdate(reader).getProp());

    Category root = category("root", null, true);
    Workspace space = workspace(null, root);
    // space's group set holds readers and insider belongs to readers. outsider belongs to no group
    // of space.
    space.getGroupSet().add(readers);
    insider.addGroup(readers);
    Space cs = new Space();
    cs.setWorkspace(space);
    channel.load(cs);
    Category used = new Category();
    used.setParent(root);
    used.getUseMemberSet().addAll(Arrays.asList(insider, outsider));
    // The use right for outsider, who is outside the private workspace, is refused. Removing
    // outsider lets the same create pass.
    assertEquals("jcmsplugin.categoryrights.restricted-workspace.impossible-mbr-use-rights-assignment.explorer",
        used.checkAndPerformCreate(admin).getProp());
    used.getUseMemberSet().remove(outsider);
    assertFalse(used.checkAndPerformCreate(admin).hasFailed());
  }

  @Test
  public void publicationGuardRules() {
    Member author = member("author"), wsAdmin = member("wsAdmin");
    Group readers = group("readers");
    Group parentOfReaders = group("parentOfReaders");
    // parentOfReaders is a parent group of readers, and readers is the group authorized on p.
    readers.getParentSet().add(parentOfReaders);
    Category p = category("p", null, true);
    p.getAuthorizedGroupSet().add(readers);
    Workspace ws = workspace(wsAdmin, p);
    Content pub = new Content();
    pub.setWorkspace(ws);
    pub.addCategory(p);
    pub.setAuthorizedGroupSet(new HashSet<Group>(Arrays.asList(group("other"))));
    Map<String, Object> move = new HashMap<String, Object>();
    move.put("explorer-action", "move");
    // A group outside p's readers is refused, and the move context adds the ".explorer-move"
    // suffix.
    assertEquals("jcmsplugin.categoryrights.pub.impossible-grp-read-rights-assignment.explorer-move", pub.checkAndPerformCreate(author, move).getProp());
    // Granting read to the parent group of an authorized group, together with the workspace admin,
    // is accepted.
    pub.setAuthorizedGroupSet(new HashSet<Group>(Arrays.asList(parentOfReaders)));
    pub.setAuthorizedMemberSet(new HashSet<Member>(Arrays.asList(wsAdmin)));
    assertFalse(pub.checkAndPerformCreate(author).hasFailed());
  }

  @Test
  public void deletedCategoryLeavesTrashedPublicationInItsControlledParent() {
    Category p = category("p", null, true);
    Category d = category("d", p, false);
    Content trashed = content(workspace(null, p), null, d);
    // The publication is given this pstatus before its category d is deleted.
    trashed.setPstatus(1884);
    d.performDelete(admin);
    // After d's deletion, the publication is left filed in d's controlled parent p and in nothing
    // else.
    assertEquals(Collections.singleton(p), channel.getPublication(trashed.getId()).getCategorySet());
  }

  @Test
  public void workerAnswerIsKeptForTheRequest() {
    Category p = category("p", null, true);
    Workspace ws = workspace(null, p);
    Member m = member("m");
    PageMock.open(m);
    // The first answer, false, is kept for the current request: giving m a use right does not
    // change it until a new page is opened.
    assertFalse(pm.isWorker(false, m, ws));
    m.getUseCategorySet().add(p);
    assertFalse(pm.isWorker(false, m, ws));
    PageMock.open(m);
    assertTrue(pm.isWorker(false, m, ws));
  }
}
