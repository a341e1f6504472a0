// Stand-in for the host's MailMessage (not in the repo): a mail with an origin and member recipients; send runs
// the mail policy filters and keeps the mail (getSentMailList) unless one refuses it.
package com.daldator.jcms.mail;

import com.daldator.jcms.Member;
import com.daldator.jcms.policy.BasicMailPolicyFilter;
import com.daldator.jcms.policy.PolicyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MailMessage {

  private static final List<MailMessage> sent = Collections.synchronizedList(new ArrayList<MailMessage>());

  private final String origin;
  private final Set<Member> toMember = new LinkedHashSet<Member>();

  public MailMessage(String origin) {
    this.origin = origin;
  }

  public String getOrigin() {
    return origin;
  }

  public Set<Member> getToMember() {
    return toMember;
  }

  public void addToMember(Member member) {
    toMember.add(member);
  }

  /** Sends the mail unless a mail policy filter refuses it; true when sent. */
  public boolean send(HashMap<String, Object> params) {
    for (BasicMailPolicyFilter f : PolicyManager.getInstance().getPolicyFilters(BasicMailPolicyFilter.class)) {
      if (!f.beforeSendMail(this, params)) {
        return false;
      }
    }
    sent.add(this);
    return true;
  }

  public static List<MailMessage> getSentMailList() {
    return sent;
  }

  // ---- A mail written field by field (used by the smartphone plug-in)

  private Member from;
  private String to;
  private String subject;
  private final List<java.io.File> files = new ArrayList<java.io.File>();

  public MailMessage() {
    this(null);
  }

  public void setFrom(Member from) {
    this.from = from;
  }

  /** The recipients' addresses (the one set, here). */
  public String[] getTo() {
    return to == null ? new String[0] : new String[] { to };
  }

  public void setTo(String to) {
    this.to = to;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  /** Attaches the file (none for null). */
  public void addFile(java.io.File file) {
    if (file != null) {
      files.add(file);
    }
  }

  public List<java.io.File> getFiles() {
    return files;
  }

  /**
   * The HTML content is the JSP rendered for the member in the language with the parameters; the stand-in runs no
   * JSP, so the mail has no content.
   */
  public void setContentHtmlFromJsp(String jsp, Member member, String lang, java.util.Map<String, Object> params,
      java.util.Map<String, Object> requestAttributes) {
  }

  public boolean send() {
    return send(new HashMap<String, Object>());
  }

  // ---- A fetched mail (received by the site): the mail policy filters' fetchMessage see it first

  private com.daldator.jcms.workspace.Workspace workspace;
  private final List<Part> temporaryMultiparts = new ArrayList<Part>();

  /** A part of a fetched mail, kept in a temporary file. */
  public static class Part {
    public String contentType;
    public java.io.File file;
    public String filename;

    public Part(String contentType, java.io.File file, String filename) {
      this.contentType = contentType;
      this.file = file;
      this.filename = filename;
    }
  }

  public List<Part> getTemporaryMultiparts() {
    return temporaryMultiparts;
  }

  public void addTemporaryMultipart(Part part) {
    temporaryMultiparts.add(part);
  }

  /** The workspace the mail was sent to. */
  public com.daldator.jcms.workspace.Workspace getWorkspace() {
    return workspace;
  }

  public void setWorkspace(com.daldator.jcms.workspace.Workspace workspace) {
    this.workspace = workspace;
  }

  /** The member who sent the mail. */
  public Member getFromMember() {
    return from;
  }

  /** The member the mail acts for: its sender. */
  public Member getAuthor() {
    return from;
  }

  /** The key a member's mails to the site carry after the '+' of the address (local+KEY@domain). */
  public static String getAuthKey(Member member) {
    return member == null ? null
        : com.daldator.util.Util.cryptMD5(member.getId() + com.daldator.jcms.Channel.getChannel().getProperty("mail.auth-key.secret", ""));
  }

  /** Whether the recipient address carries the sender's key. */
  public boolean checkAuthKey() {
    String key = getAuthKey(from);
    int plus = to == null ? -1 : to.indexOf('+');
    int at = to == null ? -1 : to.indexOf('@', plus);
    return key != null && plus >= 0 && key.equals(to.substring(plus + 1, at < 0 ? to.length() : at));
  }

  /** Hands the fetched mail to each mail policy filter (fetchMessage) in order; false when one consumed it. */
  public boolean fetch(java.util.Map<String, Object> params) {
    boolean accept = true;
    for (BasicMailPolicyFilter f : PolicyManager.getInstance().getPolicyFilters(BasicMailPolicyFilter.class)) {
      accept = f.fetchMessage(this, accept, params);
    }
    return accept;
  }
}
