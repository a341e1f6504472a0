package generated;

import com.daldator.jcms.Member;

/**
 * A request to turn a contact into a guest account (descriptor type GuestConv, kept in the database).
 */
public class GuestConv extends GuestRequest {

  protected String contactId;

  public GuestConv() {
  }

  public GuestConv(GuestConv other) {
    super(other);
    contactId = other.contactId;
  }

  public Member getContact() {
    return channel.getMember(contactId);
  }

  public void setContact(Member contact) {
    this.contactId = contact == null ? null : contact.getId();
  }

  public String getContactId() {
    return contactId;
  }

  public void setContactId(String contactId) {
    this.contactId = contactId;
  }
}
