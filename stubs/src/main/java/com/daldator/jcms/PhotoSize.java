// Stand-in for the host's PhotoSize (not in the repo): the sizes of member photos.
package com.daldator.jcms;

public enum PhotoSize {
  TINY(16, 16), SMALL(32, 32), NORMAL(100, 100), LARGE(200, 200);

  private final int width;
  private final int height;

  PhotoSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
