// Stand-in for the host's AbstractShortcut (not in the repo): a publication that links to a URL or to another
// publication (an application of the launcher); extra data carry the plug-ins' settings.
package com.daldator.jcms.shortcut;

import com.daldator.jcms.Publication;

import java.util.Locale;

public class AbstractShortcut extends Publication {

  protected String url;
  protected Publication pub;

  public AbstractShortcut() {
  }

  public AbstractShortcut(AbstractShortcut other) {
    super(other);
    this.url = other.url;
    this.pub = other.pub;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /** The linked publication's display URL, else the URL. */
  public String getUrl(Locale locale) {
    return pub != null ? pub.getDisplayUrl(locale) : url;
  }

  public Publication getPub() {
    return pub;
  }

  public void setPub(Publication pub) {
    this.pub = pub;
  }

  /** A link to a URL, not to a publication. */
  public boolean isExternalShortcut() {
    return pub == null && url != null;
  }

  public boolean isPublicationShortcut() {
    return pub != null;
  }
}
