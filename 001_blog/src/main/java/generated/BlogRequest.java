package generated;

import com.daldator.jcms.Form;
import com.daldator.jcms.db.DBData;

/**
 * The blog request form of the BlogPlugin, kept in the database: a member asks for a blog (title, description)
 * in the blogosphere; its workflow (wfblogrequest) accepts (60) or rejects (50) it.
 */
public class BlogRequest extends Form implements DBData {

  protected String description;

  public BlogRequest() {
    super();
  }

  public BlogRequest(BlogRequest other) {
    super(other);
    this.description = other.description;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
