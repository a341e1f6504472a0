// Stand-in for the host's IOUtil (not in the repo): stream helpers.
package com.daldator.io;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {

  /** Copies the stream to the end. */
  public static void copy(java.io.InputStream in, java.io.OutputStream out) throws IOException {
    in.transferTo(out);
  }

  /** Copies the characters to the end. */
  public static void copy(java.io.Reader in, java.io.Writer out) throws IOException {
    in.transferTo(out);
  }

  /** Moves the file (replacing the target); false when it cannot. */
  public static boolean moveFile(java.io.File source, java.io.File target) {
    try {
      java.nio.file.Files.move(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (IOException ex) {
      return false;
    }
  }

  /** Closes, ignoring a null and any failure. */
  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException ex) {
      // ignored
    }
  }

  public static void copyFile(java.io.File from, java.io.File to) throws java.io.IOException {
    to.getParentFile().mkdirs();
    java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  /** The files of the folder the filter accepts, with those of its sub-folders when deep. */
  public static java.util.List<java.io.File> deepListFiles(java.io.File dir, java.io.FileFilter filter, boolean deep) {
    java.util.List<java.io.File> list = new java.util.ArrayList<java.io.File>();
    java.io.File[] files = dir == null ? null : dir.listFiles();
    for (java.io.File f : files == null ? new java.io.File[0] : files) {
      if (f.isDirectory()) {
        if (deep) {
          list.addAll(deepListFiles(f, filter, true));
        }
      } else if (filter == null || filter.accept(f)) {
        list.add(f);
      }
    }
    return list;
  }
}
