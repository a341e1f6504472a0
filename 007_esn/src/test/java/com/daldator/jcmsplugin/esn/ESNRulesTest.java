package com.daldator.jcmsplugin.esn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Member;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.handler.AllMemberQueryHandler;

import java.util.Arrays;

import org.junit.Test;

/** The rules and branches the jobs rest on. */
public class ESNRulesTest extends ESNTestBase {

  /** The extended member search is left out when the page blocks it or the result is over the limit. */
  @Test
  public void extendedSearchLimits() throws Exception {
    // jobs left out of the member index: only the extended search finds them
    props("jcmsplugin.esn.mbr-index.MemberJob", "false");
    String title = "Diver" + System.nanoTime();
    job(carol, title, date(2001), null).performCreate(carol);

    PageMock.open(alice, "searchInMembers", "true");
    channel.getCurrentServletRequest().setAttribute("jcmsplugin.esn.extend-search", Boolean.FALSE);
    AllMemberQueryHandler qh = new AllMemberQueryHandler();
    qh.setText(title);
    assertFalse(qh.getResultSet().contains(carol));
    // a later member query of the same request is extended again
    channel.getCurrentServletRequest().removeAttribute("jcmsplugin.esn.extend-search");
    qh = new AllMemberQueryHandler();
    qh.setText(title);
    assertTrue(qh.getResultSet().contains(carol));

    props("jcmsplugin.esn.mbr-extended-search-limit", "0");
    PageMock.open(alice, "searchInMembers", "true");
    qh = new AllMemberQueryHandler();
    qh.setText(alice.getName());
    assertEquals(1, qh.getResultSet().size());
  }

  /** Without connection requests, a connection is told to the account added; a follow, when asked. */
  @Test
  public void connectionAndFollowerAlerts() throws Exception {
    esn.connectMember(alice, bob);
    assertTrue(alerts(bob).isEmpty());
    props("jcmsplugin.esn.connection-request.enabled", "false");
    esn.connectMember(alice, carol);
    assertEquals(Arrays.asList("connection"), alerts(carol));

    Member dave = member("Dave");
    esn.followMember(dave, alice);
    assertTrue(alerts(dave).isEmpty());
    props("jcmsplugin.esn.follower-notification", "true");
    Member erin = member("Erin");
    esn.followMember(erin, alice);
    assertEquals(Arrays.asList("follower"), alerts(erin));
  }

  /** Who may edit a member: itself, admins, workspace admins with the ACL, members connected to a contact. */
  @Test
  public void editRights() throws Exception {
    assertTrue(esn.canEdit(alice, alice, null));
    assertFalse(esn.canEdit(alice, bob, ws));
    assertTrue(esn.canEdit(channel.getDefaultAdmin(), bob, null));
    alice.getAclSet().add("admin-ws/member-edit");
    assertTrue(esn.canEdit(alice, bob, ws));
    assertFalse(esn.canEdit(alice, bob, null));

    Member dan = contact("Dan");
    assertFalse(esn.canEdit(carol, dan, null));
    esn.connectMember(carol, dan);
    assertTrue(esn.canEdit(carol, dan, null));
  }

  /** A link needs a URL; the known link domains come from the properties. */
  @Test
  public void linkRules() throws Exception {
    post(alice, EditMemberLinkHandler.class, "opCreate", "true", "title", "Blog", "url", "");
    assertEquals("The link needs a URL.", warning());
    assertTrue(esn.getMemberLinkList(alice).isEmpty());

    props("jcmsplugin.esn.member-link.domain-label.gh", "github.com", "jcmsplugin.esn.member-link.domain-label.gh.label", "Git Hub");
    EditMemberLinkHandler h = post(alice, EditMemberLinkHandler.class);
    assertEquals("[{\"domain\":\"github.com\",\"label\":\"Git Hub\"}]", h.getUrlDomainLabelJson());
  }
}
