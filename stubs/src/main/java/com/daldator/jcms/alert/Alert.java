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

  /** Levels from the lowest; key and label (language key alert.level.<key>) of each. */
  public enum Level {
    INFO, WARNING, ACTION;

    public String getKey() {
      return name().toLowerCase();
    }

    public String getLabel(String lang) {
      return com.daldator.jcms.JcmsUtil.glp(lang, "alert.level." + getKey());
    }

    /** Higher than the other level (any level is higher than none). */
    public boolean isGreaterThan(Level other) {
      return other == null || ordinal() > other.ordinal();
    }
  }

  private static final Map<Member, List<Alert>> sent = Collections.synchronizedMap(new IdentityHashMap<Member, List<Alert>>());

  private String id;
  private Level level;
  private String domain;
  private String name;
  private Data data;
  private Member author;
  private Member recipient;
  private String title;
  private String description;
  private String shortDescription;
  private String message;
  private Map<String, String> params;

  public Alert() {
  }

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
    this.id = com.daldator.jcms.Channel.getChannel().getNewId();
  }

  /** Keeps the alert in its recipient's list (an id is given first). */
  static void keep(Alert alert) {
    if (alert.id == null) {
      alert.id = com.daldator.jcms.Channel.getChannel().getNewId();
    }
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

  public String getId() {
    return id;
  }

  public void setLevel(Level level) {
    this.level = level;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setAuthor(Member author) {
    this.author = author;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getShortDescription() {
    return shortDescription;
  }

  public void setShortDescription(String shortDescription) {
    this.shortDescription = shortDescription;
  }

  /** Deletes the alert (its recipient no longer has it). */
  public void performDelete(Member member) {
    List<Alert> list = sent.get(recipient);
    if (list != null) {
      list.remove(this);
    }
  }

  public String getRecipientId() {
    return recipient == null ? null : recipient.getId();
  }

  /** Forgets the alerts about the data. */
  static void removeAlerts(Data data) {
    synchronized (sent) {
      for (List<Alert> list : sent.values()) {
        list.removeIf(a -> data != null && data.equals(a.getData()));
      }
    }
  }
}
