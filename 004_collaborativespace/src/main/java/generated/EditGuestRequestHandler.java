package generated;

import com.daldator.jcms.handler.EditPublicationHandler;

import java.io.IOException;

/**
 * The edit form of the GuestRequest type: its fields (the groups are the subclasses' own), the
 * form's preparation (init) and the member check run before the action.
 */
public class EditGuestRequestHandler extends EditPublicationHandler {

  @Override
  public Class getDataClass() {
    return GuestRequest.class;
  }

  @Override
  public boolean processAction() throws IOException {
    if (op && !validateMember()) {
      return false;
    }
    return super.processAction();
  }

  /** A logged member may post a request. */
  public boolean validateMember() throws IOException {
    return loggedMember != null;
  }

  /** Every field of the type is editable in this form. */
  public boolean isFieldEdition(String field) {
    return true;
  }
}
