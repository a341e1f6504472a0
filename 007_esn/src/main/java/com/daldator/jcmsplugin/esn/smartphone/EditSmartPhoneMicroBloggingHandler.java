package com.daldator.jcmsplugin.esn.smartphone;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.daldator.io.IOUtil;
import com.daldator.io.ImageFormat;
import com.daldator.io.ImageInfo;
import com.daldator.io.ImageUtil;
import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.ImageMetaDataExtractor;
import com.daldator.util.Util;

import generated.EditMicroBloggingHandler;
import generated.MicroBlogging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Handler for saving microblog posts, with the addition of images coming from the smartphone application.
 */
public class EditSmartPhoneMicroBloggingHandler extends EditMicroBloggingHandler {


  private static final String IMAGE_RESIZE_MAX_WIDTH_PROP = "jcmsplugin.smartphone.image.resize.max-width";
  private static final String IMAGE_RESIZE_MAX_HEIGHT_PROP = "jcmsplugin.smartphone.image.resize.max-height";
  
  public static final String REVISION = "$Revision$";

  private static final Logger logger = Logger.getLogger(ImageMetaDataExtractor.class);

  protected File[] documents;

  private FileDocument mbDocument;

  // Indicates that the file document has been created and the microblog has
  // no text associated with it.
  boolean createDocumentOnly;

  /**
   * When true, performCreate skips the resize step; rotation still applies.
   */
  boolean resized;

  /**
   * @jsptaglib hidden
   */
  public void setDocuments(String[] values) {
    // If the workspace allows no file document type, the values are ignored and mbDocument keeps
    // its previous value.
    Class<? extends FileDocument> clazz = getDocumentClass();
    if (clazz == null) {
      return;
    }
    List<? extends FileDocument> docs = processDataIds("documents", values, clazz);
    FileDocument document = null;
    for (FileDocument fileDocument : docs) {
      // Only one file allowed: the last non-null one is kept
      if(fileDocument != null) {
        document = fileDocument;
      }
    }
    mbDocument = document;
  }

  @Override
  public boolean validateCreate() throws IOException {
    // A post with a document but no text is still accepted: a placeholder text lets the parent
    // validation pass, and performCreate later leaves it out.
    boolean emptyText = Util.isEmpty(super.getAvailableText());
    if (!emptyText || mbDocument != null) {
      if(emptyText && mbDocument != null) {
        createDocumentOnly = true;
        super.setText(new String[]{"{documentName}"});
      }
      return super.validateCreate();
    }
    return super.validateCreate();
  }

  /**
   * Replace the original, uploaded image with the processed one
   */
  private void replaceImage(FileDocument workingDoc, File tempFile) {
    String docName = workingDoc.getOriginalFilename();

    // Replace the extension, if any, with ".jpg"
    int dotIndex = docName.lastIndexOf('.');
    String newDocName = dotIndex > 0 ? docName.substring(0, dotIndex) : docName;
    newDocName = newDocName + ".jpg";

    // Rotated and resized copies are always written as JPEG, so the content type and name are
    // switched to match.
    workingDoc.setContentType("image/jpeg");
    workingDoc.setOriginalFilename(newDocName);
    workingDoc.setFilename(FileDocument.getNewDocumentFilename(newDocName));
    // Moves the processed file onto mbDocument's file; performCreate always passes mbDocument as
    // workingDoc, so both refer to the same document.
    IOUtil.moveFile(tempFile, mbDocument.getFile());

  }

  /**
   * Create a resized JPEG copy of the image
   * @return the resized file, or null if the image could not be read or resized
   */
  private File resizeImage(File file) {
    if (file == null || !file.exists()) {
      return null;
    }
    // An unreadable image gets no replacement, and the upload is kept as is.
    if (ImageUtil.readImage(file) == null) {
      return null;
    }
    // Resize the image to the configured maximum dimensions
    File thumbFile = ImageUtil.createThumbnail(file, ImageFormat.JPEG, Util.toInt(channel.getProperty(IMAGE_RESIZE_MAX_WIDTH_PROP), 1600), Util.toInt(channel.getProperty(IMAGE_RESIZE_MAX_HEIGHT_PROP), 1600));
    if (thumbFile == null) {
      return null;
    }
    return thumbFile;
  }

  @Override
  public boolean performCreate() throws IOException {
    if (mbDocument != null) {
      mbDocument.setAuthor(loggedMember);
      mbDocument.setWorkspace(getWorkspace());
      File newFile = null;

      if (mbDocument.isImage() && mbDocument.getFile() != null) {
        // Only orientations 3, 6 and 8 need a pure rotation; any other value, including the
        // mirrored ones, leaves newFile null.
        Integer orientation = getExifOrientation();
        if (orientation != null) {
          // Rotation angles matching the EXIF orientation values
          switch (orientation) {
            case 3 :
              newFile = ImageUtil.rotate(mbDocument.getFile(), ImageFormat.JPEG, 180, null);
              break;
            case 6 :
              newFile = ImageUtil.rotate(mbDocument.getFile(), ImageFormat.JPEG, 90, null);
              break;
            case 8 :
              newFile = ImageUtil.rotate(mbDocument.getFile(), ImageFormat.JPEG, 270, null);
              break;
          }
        }
      }
      // The resize works on the rotated copy. If it yields null, newFile becomes null and the
      // upload is kept unchanged, even when it was rotated.
      if (!isResized() && mbDocument.isImage()) {
        // Resize the rotated image, or the original one if it was not rotated
        newFile = resizeImage(newFile == null ? mbDocument.getFile() : newFile);
      }
      if (newFile != null) {
        replaceImage(mbDocument, newFile);
      }
      HashMap parameterMap = Util.getHashMap("jcmsplugin.esn.activity.skip", true);
      // Perform creation of file document
      if (mbDocument.checkAndPerformCreate(loggedMember, parameterMap).isOK() && mbDocument.isPersisted()) {
        // Add the link to microblog

        StringBuilder sb = new StringBuilder();
        // In document-only mode the placeholder set in validateCreate is left out.
        if (!createDocumentOnly) {
          sb.append(text);
        }
        // Separates the user text from the document reference appended below.
        sb.append("\n\n ");
        if (mbDocument.isImage()) {
          sb.append(mbDocument.getFilename());
        }
        else if (mbDocument.isVideo()) {
          sb.append("[media path=\"").append(mbDocument.getFilename()).append("\"").append("]");
        }
        else {
          // Other documents are referenced as [[id][title]].
          sb.append("[[").append(mbDocument.getId()).append("]").append("[").append(mbDocument.getTitle())
              .append("]]");
        }
        ((MicroBlogging)workingPub).setText(sb.toString());
      }
      else if (createDocumentOnly) {
        // Without the document, the post would only hold the placeholder text.
        return false;
      }
    }
    // Do the actual microblog post creation
    return super.performCreate();
  }

  /**
   *
   * @return the EXIF orientation of the document image, or null if unavailable
   */
  private Integer getExifOrientation() {
    FileInputStream inputStream = null;
    Integer orientationInteger = null;
    try {
      // This stream only feeds the format check; JpegMetadataReader reads the file again on its
      // own.
      inputStream = new FileInputStream(mbDocument.getFile());
      ImageInfo imageInfo = new ImageInfo();
      imageInfo.setInput(inputStream);
      imageInfo.setDetermineImageNumber(true);

      boolean checkRet = imageInfo.check();
      // 0 is the JPEG format code of ImageInfo
      if (!checkRet || imageInfo.getFormat() != 0) {
        return null;
      }

      Metadata metadata = JpegMetadataReader.readMetadata(mbDocument.getFile());
      Method getDirectoryMethod = null;

      // Looking the method up by reflection works with either name. If neither exists, the
      // orientation stays null.
      try {
        getDirectoryMethod = Metadata.class.getMethod("getFirstDirectoryOfType", Class.class);
      }
      catch (Exception e1) {
        // Fallback for older metadata-extractor versions
        try {
          getDirectoryMethod = Metadata.class.getMethod("getDirectory", Class.class);
        }
        catch (Exception e2) {
          //ignore
        }
      }

      if(getDirectoryMethod != null) {
        Directory directory = (Directory)getDirectoryMethod.invoke(metadata, ExifIFD0Directory.class);
        if (directory != null) {
          // 274 is the EXIF orientation tag
          orientationInteger = directory.getInt(274);
        }
      }
    }
    catch (Exception e) {
      logger.warn("An exception occured while extracting metadata from image " + mbDocument.getFile(), e);
    }
    finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        }
        catch (IOException e) {
          // Do nothing
        }
      }
    }
    return orientationInteger;
  }

  /**
   * DBFileDocument takes precedence. Null means the workspace can publish neither type.
   */
  private Class<? extends FileDocument> getDocumentClass() {
    if (workspace.canPublish(DBFileDocument.class)) {
      return DBFileDocument.class;
    }
    if (workspace.canPublish(FileDocument.class)) {
      return FileDocument.class;
    }
    return null;
  }

  public boolean isResized() {
    return resized;
  }

  public void setResized(boolean resized) {
    this.resized = resized;
  }
}
