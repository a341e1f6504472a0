// Stand-in for the host's Orientation (not in the repo): whether an image file is taller than wide.
package com.daldator.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Orientation {

  private boolean portrait;

  public Orientation(File file) {
    try {
      BufferedImage image = ImageIO.read(file);
      portrait = image != null && image.getHeight() > image.getWidth();
    } catch (IOException ex) {
      portrait = false;
    }
  }

  public boolean isPortrait() {
    return portrait;
  }
}
