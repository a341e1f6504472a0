package generated;

import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcmsplugin.collaborativespace.guest.handler.GuestConversionSuperHandler;

/**
 * The edit form of the GuestConv type (superclass GuestConversionSuperHandler as the descriptor says):
 * the contact to turn into a guest account.
 */
public class EditGuestConvHandler extends GuestConversionSuperHandler {

  protected String contact;

  @Override
  public Class getDataClass() {
    return GuestConv.class;
  }

  public void setContact(String contact) {
    this.contact = contact;
  }

  public Member getAvailableContact() {
    if (contact != null || !(publication instanceof GuestConv)) {
      return channel.getMember(contact);
    }
    return ((GuestConv) publication).getContact();
  }

  @Override
  protected void setFields(Publication pub) {
    super.setFields(pub);
    ((GuestConv) pub).setContact(getAvailableContact());
  }
}
