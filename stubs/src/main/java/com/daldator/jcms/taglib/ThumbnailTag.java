// Stand-in for the host's ThumbnailTag (not in the repo): the path of an image's thumbnail; the stand-in makes
// no resized copies, so the thumbnail is the image itself (else the default image).
package com.daldator.jcms.taglib;

import com.daldator.util.Util;

public class ThumbnailTag {

  public static String buildThumbnail(String path, int width, int height, String defaultPath) {
    return Util.isEmpty(path) ? defaultPath : path;
  }
}
