/*
 * Tests of how a member gets into and out of a space: free and request-based signup, leaving,
 * invitations, enrolment, editing a member's groups, following and recommending. Each test uses
 * the CSTestBase fixtures (the space cs, its workspace ws, admin, member, outsider, the default
 * and followers groups, and manager). A test either drives a form handler, calling page before
 * each submit, or calls the manager directly. It then checks group membership and the alerts each
 * account received.
 */
package com.daldator.jcmsplugin.collaborativespace;

import static org.junit.Assert.*;

import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;

import generated.CSSignupRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Joining, signup requests, leaving, invitations, enrolment, member groups, following, recommending. */
public class CSMembershipJobsTest extends CSTestBase {

  @Test
  public void freeSignupJoinsTheDefaultAndFollowersGroupsAndAlertsTheAdmins() throws Exception {
    // Submitting returns true. With no request step in between, the outsider ends up in both the
    // default group and the followers group, and the admin gets a join alert.
    page(outsider, ws, "opSignup", "true");
    assertTrue(submit(new SignupHandler()));
    assertTrue(outsider.belongsToGroup(defaultGroup));
    assertTrue(outsider.belongsToGroup(followers));
    assertTrue(alerts(admin).contains("join"));
  }

  @Test
  public void requestSignupCreatesASubmittedRequestThatAcceptingTurnsIntoMembership() throws Exception {
    // Once the policy is request, signup creates a pending CSSignupRequest instead of membership.
    // The next asserts check exactly one pending item, a signup-request alert and no default group
    // yet.
    cs.setSignupPolicy("request");
    manager.signup(cs, outsider);
    List<CSSignupRequest> pending = manager.getSignupList(ws);
    assertEquals(1, pending.size());
    assertTrue(manager.hasAlreadySignup(ws, outsider));
    assertTrue(alerts(admin).contains("signup-request"));
    assertFalse(outsider.belongsToGroup(defaultGroup));

    // The listed request is changed through its update instance. The checked update by admin
    // therefore runs its controllers, and setting pstatus to 60 on that path is what gives the
    // outsider membership.
    CSSignupRequest req = (CSSignupRequest) pending.get(0).getUpdateInstance();
    req.setPstatus(60);
    assertTrue(req.checkAndPerformUpdate(admin).isOK());
    // Membership is read back from the channel by id. The three asserts together show that the
    // request turns into membership, alerts the outsider and leaves the pending list.
    assertTrue(channel.getMember(outsider.getId()).belongsToGroup(defaultGroup));
    assertTrue(alerts(outsider).contains("signup-accepted"));
    assertTrue(manager.getSignupList(ws).isEmpty());
  }

  @Test
  public void leavingRemovesEveryGroupOfTheSpaceAndAlertsTheAdmins() {
    // showUnsignup must hold for a plain member. After unsignup, that member belongs to no group
    // of ws at all.
    assertTrue(manager.showUnsignup(ws, member));
    manager.unsignup(member, ws);
    assertFalse(member.belongsToWorkspace(ws));
    assertTrue(alerts(admin).contains("unsignup"));
  }

  @Test
  public void anInvitationIsSentThenAccepted() throws Exception {
    page(admin, ws, "opSend", "true", "members", outsider.getId(), "message", "Welcome");
    assertTrue(submit(new SendInvitationHandler()));
    List<CSInvitation> invitations = manager.getInvitationList(ws, outsider);
    assertEquals(1, invitations.size());
    assertTrue(alerts(outsider).contains("invitation"));

    // The outsider answers the single invitation with status 1. The final assert checks that this
    // status reads back as CSInvitation.ACCEPTED.
    page(outsider, ws, "invitation", invitations.get(0).getId(), "status", "1");
    submit(new ProcessInvitationHandler());
    assertTrue(channel.getMember(outsider.getId()).belongsToGroup(defaultGroup));
    assertEquals(CSInvitation.ACCEPTED, manager.getInvitationList(ws, outsider).get(0).getStatus());
  }

  @Test
  public void enrolmentPutsTheMembersInTheSpaceAndTellsThem() throws Exception {
    page(admin, ws, "opEnroll", "true", "members", outsider.getId(), "notification", "true");
    submit(new EnrollMembersHandler());
    assertTrue(channel.getMember(outsider.getId()).belongsToGroup(defaultGroup));
    assertTrue(alerts(outsider).contains("enrollment"));
  }

  @Test
  public void editingAMembersGroupsRemovesTheGroupsNotSubmitted() throws Exception {
    // Only followers is posted in gids, so the default group, which was not posted, is taken from
    // the member.
    page(admin, ws, "opUpdate", "true", "id", member.getId(), "gids", followers.getId());
    submit(new CSEditMemberHandler());
    Member m = channel.getMember(member.getId());
    assertTrue(m.belongsToGroup(followers));
    assertFalse(m.belongsToGroup(defaultGroup));
  }

  @Test
  public void followingAndUnfollowing() throws Exception {
    // The member may follow and the outsider may not. unfollow returns true when it removes a
    // follow, and it takes the member out of followers.
    assertFalse(manager.canFollow(cs, outsider));
    assertTrue(manager.canFollow(cs, member));
    page(member, ws, "opFollow", "true");
    submit(new FollowSpaceHandler());
    assertTrue(manager.follows(cs, member));
    assertTrue(manager.unfollow(cs, member));
    assertFalse(member.belongsToGroup(followers));
  }

  @Test
  public void aRecommendationAlertsOnlyTheRecipientsOutsideTheSpace() throws Exception {
    page(member, ws, "csId", cs.getId(), "members", outsider.getId(), "message", "See this", "opSend", "true");
    submit(new RecommendationHandler());
    assertTrue(alerts(outsider).contains("recommendation"));
    // A direct recommendation to someone already in the space sends no recommendation alert,
    // unlike the one to the outsider above.
    manager.recommend(cs, admin, Arrays.asList(member), "again");
    assertFalse(alerts(member).contains("recommendation"));
  }
}
