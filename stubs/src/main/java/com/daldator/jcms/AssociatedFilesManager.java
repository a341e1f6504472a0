// Stand-in for the host's AssociatedFilesManager (not in the repo): the files derived from an uploaded file
// (thumbnails, previews), kept beside it as <file>.<kind>.<ext>.
package com.daldator.jcms;

import java.io.File;

public class AssociatedFilesManager {

  private static final AssociatedFilesManager instance = new AssociatedFilesManager();

  public static AssociatedFilesManager getInstance() {
    return instance;
  }

  /** The file of this kind associated with the file, or null when there is none. */
  public File getAssociatedFile(File file, String kind) {
    if (file == null) {
      return null;
    }
    File[] found = file.getParentFile() == null ? null : file.getParentFile().listFiles((dir, name) -> name.startsWith(file.getName() + "." + kind));
    return found == null || found.length == 0 ? null : found[0];
  }
}
