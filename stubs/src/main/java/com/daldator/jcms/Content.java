// Stand-in for the host's Content (not in the repo): a publication that is an editorial content.
package com.daldator.jcms;

public class Content extends Publication {

  public Content() {
  }

  public Content(Content other) {
    super(other);
  }
}
