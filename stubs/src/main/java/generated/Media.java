// Stand-in for the host's generated Media (not in the repo): an uploaded media file.
package generated;

import com.daldator.jcms.FileDocument;

public class Media extends FileDocument {

  public Media() {
  }

  public Media(Media other) {
    super(other);
  }
}
