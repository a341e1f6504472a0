package generated;

import com.daldator.jcms.Content;
import com.daldator.jcms.db.DBData;

/**
 * A member's request to join a space with the request signup policy (descriptor type CSSignupRequest,
 * kept in the database, workflow wfcssignup).
 */
public class CSSignupRequest extends Content implements DBData {

  protected String name;

  public CSSignupRequest() {
  }

  public CSSignupRequest(CSSignupRequest other) {
    super(other);
    name = other.name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /** The collections are read with the row (nothing is loaded lazily). */
  public void initializeDBDataCollections() {
  }

  public String toFullString() {
    return toString() + " name=" + name + " pstatus=" + pstatus + " workspace=" + getWorkspaceId() + " submitter=" + getSubmitMemberId();
  }
}
