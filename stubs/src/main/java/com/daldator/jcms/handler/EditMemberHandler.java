// Stand-in for the host's EditMemberHandler (not in the repo): the form handler of a member account. Create: a
// new member takes the posted fields (name required), is checked, then written; update: an update instance of
// the member named by id takes them. A field not posted keeps the member's value (getAvailable…).
package com.daldator.jcms.handler;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.util.Util;

import java.io.IOException;

public class EditMemberHandler extends EditDataHandler {

  /** The member edited (named by id), or the one created. */
  protected Member member;
  /** The new member, or the update instance, the fields are given to. */
  protected Member workingMember;
  protected String salutation;
  protected String name;
  protected String firstName;
  protected String organization;
  protected String department;
  protected String jobTitle;
  protected String email;
  protected String phone;
  protected String mobile;
  protected String street;
  protected String postalCode;
  protected String poBox;
  protected String locality;
  protected String region;
  protected String country;
  protected Integer usage;

  @Override
  public Class getDataClass() {
    return Member.class;
  }

  @Override
  public boolean processAction() throws IOException {
    if (!super.processAction()) {
      return false;
    }
    if (validateCreate()) {
      return performCreate();
    }
    if (validateUpdate()) {
      return performUpdate();
    }
    return false;
  }

  @Override
  public void setId(String id) {
    super.setId(id);
    member = channel.getMember(id);
  }

  /** The member to edit (as setId). */
  public void setMid(String mid) {
    setId(mid);
  }

  public Member getMember() {
    return member;
  }

  /** The checks shared by create and sign-up: a name is required. */
  protected boolean validateCommonCreateSignup() throws IOException {
    if (Util.isEmpty(getAvailableName())) {
      setWarningMsg(glp("msg.edit.empty-field", "name"));
      return false;
    }
    return true;
  }

  @Override
  public boolean validateCreate() throws IOException {
    if (!opCreate || !validateCommonCreateSignup()) {
      return false;
    }
    workingMember = new Member();
    setFields(workingMember);
    return processStatus(workingMember.checkCreate(loggedMember, getControllerContext()));
  }

  @Override
  public boolean performCreate() throws IOException {
    workingMember.performCreate(loggedMember);
    member = workingMember;
    return true;
  }

  @Override
  public boolean validateUpdate() throws IOException {
    if (!opUpdate || member == null) {
      return false;
    }
    workingMember = (Member) member.getUpdateInstance();
    setFields(workingMember);
    return processStatus(workingMember.checkUpdate(loggedMember, getControllerContext()));
  }

  @Override
  public boolean performUpdate() throws IOException {
    workingMember.performUpdate(loggedMember);
    return true;
  }

  @Override
  protected void setFields(Data data) {
    Member m = (Member) data;
    m.setSalutation(getAvailableSalutation());
    m.setName(getAvailableName());
    m.setFirstName(getAvailableFirstName());
    m.setOrganization(getAvailableOrganization());
    m.setDepartment(getAvailableDepartment());
    m.setJobTitle(getAvailableJobTitle());
    m.setEmail(getAvailableEmail());
    m.setPhone(getAvailablePhone());
    m.setMobile(getAvailableMobile());
    m.setStreet(getAvailableStreet());
    m.setPostalCode(getAvailablePostalCode());
    m.setPoBox(getAvailablePoBox());
    m.setLocality(getAvailableLocality());
    m.setRegion(getAvailableRegion());
    m.setCountry(getAvailableCountry());
    m.setUsage(getAvailableUsage());
  }

  /** Whether the form shows the member's manager (not declared here). */
  public boolean showDeclaredManager() {
    return false;
  }

  /** The posted value, else (a member being edited) the member's. */
  private String available(String posted, java.util.function.Function<Member, String> current) {
    return posted == null && member != null ? current.apply(member) : posted;
  }

  public String getAvailableSalutation() {
    return available(salutation, Member::getSalutation);
  }

  public String getAvailableName() {
    return available(name, Member::getName);
  }

  public String getAvailableFirstName() {
    return available(firstName, Member::getFirstName);
  }

  public String getAvailableOrganization() {
    return available(organization, Member::getOrganization);
  }

  public String getAvailableDepartment() {
    return available(department, Member::getDepartment);
  }

  public String getAvailableJobTitle() {
    return available(jobTitle, Member::getJobTitle);
  }

  public String getAvailableEmail() {
    return available(email, Member::getEmail);
  }

  public String getAvailablePhone() {
    return available(phone, Member::getPhone);
  }

  public String getAvailableMobile() {
    return available(mobile, Member::getMobile);
  }

  public String getAvailableStreet() {
    return available(street, Member::getStreet);
  }

  public String getAvailablePostalCode() {
    return available(postalCode, Member::getPostalCode);
  }

  public String getAvailablePoBox() {
    return available(poBox, Member::getPoBox);
  }

  public String getAvailableLocality() {
    return available(locality, Member::getLocality);
  }

  public String getAvailableRegion() {
    return available(region, Member::getRegion);
  }

  public String getAvailableCountry() {
    return available(country, Member::getCountry);
  }

  /** The usage posted, else the member's (0 for a new member). */
  public int getAvailableUsage() {
    return usage != null ? usage : member != null ? member.getUsage() : 0;
  }

  public void setSalutation(String salutation) {
    this.salutation = salutation;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public void setOrganization(String organization) {
    this.organization = organization;
  }

  public void setDepartment(String department) {
    this.department = department;
  }

  public void setJobTitle(String jobTitle) {
    this.jobTitle = jobTitle;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public void setMobile(String mobile) {
    this.mobile = mobile;
  }

  public void setStreet(String street) {
    this.street = street;
  }

  public void setPostalCode(String postalCode) {
    this.postalCode = postalCode;
  }

  public void setPoBox(String poBox) {
    this.poBox = poBox;
  }

  public void setLocality(String locality) {
    this.locality = locality;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public void setUsage(int usage) {
    this.usage = usage;
  }
}
