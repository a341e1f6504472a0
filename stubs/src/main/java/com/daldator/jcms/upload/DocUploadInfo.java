// Stand-in for the host's DocUploadInfo (not in the repo): a file uploaded with a form, and the upload status
// (0 or 1 ok, above failed). The page puts it in the request attribute ATTRIBUTE_PREFIX + field name.
package com.daldator.jcms.upload;

import com.daldator.jcms.JcmsUtil;

import java.io.File;

public class DocUploadInfo {

  public static final String ATTRIBUTE_PREFIX = "upload.";

  private File file;
  private int status;
  private String contentType;

  /** An upload still to make (doUpload). */
  public DocUploadInfo() {
  }

  public DocUploadInfo(File file, int status) {
    this.file = file;
    this.status = status;
  }

  public File getFile() {
    return file;
  }

  public int getStatus() {
    return status;
  }

  public String getStatusMessage(String lang) {
    return JcmsUtil.glp(lang, "msg.upload.status." + status);
  }

  /**
   * Takes the file as uploaded with this content type: copied to a new upload path of the web application;
   * status 0 when done, 2 when the file cannot be read (the flags, checks the host may make, are not used).
   */
  public void doUpload(File source, String contentType, boolean checkType, boolean checkSize) {
    this.contentType = contentType;
    try {
      String path = com.daldator.jcms.FileDocument.getNewDocumentFilename(source.getName());
      File target = new File(com.daldator.jcms.Channel.getChannel().getRealPath(path));
      com.daldator.io.IOUtil.copyFile(source, target);
      this.file = target;
      this.uploadPath = path;
      this.originalFilename = source.getName();
      this.status = 0;
    } catch (java.io.IOException ex) {
      this.status = 2;
    }
  }

  private String uploadPath;
  private String originalFilename;

  public String getContentType() {
    return contentType;
  }

  /** A new file document of the class (FileDocument or a subclass) on the uploaded file (its name and type as uploaded), or null when the upload failed. */
  public com.daldator.jcms.FileDocument getFileDocument(Class<? extends com.daldator.jcms.FileDocument> clazz) {
    if (status > 1 || uploadPath == null) {
      return null;
    }
    try {
      com.daldator.jcms.FileDocument doc = clazz.getDeclaredConstructor().newInstance();
      doc.setFilename(uploadPath);
      doc.setTitle(file.getName());
      doc.setOriginalFilename(originalFilename);
      doc.setContentType(contentType);
      return doc;
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
