// Stand-in for the host's Alert (not in the repo): an alert sent to one recipient; the sent alerts are
// kept per recipient (getAlertList) where a page, a test or a run can read them.
package com.daldator.jcms.alert;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Alert {

  public enum Level { INFO, WARNING, ACTION }

  private static final Map<Member, List<Alert>> sent = Collections.synchronizedMap(new IdentityHashMap<Member, List<Alert>>());

  private final Level level;
  private final String domain;
  private final String name;
  private final Data data;
  private final Member author;
  private final Member recipient;
  private final String title;
  private final String description;
  private final String message;
  private final Map<String, String> params;

  public Alert(Level level, String domain, String name, Data data, Member author, Member recipient, String title,
      String description, String message, Map<String, String> params) {
    this.level = level;
    this.domain = domain;
    this.name = name;
    this.data = data;
    this.author = author;
    this.recipient = recipient;
    this.title = title;
    this.description = description;
    this.message = message;
    this.params = params;
  }

  /** Keeps the alert in its recipient's list. */
  static void keep(Alert alert) {
    sent.computeIfAbsent(alert.recipient, r -> Collections.synchronizedList(new ArrayList<Alert>())).add(alert);
  }

  /** The alerts sent to this recipient (the same member object), oldest first. */
  public static List<Alert> getAlertList(Member recipient) {
    List<Alert> list = sent.get(recipient);
    return list == null ? new ArrayList<Alert>() : new ArrayList<Alert>(list);
  }

  /** Every recipient that got an alert. */
  public static List<Member> getRecipientList() {
    synchronized (sent) {
      return new ArrayList<Member>(sent.keySet());
    }
  }

  public Level getLevel() {
    return level;
  }

  public String getDomain() {
    return domain;
  }

  public String getName() {
    return name;
  }

  public Data getData() {
    return data;
  }

  public Member getAuthor() {
    return author;
  }

  public Member getRecipient() {
    return recipient;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getMessage() {
    return message;
  }

  public Map<String, String> getParams() {
    return params;
  }
}
