// Stand-in for the host's ImageInfo (not in the repo): tells the format of an image stream from its first
// bytes (0 JPEG, 1 GIF, 2 PNG, -1 unknown).
package com.daldator.io;

import java.io.IOException;
import java.io.InputStream;

public class ImageInfo {

  public static final int FORMAT_JPEG = 0;
  public static final int FORMAT_GIF = 1;
  public static final int FORMAT_PNG = 2;

  private InputStream input;
  private int format = -1;

  public void setInput(InputStream input) {
    this.input = input;
  }

  /** Whether the number of images is to be counted (one image per stream here). */
  public void setDetermineImageNumber(boolean determine) {
  }

  /** Reads the stream's first bytes; true when they name a known format. */
  public boolean check() {
    try {
      byte[] b = new byte[4];
      int n = input.read(b);
      if (n >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) {
        format = FORMAT_JPEG;
      } else if (n >= 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
        format = FORMAT_GIF;
      } else if (n >= 4 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
        format = FORMAT_PNG;
      }
    } catch (IOException ex) {
      format = -1;
    }
    return format >= 0;
  }

  public int getFormat() {
    return format;
  }
}
