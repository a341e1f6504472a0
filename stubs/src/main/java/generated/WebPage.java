// Stand-in for the host's generated WebPage (not in the repo): a content pointing at a web page.
package generated;

import com.daldator.jcms.Content;

public class WebPage extends Content {

  protected String url;

  public WebPage() {
  }

  public WebPage(WebPage other) {
    super(other);
    url = other.url;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
