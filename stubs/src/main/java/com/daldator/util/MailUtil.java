// Stand-in for the host's MailUtil (not in the repo): mail address helpers.
package com.daldator.util;

public class MailUtil {

  /** A plain address check: text@domain.tld without blanks. */
  public static boolean checkEmail(String email) {
    return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
  }
}
