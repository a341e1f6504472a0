// Stand-in for the host's PublicationFollower (not in the repo): a member following a publication, kept in the database.
package com.daldator.jcms.publicationfollower;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.DBData;

public class PublicationFollower extends Data implements DBData {

  protected String publicationId;

  public PublicationFollower() {
  }

  public PublicationFollower(PublicationFollower other) {
    super(other);
    this.publicationId = other.publicationId;
  }

  public void setPublicationId(String publicationId) {
    this.publicationId = publicationId;
  }
}
