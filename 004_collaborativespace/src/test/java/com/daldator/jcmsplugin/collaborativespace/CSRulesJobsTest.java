/*
 * Tests of the rules the space enforces through its controllers, listeners and rights, and of the
 * queries, selectors and category browser its pages use. Several tests go through checked creates
 * and updates that the licence check refuses, and they compare the refusal message. Others change
 * cs's policies in place on the fixture instance and read the resulting rights at once. Each test
 * starts from the CSTestBase fixtures.
 */
package com.daldator.jcmsplugin.collaborativespace;

import static org.junit.Assert.*;

import com.daldator.jcms.Category;
import com.daldator.jcms.Content;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.categorybrowser.CategoryBrowserContext;
import com.daldator.jcms.workspace.Workspace;

import generated.CollaborativeSpace;

import java.util.Locale;

import org.junit.Test;

/** The space's controllers, listeners, rights and page queries. */
public class CSRulesJobsTest extends CSTestBase {

  @Test
  public void aNewSpaceIsRefusedByTheLicenceAndPoliciesMustMatch() {
    // A fresh workspace with its own root category is built for the new space to attach to.
    // Creating that space as the default admin still fails, with the licence message.
    Workspace other = new Workspace();
    other.setTitle("Other");
    channel.load(other);
    Category otherRoot = new Category();
    otherRoot.setParent(channel.getRootCategory());
    channel.load(otherRoot);
    other.getCatSet().add(otherRoot);
    CollaborativeSpace created = new CollaborativeSpace();
    created.setWorkspace(other);
    created.addCategory(otherRoot);
    created.setAccessPolicy("public");
    created.setSignupPolicy("free");
    ControllerStatus status = created.checkAndPerformCreate(channel.getDefaultAdmin());
    assertEquals(channel.glp("en", "jcmsplugin.collaborativespace.msg.edit.cslicense"), status.getMessage("en"));

    // A secret access policy is refused on update. The stored cs keeps public because only the
    // update instance was changed.
    CollaborativeSpace secret = (CollaborativeSpace) cs.getUpdateInstance();
    secret.setAccessPolicy("secret");
    assertTrue(secret.checkAndPerformUpdate(admin).hasFailed());
    assertEquals("public", cs.getAccessPolicy());
  }

  @Test
  public void aWorkspaceTitleChangeIsSlavedToTheSpaceWhichTheLicenceRefuses() {
    // The title goes to the space and its root category through a checked update of the space, which the
    // licence check of the space's integrity refuses here: the master write fails with the slave's message.
    Workspace renamed = (Workspace) ws.getUpdateInstance();
    renamed.setTitle("Renamed space");
    ControllerStatus status = renamed.checkAndPerformUpdate(admin);
    assertTrue(status.hasFailed());
    assertEquals(channel.glp("en", "jcmsplugin.collaborativespace.msg.edit.cslicense"), status.getMessage("en"));
    // The space title still equals the root category's name, which shows the failed workspace
    // update left the space untouched.
    assertEquals(rootCat.getName(), cs.getTitle());

    // Renaming the root category takes the same route and fails too. Its message is the licence
    // text prefixed by the linked-data sentence.
    Category renamedRoot = (Category) rootCat.getUpdateInstance();
    renamedRoot.setName("Renamed root");
    assertEquals("The linked data could not be updated: " + channel.glp("en", "jcmsplugin.collaborativespace.msg.edit.cslicense"),
        renamedRoot.checkAndPerformUpdate(admin).getMessage("en"));
  }

  @Test
  public void theRootCategoryIsTaggedWithItsSpace() {
    // The space is stored on its root category as extra info under CollaborativeSpaceID, and
    // getRootCategory returns that very category instance.
    assertSame(cs, rootCat.getExtraInfo("CollaborativeSpaceID"));
    assertSame(rootCat, manager.getRootCategory(cs));
  }

  @Test
  public void membersOnlyReadTheCategoriesOfAPrivateSpaceAfterAnUpdateToo() {
    // The policy becomes private before sub is loaded and before the root's update. The read
    // rights checked afterwards therefore reflect that update. Setting order 3 only serves to make
    // a change to update.
    cs.setAccessPolicy("private");
    Category sub = new Category();
    sub.setName("Minutes");
    sub.setParent(rootCat);
    channel.load(sub);
    Category reordered = (Category) rootCat.getUpdateInstance();
    reordered.setOrder(3);
    assertTrue(reordered.checkAndPerformUpdate(admin).isOK());
    assertFalse(rootCat.canBeReadBy(outsider));
    assertFalse(sub.canBeReadBy(outsider));
    assertTrue(sub.canBeReadBy(member));
  }

  @Test
  public void membersOnlyReadTheContentOfAPrivateSpace() {
    cs.setAccessPolicy("private");
    Content doc = new Content();
    doc.setTitle("Minutes");
    doc.setWorkspace(ws);
    doc.setAuthor(admin);
    channel.load(doc);
    assertTrue(doc.canBeReadBy(member));
    assertFalse(doc.canBeReadBy(outsider));
    // Content readability follows the current policy. Switching back to public makes the same
    // document readable by the outsider without reloading it.
    cs.setAccessPolicy("public");
    assertTrue(doc.canBeReadBy(outsider));
  }

  @Test
  public void theCategoryBrowserSearchesInTheSpace() {
    CategoryBrowserContext ctx = new CategoryBrowserContext(cs, rootCat, Locale.ENGLISH);
    CSSearchCategoryBrowser browser = new CSSearchCategoryBrowser();
    assertTrue(browser.accept(ctx));
    // The URL ends with the root category id both as cids and as id, with ws's id as wrkspc in
    // between.
    assertTrue(browser.getUrl(ctx).endsWith("?cids=" + rootCat.getId() + "&wrkspc=" + ws.getId() + "&id=" + rootCat.getId()));
  }

  @Test
  public void rightsAndUiFlagsFollowTheSpace() {
    assertTrue(manager.canAccess(cs, member));
    assertTrue(manager.canManageCSMembers(admin, ws));
    assertFalse(manager.canManageCSMembers(member, ws));
    assertTrue(manager.canCreateCS(channel.getDefaultAdmin(), false));
    assertFalse(manager.canCreateCS(member, false));
    // Secret access and free signup are an incompatible pair. With secret plus admin signup, the
    // outsider cannot access the space.
    assertFalse(manager.isAccessSignupCompatible("secret", "free"));
    cs.setAccessPolicy("secret");
    cs.setSignupPolicy("admin");
    assertFalse(manager.canAccess(cs, outsider));
  }

  @Test
  public void membershipCountsLeaveTheLeadersOut() {
    // The fixture gives one leader and one member, and the leader is not counted as a member.
    // Adding a second account to the default group brings the member count to 2.
    assertEquals(1, manager.getLeaderCount(ws));
    assertEquals(1, manager.getMemberCount(ws));
    member("second", defaultGroup);
    assertEquals(2, manager.getMemberCount(ws));
  }

  @Test
  public void theSpaceListsAndTreeComeFromTheStoredSpaces() {
    assertSame(cs, manager.getCollaborativeSpace(ws));
    assertTrue(manager.getMemberCollaborativeSpaces(member).contains(cs));
    assertFalse(manager.getMemberCollaborativeSpaces(outsider).contains(cs));
    assertFalse(manager.isSubCollaborativeSpace(cs));
  }

  @Test
  public void selectorsPickSpacesByTextAndPolicy() {
    // The first five characters of the workspace title are enough for the text selector to match.
    // The title must have at least five characters, or substring throws.
    assertTrue(new CollaborativeSpaceTextSelector(ws.getTitle().substring(0, 5)).isSelected(cs));
    assertFalse(new CollaborativeSpaceTextSelector("nothing like it").isSelected(cs));
    assertTrue(new AccessPolicyCollaborativeSpaceSelector("public").isSelected(cs));
    assertFalse(new AccessPolicyCollaborativeSpaceSelector("private").isSelected(cs));
  }
}
