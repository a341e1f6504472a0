// Stand-in for the host's JcmsToastr (not in the repo): a toast message kept in the session until a page shows it.
package com.daldator.jcms.context;

import java.util.Map;

public class JcmsToastr {

  private final MessageLevel level;
  private final String message;
  private final Map<String, ?> options;

  public JcmsToastr(MessageLevel level, String message, Map<String, ?> options) {
    this.level = level;
    this.message = message;
    this.options = options;
  }

  public MessageLevel getLevel() {
    return level;
  }

  public String getMessage() {
    return message;
  }

  public Map<String, ?> getOptions() {
    return options;
  }
}
