package com.daldator.jcmsplugin.collaborativespace;

import static org.junit.Assert.*;

import com.daldator.jcms.workspace.Workspace;

import org.junit.Test;

/** the start-up creates the model workspace, its groups, portlets and space, and saves their virtual ids. */
public class CSBootTest extends CSTestBase {

  @Test
  public void startUpCreatesTheModelSpace() {
    Workspace model = channel.getWorkspace("$id.jcmsplugin.collaborativespace.data.model.ws");
    assertNotNull(model);
    assertTrue(model.isModel());
    assertEquals("Space model", model.getTitle());
    assertNotNull(manager.getCollaborativeSpace(model));
  }
}
