// Stand-in for the host's PublicationCtxMenu (not in the repo): the context menu of a publication, shown to a
// user in a language.
package com.daldator.jcms.ajax;

public class PublicationCtxMenu {

  private final String userLang;

  public PublicationCtxMenu(String userLang) {
    this.userLang = userLang;
  }

  public String getUserLang() {
    return userLang;
  }
}
