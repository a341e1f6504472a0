// Stand-in for the host's WizardContext (not in the repo): what a wizard run is building with (the target
// workspace and the author of what it creates).
package com.daldator.jcms.workspace;

import com.daldator.jcms.Member;

public class WizardContext {

  private Workspace workspace;
  private Member author;

  public Workspace getWorkspace() {
    return workspace;
  }

  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }

  public Member getAuthor() {
    return author;
  }

  public void setAuthor(Member author) {
    this.author = author;
  }

  private final java.util.Map<com.daldator.jcms.Publication, com.daldator.jcms.Publication> publicationMap = new java.util.LinkedHashMap<com.daldator.jcms.Publication, com.daldator.jcms.Publication>();

  /** Model publication -> copied publication. */
  public java.util.Map<com.daldator.jcms.Publication, com.daldator.jcms.Publication> getPublicationMap() {
    return publicationMap;
  }
}
