package generated;

import com.daldator.jcms.FileDocument;

/** A document type the tests declare (SmartPhoneTestPlugin), as a site declares its file document types. */
public class TestDocument extends FileDocument {

  public TestDocument() {
  }

  public TestDocument(TestDocument other) {
    super(other);
  }
}
