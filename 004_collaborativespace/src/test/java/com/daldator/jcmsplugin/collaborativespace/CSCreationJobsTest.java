/*
 * Tests the space creation wizard of CreateSpaceHandler step by step, the licence check that
 * refuses finishing and accepting, the request workflow, and the read rights of secret requests.
 * Each test builds a page with parameters, submits a handler, and checks the step, the warning or
 * the stored data, using helpers from CSTestBase.
 */
package com.daldator.jcmsplugin.collaborativespace;

import static org.junit.Assert.*;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;

import generated.CSRequest;

import org.junit.Test;

/** The create-space wizard, creation requests and their secrecy. */
public class CSCreationJobsTest extends CSTestBase {

  /**
   * Looks up, by its virtual id, the model workspace that start-up creates.
   */
  private Workspace model() {
    return channel.getWorkspace("$id.jcmsplugin.collaborativespace.data.model.ws");
  }

  @Test
  public void theInfoStepRefusesAnEmptyOrTakenName() throws Exception {
    // No name is posted, so the handler stays on step 1 and shows the empty-field warning.
    page(channel.getDefaultAdmin(), null, "formStep", "1", "opNext", "true", "model", model().getId(), "description", "d");
    CreateSpaceHandler handler = new CreateSpaceHandler();
    submit(handler);
    assertEquals(1, handler.getFormStep());
    assertEquals(channel.glp("en", "msg.edit.empty-field", channel.glp("en", "jcmsplugin.collaborativespace.create.info.name")), warning());

    // The name of an existing workspace is posted, so step 1 is refused with the name-used
    // warning.
    page(channel.getDefaultAdmin(), null, "formStep", "1", "opNext", "true", "model", model().getId(), "name", ws.getTitle(),
        "description", "d");
    handler = new CreateSpaceHandler();
    submit(handler);
    assertEquals(1, handler.getFormStep());
    assertEquals(channel.glp("en", "msg.workspace-editor.name-used", ws.getTitle()), warning());
  }

  @Test
  public void theModelStepListsTheModels() throws Exception {
    // With no parameters, the wizard starts on the model step, whose choices include the start-up
    // model.
    page(channel.getDefaultAdmin(), null);
    CreateSpaceHandler handler = new CreateSpaceHandler();
    submit(handler);
    assertEquals(CreateSpaceHandler.MODEL_STEP, handler.getFormStep());
    assertTrue(java.util.Arrays.asList(handler.getModelValues()).contains(model().getId()));
  }

  @Test
  public void finishingTheWizardIsRefusedByTheLicence() throws Exception {
    // Finishing as admin is refused by the licence check, so no space is created.
    page(channel.getDefaultAdmin(), null, "formStep", "2", "opFinish", "true", "model", model().getId(), "name", "Brand new space",
        "description", "About it", "accessPolicy", "public", "signupPolicy", "free");
    CreateSpaceHandler handler = new CreateSpaceHandler();
    assertFalse(submit(handler));
    assertNull(handler.getNewCollaborativeSpace());
    assertTrue(warning().contains(channel.glp("en", "jcmsplugin.collaborativespace.msg.edit.cslicense")));

    // With the wfcsrequest workflow and the request workspace property set, a plain member's
    // finish files a CSRequest in ws with status -201. The property is cleared before the
    // assertion, so it is reset even when the assertion fails.
    ws.setTypeWorkflow(CSRequest.class, com.daldator.jcms.WorkflowManager.getInstance().getWorkflow("wfcsrequest"));
    props("$id.CSRequest.workspace", ws.getId());
    page(member, null, "formStep", "2", "opFinish", "true", "model", model().getId(), "name", "Asked space", "description", "d");
    submit(new CreateSpaceHandler());
    props("$id.CSRequest.workspace", "");
    assertEquals(-201, ws.getPublicationSet(CSRequest.class).iterator().next().getPstatus());
  }

  private CSRequest request(Member submitter, String access) {
    CSRequest req = new CSRequest();
    // System.nanoTime keeps each name distinct, so several requests built in one test do not
    // clash.
    req.setName("Requested " + System.nanoTime());
    req.setTitle(req.getName());
    req.setAccessPolicy(access);
    req.setSignupPolicy("free");
    req.setModel(model().getId());
    req.setAuthor(submitter);
    req.setWorkspace(channel.getDefaultWorkspace());
    req.setPstatus(-201);
    channel.load(req);
    return req;
  }

  @Test
  public void acceptingARequestIsRefusedByTheLicenceAndRejectingItAlertsTheSubmitter() {
    CSRequest req = request(member, "public");
    CSRequest accepted = (CSRequest) req.getUpdateInstance();
    // The accepted copy uses status 60 and fails on the licence; the rejected copy below uses 50,
    // succeeds and alerts the submitter.
    accepted.setPstatus(60);
    ControllerStatus status = accepted.checkAndPerformUpdate(channel.getDefaultAdmin());
    assertTrue(status.hasFailed());
    assertEquals(channel.glp("en", "jcmsplugin.collaborativespace.msg.edit.cslicense"), status.getMessage("en"));

    CSRequest rejected = (CSRequest) req.getUpdateInstance();
    rejected.setPstatus(50);
    assertTrue(rejected.checkAndPerformUpdate(channel.getDefaultAdmin()).isOK());
    assertTrue(alerts(member).contains("cs-creation-rejected-submitter"));
  }

  @Test
  public void aSecretRequestIsHiddenFromOthers() {
    // A secret request is readable by its submitter only, not by an outsider or the default group;
    // a public request is readable by the outsider.
    CSRequest secret = request(member, "secret");
    assertTrue(secret.canBeReadBy(member));
    assertFalse(secret.canBeReadBy(outsider));
    assertFalse(secret.canBeReadBy(defaultGroup));
    assertTrue(request(member, "public").canBeReadBy(outsider));
  }
}
