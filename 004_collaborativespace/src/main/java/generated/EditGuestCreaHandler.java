/*
 * Holds the posted fields of a guest creation request and copies them onto it on save. setId keeps
 * the edited GuestCrea, if there is one, and each getAvailable method prefers the posted value
 * over that request's value. setFields lets the parent set its fields first, then writes all six.
 */
package generated;

import com.daldator.jcms.Publication;
import com.daldator.jcmsplugin.collaborativespace.guest.handler.GuestCreationSuperHandler;
import com.daldator.util.Util;

/**
 * The edit form of the GuestCrea type (superclass GuestCreationSuperHandler as the descriptor says):
 * name, first name, email, organization, language and country of the guest to create.
 */
public class EditGuestCreaHandler extends GuestCreationSuperHandler {

  protected GuestCrea theContent;
  protected String name;
  protected String firstname;
  protected String email;
  protected String organization;
  protected String language;
  protected String country;

  @Override
  public Class getDataClass() {
    return GuestCrea.class;
  }

  @Override
  public void setId(String id) {
    super.setId(id);
    // Null on creation or when the publication is of another type; the getters then return the
    // posted value, which may be null.
    theContent = publication instanceof GuestCrea ? (GuestCrea) publication : null;
  }

  public void setName(String[] v) {
    // Only the first posted value is kept; the setters below work the same way.
    name = (String) Util.getFirst(v);
  }

  public void setFirstname(String[] v) {
    firstname = (String) Util.getFirst(v);
  }

  public void setEmail(String[] v) {
    email = (String) Util.getFirst(v);
  }

  public void setOrganization(String[] v) {
    organization = (String) Util.getFirst(v);
  }

  public void setLanguage(String[] v) {
    language = (String) Util.getFirst(v);
  }

  public void setCountry(String[] v) {
    country = (String) Util.getFirst(v);
  }

  public String getAvailableName() {
    // A non-null posted name wins; with no edited request, the posted value is returned even if it
    // is null, so a creation without a name field gives null.
    return name != null || theContent == null ? name : theContent.getName();
  }

  public String getAvailableFirstname() {
    return firstname != null || theContent == null ? firstname : theContent.getFirstname();
  }

  public String getAvailableEmail() {
    return email != null || theContent == null ? email : theContent.getEmail();
  }

  public String getAvailableOrganization() {
    return organization != null || theContent == null ? organization : theContent.getOrganization();
  }

  public String getAvailableLanguage() {
    return language != null || theContent == null ? language : theContent.getLanguage();
  }

  public String getAvailableCountry() {
    return country != null || theContent == null ? country : theContent.getCountry();
  }

  @Override
  protected void setFields(Publication pub) {
    // All six fields are always written, so a field that was not posted takes the edited request's
    // value instead of being left alone.
    super.setFields(pub);
    GuestCrea req = (GuestCrea) pub;
    req.setName(getAvailableName());
    req.setFirstname(getAvailableFirstname());
    req.setEmail(getAvailableEmail());
    req.setOrganization(getAvailableOrganization());
    req.setLanguage(getAvailableLanguage());
    req.setCountry(getAvailableCountry());
  }
}
