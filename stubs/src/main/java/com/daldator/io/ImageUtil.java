// Stand-in for the host's ImageUtil (not in the repo): reads, scales and rotates image files (javax.imageio),
// writing the result in a new temporary file.
package com.daldator.io;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageUtil {

  /** The image, or null when the file is no readable image. */
  public static BufferedImage readImage(File file) {
    try {
      return file == null ? null : ImageIO.read(file);
    } catch (IOException ex) {
      return null;
    }
  }

  public static boolean isImage(File file) {
    return readImage(file) != null;
  }

  /** A copy scaled down to fit in maxWidth x maxHeight (never enlarged), or null when unreadable. */
  public static File createThumbnail(File file, ImageFormat format, int maxWidth, int maxHeight) {
    BufferedImage image = readImage(file);
    if (image == null) {
      return null;
    }
    double ratio = Math.min(1.0, Math.min((double) maxWidth / image.getWidth(), (double) maxHeight / image.getHeight()));
    int w = Math.max(1, (int) Math.round(image.getWidth() * ratio));
    int h = Math.max(1, (int) Math.round(image.getHeight() * ratio));
    BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = scaled.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(image, 0, 0, w, h, null);
    g.dispose();
    return write(scaled, format);
  }

  /** A copy turned clockwise by 90, 180 or 270 degrees, or null when unreadable (the last argument is not used). */
  public static File rotate(File file, ImageFormat format, int degrees, Object options) {
    BufferedImage image = readImage(file);
    if (image == null) {
      return null;
    }
    boolean quarter = degrees % 180 != 0;
    int w = quarter ? image.getHeight() : image.getWidth();
    int h = quarter ? image.getWidth() : image.getHeight();
    BufferedImage rotated = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = rotated.createGraphics();
    AffineTransform at = new AffineTransform();
    at.translate(w / 2.0, h / 2.0);
    at.rotate(Math.toRadians(degrees));
    at.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
    g.drawImage(image, at, null);
    g.dispose();
    return write(rotated, format);
  }

  private static File write(BufferedImage image, ImageFormat format) {
    try {
      File out = File.createTempFile("image", "." + format.getExtension());
      ImageIO.write(image, format.getFormatName(), out);
      return out;
    } catch (IOException ex) {
      return null;
    }
  }
}
