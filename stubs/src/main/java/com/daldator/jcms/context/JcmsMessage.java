// Stand-in for the host's JcmsMessage (not in the repo): a message (info, warning, error) shown to the user on the next page.
package com.daldator.jcms.context;

public class JcmsMessage {

  public enum Level {
    INFO, WARN, ERROR
  }

  private final Level level;
  private final String message;

  public JcmsMessage(Level level, String message) {
    this.level = level;
    this.message = message;
  }

  public Level getLevel() {
    return level;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return level + " " + message;
  }

  /** An id made of the level and the text (two equal messages have the same id). */
  public String getId() {
    return level + ":" + message;
  }
}
