// Stand-in for the host's MessageLevel (not in the repo): the level of a message shown to the user.
package com.daldator.jcms.context;

public enum MessageLevel {
  INFO, WARN, ERROR
}
