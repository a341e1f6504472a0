// Stand-in for the host's ResourceHelper (not in the repo): the paths of the host's resources, read from the
// channel properties (firebase.service-account, jcms.resource.query, channel.public-paths).
package com.daldator.jcms;

public class ResourceHelper {

  /** The Firebase service-account file, relative to the webapp (Channel.getRealPath). */
  public static String getFirebaseAccount() {
    return Channel.getChannel().getProperty("firebase.service-account", "WEB-INF/data/firebase/service-account.json");
  }

  /** The desktop search page. */
  public static String getQuery() {
    return Channel.getChannel().getProperty("jcms.resource.query", "query.jsp");
  }

  /** Whether the resource path starts with one of the public paths (served without login). */
  public static boolean isPublicPath(String path) {
    if (path == null) {
      return false;
    }
    for (String prefix : Channel.getChannel().getStringArrayProperty("channel.public-paths", new String[0])) {
      if (path.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }
}
