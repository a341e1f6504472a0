// Stand-in for the host's UserContent (not in the repo): a publication written by members (comments, votes...).
package com.daldator.jcms;

public class UserContent extends Publication {

  public UserContent() {
  }

  public UserContent(UserContent other) {
    super(other);
  }
}
