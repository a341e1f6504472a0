// Stand-in for the host's AlertRule (not in the repo): a member's choice of the channels (by name) through
// which the alerts of a domain (null: every domain) reach it.
package com.daldator.jcms.alert;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class AlertRule {

  private final String domain;
  private final Set<String> channelNames = new LinkedHashSet<String>();

  public AlertRule(String domain, String... channelNames) {
    this.domain = domain;
    for (String name : channelNames) {
      this.channelNames.add(name);
    }
  }

  public String getDomain() {
    return domain;
  }

  public Set<String> getChannelNames() {
    return channelNames;
  }

  public boolean matches(Alert alert) {
    return domain == null || domain.equals(alert.getDomain());
  }

  public boolean containsAlertChannel(AlertChannel channel) {
    return channel != null && channelNames.contains(channel.getName());
  }

  /** The rules as a JSON array of {domain, channels}; null for no rules. */
  public static String toJSON(Collection<AlertRule> rules) {
    if (rules == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder("[");
    for (AlertRule rule : rules) {
      sb.append(sb.length() > 1 ? "," : "").append("{\"domain\":").append(rule.domain == null ? "null" : "\"" + rule.domain + "\"")
          .append(",\"channels\":[");
      int i = 0;
      for (String name : rule.channelNames) {
        sb.append(i++ > 0 ? "," : "").append('"').append(name).append('"');
      }
      sb.append("]}");
    }
    return sb.append("]").toString();
  }
}
