// Stand-in for the host's AlertBuilder (not in the repo): builds one alert (level, domain, name, data,
// author) per recipient that isRecipient accepts, with texts from the language keys
// alert.<domain>.<name>.title / .description / .short-description, keeps it (Alert.getAlertList) and sends it
// through the alert channels its recipient's rules name (AlertManager.dispatch).
package com.daldator.jcms.alert;

import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AlertBuilder {

  protected Alert.Level level;
  protected String domain;
  protected String name;
  protected Data data;
  protected Member author;

  public AlertBuilder(Alert.Level level, String domain, String name, Data data, Member author) {
    this.level = level;
    this.domain = domain;
    this.name = name;
    this.data = data;
    this.author = author;
  }

  public AlertBuilder(Alert.Level level, String domain, String name) {
    this(level, domain, name, null, null);
  }

  protected String getTitlePropName() {
    return "alert." + domain + "." + name + ".title";
  }

  protected String getDescriptionPropName() {
    return "alert." + domain + "." + name + ".description";
  }

  protected String getShortDescriptionPropName() {
    return "alert." + domain + "." + name + ".short-description";
  }

  /** Only a member other than the author. */
  public boolean isRecipient(Member user) {
    return user != null && !user.equals(author);
  }

  public String getMessage(Member recipient) {
    return null;
  }

  public String getMessageMarkup() {
    return "text";
  }

  /** Parameters of the alert for this recipient, in the format the alert is shown in (the kept alert: "html"). */
  protected void addParams(Member user, Map<String, String> params, String format) {
  }

  /** Sends the alert to one member, when isRecipient accepts it. */
  public void sendAlert(Member recipient) {
    sendAlert(java.util.Collections.singleton(recipient));
  }

  /** Sends the alert to every recipient isRecipient accepts. */
  public void sendAlert(Set<Member> recipients) {
    for (Member recipient : recipients) {
      if (!isRecipient(recipient)) {
        continue;
      }
      String lang = recipient.getLanguage();
      String msg = getMessage(recipient);
      Map<String, String> params = new LinkedHashMap<String, String>();
      addParams(recipient, params, "html");
      Alert alert = new Alert(level, domain, name, data, author, recipient, JcmsUtil.glp(lang, getTitlePropName()),
          JcmsUtil.glp(lang, getDescriptionPropName()), msg, params);
      alert.setShortDescription(JcmsUtil.glp(lang, getShortDescriptionPropName()));
      // The channels send it before it is kept: what they count of the recipient's alerts is without it
      AlertManager.getInstance().dispatch(alert);
      Alert.keep(alert);
    }
  }

  /** An alert about the data, with no author. */
  public AlertBuilder(Alert.Level level, String domain, String name, Data data) {
    this(level, domain, name, data, null);
  }

  /** Sends the alert to every recipient isRecipient accepts. */
  public void sendAlert(java.util.Collection<Member> recipients) {
    sendAlert(new java.util.LinkedHashSet<Member>(recipients));
  }

  /** The alert's description for the recipient, in its language; null when the language has none. */
  public String getDescription(Member recipient) {
    return JcmsUtil.glpNoDefault(recipient == null ? null : recipient.getLanguage(), getDescriptionPropName());
  }
}
