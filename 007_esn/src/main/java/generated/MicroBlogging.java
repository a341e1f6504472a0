package generated;

import com.daldator.jcms.db.DBData;
import com.daldator.jcmsplugin.esn.AbstractMicroBlogging;

/**
 * A status message of a member (type MicroBlogging of ESNPlugin), kept in the database.
 */
public class MicroBlogging extends AbstractMicroBlogging implements DBData {

  protected String text;

  public MicroBlogging() {
  }

  public MicroBlogging(MicroBlogging other) {
    super(other);
    this.text = other.text;
  }

  @Override
  public String getText() {
    return text;
  }

  @Override
  public void setText(String value) {
    this.text = value;
  }
}
