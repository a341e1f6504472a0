// Stand-in for the host's FileDocument (not in the repo): a content holding an uploaded file.
package com.daldator.jcms;

public class FileDocument extends Content {

  /** The stored file document of the file path, or null. */
  public static FileDocument getFileDocumentFromFilename(String filename) {
    if (filename == null) {
      return null;
    }
    for (FileDocument doc : Channel.getChannel().getDataSet(FileDocument.class)) {
      if (filename.equals(doc.getFilename())) {
        return doc;
      }
    }
    return null;
  }

  public FileDocument() {
  }

  public FileDocument(FileDocument other) {
    super(other);
    this.filename = other.filename;
    this.contentType = other.contentType;
    this.originalFilename = other.originalFilename;
    this.uploadDate = other.uploadDate;
  }

  protected String filename;

  /** The path of the file, in the upload folder. */
  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  private String getExtension() {
    int dot = filename == null ? -1 : filename.lastIndexOf('.');
    return dot < 0 ? "" : filename.substring(dot + 1).toLowerCase();
  }

  /** An image file, by its extension. */
  public boolean isImage() {
    return java.util.Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "svg", "webp").contains(getExtension());
  }

  /** A video file, by its extension. */
  public boolean isVideo() {
    return java.util.Arrays.asList("mp4", "mov", "avi", "webm", "mkv", "m4v").contains(getExtension());
  }

  /** The workflow of file documents (property jcms.file-document.workflow, else the default one). */
  public static Workflow getDefaultWorkflow() {
    Workflow wf = WorkflowManager.getInstance().getWorkflow(Channel.getChannel().getProperty("jcms.file-document.workflow", "default"));
    return wf == null ? WorkflowManager.DEFAULT_WORKFLOW : wf;
  }

  /** A thumbnail made by the host for an uploaded image (named *.thumb.*). */
  public static boolean isThumbnail(java.io.File file) {
    return file != null && file.getName().contains(".thumb.");
  }

  /** The uploaded file, under the web application. */
  public java.io.File getFile() {
    return filename == null ? null : new java.io.File(Channel.getChannel().getRealPath(filename));
  }

  protected String contentType;
  protected String originalFilename;
  protected java.util.Date uploadDate;

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  /** The name the file had on the uploader's side. */
  public String getOriginalFilename() {
    return originalFilename;
  }

  public void setOriginalFilename(String originalFilename) {
    this.originalFilename = originalFilename;
  }

  public java.util.Date getUploadDate() {
    return uploadDate;
  }

  public void setUploadDate(java.util.Date uploadDate) {
    this.uploadDate = uploadDate;
  }

  /** The date of an upload made now. */
  public java.util.Date generateUploadDate() {
    return new java.util.Date();
  }

  /** A new path in the upload folder for a document of the original name (property channel.upload-dir, default upload/docs/). */
  public static String getNewDocumentFilename(String originalFilename) {
    String name = originalFilename == null ? "file" : originalFilename.replaceAll("[^A-Za-z0-9._-]", "_");
    return Channel.getChannel().getProperty("channel.upload-dir", "upload/docs/") + Channel.getChannel().getNewId() + "_" + name;
  }
}
