/*
 * Holds the personal data of a guest to create, as plain fields with getters and setters: name,
 * first name, email, organization, language and country. Group membership comes from GuestRequest.
 */
package generated;

/**
 * A request to create a guest account (descriptor type GuestCrea, kept in the database).
 */
public class GuestCrea extends GuestRequest {

  protected String name;
  protected String firstname;
  protected String email;
  protected String organization;
  protected String language;
  protected String country;

  public GuestCrea() {
  }

  /**
   * The parent copy runs first, then the six strings are copied field by field.
   */
  public GuestCrea(GuestCrea other) {
    super(other);
    name = other.name;
    firstname = other.firstname;
    email = other.email;
    organization = other.organization;
    language = other.language;
    country = other.country;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getFirstname() {
    return firstname;
  }

  public void setFirstname(String firstname) {
    this.firstname = firstname;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getOrganization() {
    return organization;
  }

  public void setOrganization(String organization) {
    this.organization = organization;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }
}
