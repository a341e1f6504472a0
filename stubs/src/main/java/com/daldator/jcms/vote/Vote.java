// Stand-in for the host's Vote (not in the repo): a member's vote on a publication, kept in the database
// (mapping host/hibernate/Vote.hbm.xml).
package com.daldator.jcms.vote;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.DBData;

public class Vote extends Data implements DBData {

  private String publicationId;
  private boolean positive;

  public String getPublicationId() {
    return publicationId;
  }

  public void setPublicationId(String publicationId) {
    this.publicationId = publicationId;
  }

  public boolean isPositive() {
    return positive;
  }

  public void setPositive(boolean positive) {
    this.positive = positive;
  }
}
