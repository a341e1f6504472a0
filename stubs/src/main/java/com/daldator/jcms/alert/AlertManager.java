// Stand-in for the host's AlertManager (not in the repo): the alert channels the descriptors declare, and the
// unread alerts of a member: those kept (Alert.getAlertList), as nothing here marks an alert read.
package com.daldator.jcms.alert;

import com.daldator.jcms.Member;

import java.util.LinkedHashMap;
import java.util.Map;

public class AlertManager {

  private static final AlertManager instance = new AlertManager();

  private final Map<String, AlertChannel> channels = new LinkedHashMap<String, AlertChannel>();

  public static AlertManager getInstance() {
    return instance;
  }

  public void addAlertChannel(AlertChannel channel) {
    channels.put(channel.getName(), channel);
  }

  public AlertChannel getAlertChannel(String name) {
    return channels.get(name);
  }

  /** The stand-in marks no alert read: every alert kept for the member is unread. */
  public int getUnreadAlertCount(Member member) {
    return Alert.getAlertList(member).size();
  }

  /** The highest level of the member's unread alerts, null when there is none. */
  public Alert.Level getMaxUnreadAlertLevel(Member member) {
    Alert.Level max = null;
    for (Alert alert : Alert.getAlertList(member)) {
      if (alert.getLevel() != null && alert.getLevel().isGreaterThan(max)) {
        max = alert.getLevel();
      }
    }
    return max;
  }

  /** Sends a kept alert through each channel a rule of its recipient names (when the channel serves the recipient). */
  public void dispatch(Alert alert) {
    Member recipient = alert.getRecipient();
    for (AlertRule rule : recipient.getAlertRuleSet()) {
      if (!rule.matches(alert)) {
        continue;
      }
      for (String name : rule.getChannelNames()) {
        AlertChannel channel = channels.get(name);
        if (channel != null && channel.isAvailable(recipient)) {
          channel.send(alert);
        }
      }
    }
  }

  /** The alerts kept about the data, whoever got them. */
  public java.util.List<Alert> getAlertList(com.daldator.jcms.Data data) {
    java.util.List<Alert> list = new java.util.ArrayList<Alert>();
    for (Member m : Alert.getRecipientList()) {
      for (Alert a : Alert.getAlertList(m)) {
        if (data != null && data.equals(a.getData())) {
          list.add(a);
        }
      }
    }
    return list;
  }

  /** Deletes the alerts kept about the data. */
  public void deleteAlerts(com.daldator.jcms.Data data) {
    Alert.removeAlerts(data);
  }
}
