// Stand-in for the host's ImageFormat (not in the repo): the image formats the image helpers write.
package com.daldator.io;

public enum ImageFormat {
  JPEG("jpg", "jpeg"), PNG("png", "png"), GIF("gif", "gif");

  private final String extension;
  private final String formatName;

  ImageFormat(String extension, String formatName) {
    this.extension = extension;
    this.formatName = formatName;
  }

  public String getExtension() {
    return extension;
  }

  /** The name javax.imageio knows the format by. */
  public String getFormatName() {
    return formatName;
  }
}
