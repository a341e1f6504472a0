/*
 * Handles the edit form for a MemberLink by trying create, then update, then delete, each as a
 * validate step followed by a perform step; the first operation that validates decides the result.
 * Request values arrive through the setters, and title, url and description are HTML-escaped
 * there. For each field, a getAvailable* method picks the stored value from the link loaded by
 * setId when the form left that field out, and the request value otherwise. setFields copies these
 * values into workingData, which the perform step then writes. getUrlDomainLabelJson separately
 * turns domain/label channel properties into a JSON list.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.EditDataHandler;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class EditMemberLinkHandler extends EditDataHandler {

  public static final String REVISION = "$Revision$";

  @Override
  public boolean processAction() throws IOException {
    // The parent's checks run first; if they reject the request, no operation is attempted.
    if (!super.processAction()) {
      return false;
    }
    // Try Create
    if (validateCreate()) {
      return performCreate();
    }

    // A rejected create may have left its new MemberLink in workingData; it is detached from the
    // Hibernate session before the update is tried.
    releaseWorkingData();

    // Try Update
    if (validateUpdate()) {
      return performUpdate();
    }

    // Likewise detaches the instance built by a rejected update before the delete is tried.
    releaseWorkingData();

    // Try Delete
    if (validateDelete()) {
      return performDelete();
    }
	    
    return false;
  }

  /**
   * Builds a fresh MemberLink filled through setFields and keeps it in workingData even when
   * checkCreate fails, so releaseWorkingData can evict it.
   */
  public boolean validateCreate() throws IOException {
    if (!opCreate) {
      return false;
    }

    workingData = new MemberLink();
    setFields(workingData);

    if (!processStatus(workingData.checkCreate(loggedMember, getControllerContext()))) {
      return false;
    }

    return true;
  }

  public boolean performCreate() throws IOException {
    workingData.performCreate(loggedMember);
    return true;
  }

  public boolean validateUpdate() throws IOException {
    if (!opUpdate) {
      return false;
    }

    // memberLink is null when setId found no MemberLink for the id or was never called, so a
    // bad-id warning names the id.
    if (memberLink == null) {
      setWarningMsg(glp("msg.edit.bad-id", id));
      return false;
    }

    // The update is built on the instance returned by getUpdateInstance, then filled with the
    // merged field values.
    workingData = (MemberLink) memberLink.getUpdateInstance();
    setFields(workingData);

    if (!processStatus(workingData.checkUpdate(loggedMember, getControllerContext()))) {
      return false;
    }

    return true;
  }

  public boolean performUpdate() throws IOException {
    workingData.performUpdate(loggedMember);
    return true;
  }

  public boolean validateDelete() throws IOException {
    if (!opDelete) {
      return false;
    }

    // Unlike update, a missing link makes delete fail without a warning.
    if (memberLink == null) {
      return false;
    }

    // Delete checks and removes the loaded memberLink itself; workingData and setFields play no
    // part.
    if (!processStatus(memberLink.checkDelete(loggedMember, getControllerContext()))) {
      return false;
    }

    return true;
  }

  public boolean performDelete() throws IOException {
    memberLink.performDelete(loggedMember);
    return true;
  }

  /**
   * Set by validateCreate or validateUpdate and read by performCreate or performUpdate, so a
   * perform call is only meaningful after its validate call returned true.
   */
  protected MemberLink workingData;

  protected void releaseWorkingData() {
    if (workingData == null) {
      return;
    }
    HibernateUtil.evict(workingData);
  }

  public Class getDataClass() {
    return MemberLink.class;
  }

  public void setFields(Data data) {
    // The five fields below take their merged values, so an update whose form omits a field keeps
    // the stored value for it.
    super.setFields(data);
    MemberLink memberLink = (MemberLink) data;

    memberLink.setAuthor(getAvailableAuthor());
    memberLink.setTitle(getAvailableTitle());
    memberLink.setUrl(getAvailableUrl());
    memberLink.setDescription(getAvailableDescription());
    memberLink.setOrder(getAvailableOrder());
  }

  protected MemberLink memberLink;

  public void setId(String id) {
    this.id = id;
    // this.id is kept even on a miss, but super.setId only runs when the id resolves to a
    // MemberLink; an id of another type leaves memberLink null.
    memberLink = (MemberLink) channel.getData(MemberLink.class, id);
    if (memberLink != null) {
      super.setId(id);
    }
  }

  protected String title = "";

  public void setTitle(String title) {
    this.title = Util.escapeHtml(title);
  }

  public String getAvailableTitle() {
    // Example: an update form without a title field returns the stored title, while one with a
    // title returns the escaped request value; a create always returns the request value, which
    // defaults to an empty string.
    if (memberLink != null && isFieldMissing("title")) {
      return memberLink.getTitle();
    }
    return title;
  }

  protected String url = "";

  public void setUrl(String url) {
    this.url = Util.escapeHtml(url);
  }

  public String getAvailableUrl() {
    if (memberLink != null && isFieldMissing("url")) {
      return memberLink.getUrl();
    }
    return url;
  }

  protected String description = "";

  public void setDescription(String description) {
    this.description = Util.escapeHtml(description);
  }

  public String getAvailableDescription() {
    if (memberLink != null && isFieldMissing("description")) {
      return memberLink.getDescription();
    }
    return description;
  }

  /**
   * Defaults to 0 when the request carries no order.
   */
  protected int order;

  public void setOrder(int order) {
    this.order = order;
  }

  public int getAvailableOrder() {
    if (memberLink != null && isFieldMissing("order")) {
      return memberLink.getOrder();
    }
    return order;
  }

  protected Member author;

  public void setAuthor(String author) {
    this.author = channel.getMember(author);
  }

  public Member getAvailableAuthor() {
    if (memberLink != null && isFieldMissing("author")) {
      return memberLink.getAuthor();
    }
    // With no author named, or a name channel.getMember does not resolve, the logged member
    // becomes the author.
    return author != null ? author : loggedMember;
  }

  private final static Logger LOGGER = Logger.getLogger(EditMemberLinkHandler.class);

  /**
   * Jackson serializes this bean through its two public getters, giving objects with "domain" and
   * "label" properties.
   */
  class UrlDomain {
    String domain;
    String label;

    public String getDomain() {
      return domain;
    }

    public String getLabel() {
      return label;
    }
  }

  public String getUrlDomainLabelJson() {
    String domainLabelsJSON = null;
    Map<String, String> domainAndLabelsProperties = channel.getSubProperties("jcmsplugin.esn.member-link.domain-label.");
    Collection<String> domainLabelList = new ArrayList<>();

    // The sub-properties are keyed by what follows the prefix; the first pass keeps only the base
    // keys and drops their ".label" companions.
    for (Map.Entry<String, String> entry : domainAndLabelsProperties.entrySet()) {
      String key = entry.getKey();
      if (key.endsWith(".label")) {
        continue;
      }
      domainLabelList.add(key);
    }

    Collection<UrlDomain> res = new ArrayList<>();

    for (String key : domainLabelList) {
      String domain = channel.getProperty("jcmsplugin.esn.member-link.domain-label." + key, null);
      String label = channel.getProperty("jcmsplugin.esn.member-link.domain-label." + key + ".label", null);
      // A key is kept only when both its domain value and its label value are non-empty. Example:
      // sub-properties "a" = "d" and "a.label" = "L" yield the element {"domain":"d","label":"L"}.
      if (Util.notEmpty(domain) && Util.notEmpty(label)) {
        UrlDomain newDomSubClass = new EditMemberLinkHandler.UrlDomain();
        // The JSON mapper escapes the values itself
        newDomSubClass.domain = domain;
        newDomSubClass.label = label;
        res.add(newDomSubClass);
      }
    }

    // An empty list serializes as "[]"; if serialization throws, the error is logged and null is
    // returned.
    try {
      ObjectMapper mapper = new ObjectMapper();
      domainLabelsJSON = mapper.writeValueAsString(res);
    } catch (JsonGenerationException e) {
      LOGGER.error(e, e);
    } catch (JsonMappingException e) {
      LOGGER.error(e, e);
    } catch (IOException e) {
      LOGGER.error(e, e);
    }

    return domainLabelsJSON;
  }

}
