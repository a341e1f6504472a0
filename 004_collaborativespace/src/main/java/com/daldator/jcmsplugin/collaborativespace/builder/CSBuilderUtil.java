package com.daldator.jcmsplugin.collaborativespace.builder;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.jcmsplugin.collaborativespace.CreateSpaceHandler;
import com.daldator.util.Util;

import generated.CSRequest;
import generated.CollaborativeSpace;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Static helpers for CSBuilder: handler validation checks, lookup of a created space, and a
 * temporary CSRequest workflow switch with its restore.
 */
public final class CSBuilderUtil {

  private static final Logger  LOGGER  = Logger.getLogger(CSBuilderUtil.class);
  private static final Channel CHANNEL = Channel.getChannel();

  /**
   * Assert a FormHandler validate method result corresponds to a <code>validated</code> boolean state.
   *
   * When <code>validated</code> is true and <code>formHandler.validate()</code> fails, an
   * {@link IllegalArgumentException} is thrown.
   *
   * @param formHandler
   * @param validated
   */
  public static void assertHandlerValidated(final JcmsFormHandler formHandler, final boolean validated) throws IOException {
    assertHandlerValidated("", formHandler, validated);
  }

  /**
   * Assert a FormHandler validate method result corresponds to a <code>validated</code> boolean state.
   *
   * When <code>validated</code> is true and <code>formHandler.validate()</code> fails, an
   * {@link IllegalArgumentException} is thrown.
   *
   * @param startMsg
   *          A prefix for the error message thrown with the {@link IllegalArgumentException}.
   * @param formHandler
   * @param validated
   */
  public static void assertHandlerValidated(final String startMsg, final JcmsFormHandler formHandler, final boolean validated) throws IOException {
    if (formHandler == null) {
      throw new IllegalArgumentException("formHandler argument must not be null.");
    }

    // validate() always runs, for its side effects. When validated is false, its result is
    // ignored.
    boolean csValidated = formHandler.validate();
    if (validated && !csValidated) {
      final String msgListAsString = getMsgListAsString(formHandler);
      String message = Util.getString(startMsg, "");
      if (Util.notEmpty(startMsg)) {
        message += ". ";
      }
      // The available name is only read from a CreateSpaceHandler. Other handler types leave it
      // empty.
      message += MessageFormat.format("Cannot create space / request ''{0}'': unexpected {1}.validate() value. ",
          (formHandler instanceof CreateSpaceHandler) ? ((CreateSpaceHandler) formHandler).getAvailableName() : "",
          formHandler.getClass().getSimpleName());

      if (Util.notEmpty(msgListAsString)) {
        message += ("Message list: \n");
        message += (msgListAsString);
        message += ("\n");
      }

      throw new IllegalArgumentException(message);
    }
  }

  /**
   * @param context
   * @return A toString content of the message list in the given {@link JcmsContext}.
   */
  public static String getMsgListAsString(final JcmsContext context) {
    // Messages are read from the request of the given context.
    final List<JcmsMessage> messages = JcmsContext.getMsgList(context.getRequest());
    StringBuilder sb = new StringBuilder();
    if (messages != null) {
      final Iterator<JcmsMessage> it = messages.iterator();
      while (it.hasNext()) {
        JcmsMessage next = it.next();
        // A null entry stops the listing, and any messages after it are left out.
        if (next == null) {
          break;
        }
        // Each line reads "- [level] id : message". The id part is omitted when the id is empty.
        sb.append("- [" + next.getLevel() + "] " + ((Util.notEmpty(next.getId()) ? (next.getId() + " ") : "") + ": " + next.getMessage()));
        if (it.hasNext()) {
          sb.append("\n");
        }
      }
    }

    return sb.toString();
  }

  public static CollaborativeSpace findSpaceByName(final CreateSpaceHandler csHandler) {
    // clone() gives a shallow copy, so the selector runs on a copy and not on the channel's set.
    final TreeSet<CollaborativeSpace> sortedCS = (TreeSet<CollaborativeSpace>) CHANNEL.getDataSet(CollaborativeSpace.class).clone();
    final Collection<CollaborativeSpace> info = JcmsUtil.applyDataSelector(new TreeSet<CollaborativeSpace>(sortedCS), new CSTitleSelector(csHandler));
    // Returns the first match in set order, or null when nothing matches.
    return Util.notEmpty(info) ? (CollaborativeSpace) Util.getFirst(info) : null;
  }

  /**
   * Init the CSRequest workflow and return its initial state for later restore.
   *
   * The restore is done with {@linkplain #restoreCSRequestWorkflow(CSRequestInit)}.
   *
   * @return the initial state of the CSRequest storage workspace workflow
   */
  public static CSRequestInit initCSRequestWorkflow() {
    CSRequestInit init = new CSRequestInit();
    final Workspace storageWorkspace = CSManager.getInstance().getCSRequestWorkspace();
    if (storageWorkspace == null) {
      throw new IllegalStateException("No CSRequest storage workspace could be retrieved under virtual id \"$id.CSRequest.workspace\"");
    }

    final Workflow currentWorkflow = storageWorkspace.getWorkflow(CSRequest.class);
    if (currentWorkflow == null) {
      throw new IllegalStateException("The CSRequest storage workspace's workflow must not be null.");
    }

    final String currentStateId = currentWorkflow.getId();
    // The workflow is switched only when it differs. The init object then records the previous id
    // so restore can put it back. If it is already "wfcsrequest", changed stays false and restore
    // does nothing.
    if (!currentStateId.equals("wfcsrequest")) {
      init.setStorageWorkspace(storageWorkspace);
      init.setChanged(true);
      init.setWfBackup(currentStateId);
      updateWorkspaceTypeWorkflow(storageWorkspace, CSRequest.class, "wfcsrequest");
    }
    return init;
  }

  /**
   * Restore a CSRequest WF to its initial state.
   *
   * @param init
   */
  public static void restoreCSRequestWorkflow(final CSRequestInit init) {
    if (init.isChanged()) {
      updateWorkspaceTypeWorkflow(init.getStorageWorkspace(), CSRequest.class, init.getWfBackup());
    }
  }

  private static void updateWorkspaceTypeWorkflow(final Workspace storageWorkspace, final Class<? extends Publication> storageType,
      final Object newWorkflow) {
    // Edits a cloned type map on an update instance, so the map read from the workspace is not
    // modified in place.
    final Workspace workspaceUpInst = (Workspace) storageWorkspace.getUpdateInstance();

    final HashMap<Object, Object> typeMap = (HashMap<Object, Object>) workspaceUpInst.getTypeMap().clone();
    // A null workflow removes the type entry instead of storing null.
    if (newWorkflow == null) {
      typeMap.remove(storageType);
    } else {
      typeMap.put(storageType, newWorkflow);
    }
    workspaceUpInst.setTypeMap(typeMap);
    // The update is checked and performed as the default admin. A refused check throws.
    final ControllerStatus cs = workspaceUpInst.checkUpdate(CHANNEL.getDefaultAdmin());
    if (cs.isOK()) {
      workspaceUpInst.performUpdate(CHANNEL.getDefaultAdmin());
    } else {
      throw new IllegalStateException("Could not update Workspace to set up the chosen type [" + storageType.getSimpleName() + "] & workflow [" + newWorkflow
          + "]. ControllerStatus returned : " + cs.getMessage(CHANNEL.getLanguage()));
    }
  }
}
