package generated;

import com.daldator.jcms.Publication;
import com.daldator.jcmsplugin.esn.EditAbstractMicroBloggingHandler;
import com.daldator.util.Util;

/**
 * The form handler of a status message (type MicroBlogging of ESNPlugin).
 */
public class EditMicroBloggingHandler extends EditAbstractMicroBloggingHandler {

  protected String text;

  @Override
  public Class getDataClass() {
    return MicroBlogging.class;
  }

  /** The text in each language; the first one is the main-language text. */
  public void setText(String[] texts) {
    this.text = (String) Util.getFirst(texts);
  }

  public String getAvailableText() {
    MicroBlogging mb = (MicroBlogging) publication;
    return mb != null && text == null ? mb.getText() : text;
  }

  @Override
  protected void setFields(Publication data) {
    super.setFields(data);
    ((MicroBlogging) data).setText(getAvailableText());
  }
}
