// Stand-in for the host's ControllerStatus (not in the repo): the answer of a check; OK, or a failure with a message or a language key.
package com.daldator.jcms;

public class ControllerStatus {

  public static final ControllerStatus OK = new ControllerStatus(true);
  /** A refusal for lack of rights. */
  public static final ControllerStatus FORBIDDEN = new ControllerStatus("Forbidden");

  private final boolean ok;
  private String message;
  private String prop;
  private Object[] propArgs;

  private ControllerStatus(boolean ok) {
    this.ok = ok;
  }

  /** A failed status; its message comes from setProp or setMessage. */
  public ControllerStatus() {
    this(false);
  }

  public ControllerStatus(String message) {
    this(false);
    this.message = message;
  }

  public void setProp(String prop, Object... args) {
    this.prop = prop;
    this.propArgs = args;
  }

  public String getProp() {
    return prop;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public boolean hasFailed() {
    return !ok;
  }

  public boolean isOK() {
    return ok;
  }

  /**
   * The language key given to setProp translated with its arguments, else the message set, itself
   * looked up as a language key (a text that is no key comes back unchanged).
   */
  public String getMessage(String lang) {
    if (prop != null) {
      return JcmsUtil.glp(lang, prop, propArgs);
    }
    return message == null ? null : JcmsUtil.glp(lang, message);
  }

  /** True for the FORBIDDEN status. */
  public boolean isForbidden() {
    return this == FORBIDDEN;
  }

  /** A status by code: 0 is OK, any other code a failure (its message from setProp). */
  public ControllerStatus(int code) {
    this(code == 0);
  }
}
