/*
 * Builds the alert sent when a member recommends a collaborative space to others. It is an
 * action-level alert of type "recommendation", tied to the space and the sender. It carries one
 * message in wiki markup for every recipient and skips members already in the space's workspace.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;

import generated.CollaborativeSpace;

import java.text.MessageFormat;
import java.util.Collection;

import org.apache.log4j.Logger;

public class RecommendationAlertBuilder extends AlertBuilder {
  
  private static final Logger LOGGER = Logger.getLogger(RecommendationAlertBuilder.class);

  
  // /////////////////////
  // Constants
  protected static final String RECOMMENDATION_ALERT = "recommendation";
  
  // /////////////////////
  // Instance fields
  private String message;
  private CollaborativeSpace cs;
  
  private RecommendationAlertBuilder(Alert.Level level, String pluginKey, String alertType) {
    super(level, pluginKey, alertType);
  }
  
  public RecommendationAlertBuilder(CollaborativeSpace collaborativeSpace, Member sender, Collection<Member> recipientColl, String message) {
    super(Alert.Level.ACTION, "jcmsplugin-collaborativespace", RECOMMENDATION_ALERT, collaborativeSpace, sender);
    this.cs = collaborativeSpace;
    this.message = message;
  }

  public boolean isRecipient(Member m) {
    // Members already in the workspace get no alert and everyone else does, so the decision
    // depends only on workspace membership.
    if (m.belongsToWorkspace(cs.getWorkspace())) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("Member \"{0}\" already belongs to workspace \"{1}\". Skip recommendation.", m, cs.getWorkspace()));
      }
      return false;
    }
    else {
      return true;
    }
  }

  public String getMessage(Member m) {
    return message;
  }
  
  public String getMessageMarkup() {
    return "wiki";
  }
}
