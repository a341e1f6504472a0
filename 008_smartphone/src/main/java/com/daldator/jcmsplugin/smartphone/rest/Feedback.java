/*
 * Turns the parts of a multipart feedback upload into a value object for the mail template. The
 * constructor walks the form items once and dispatches on the field name. deviceInfo and userInfo
 * are JSON bound to beans with Jackson, and title and message are read as UTF-8 text. A file part
 * is copied into an upload.tmp folder under the JCMS work path. Parse and copy failures are logged
 * and leave the matching field null instead of throwing.
 */
package com.daldator.jcmsplugin.smartphone.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Channel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Feedback {

    private static final Logger LOG = Logger.getLogger(Feedback.class);

    private DeviceInfo deviceInfo;
    private UserInfo userInfo;
    private String message;
    private String title;
    private File logFile;

    /**
     * Builds the feedback from the submitted form fields.
     *
     * @param formFields the multi-part form fields
     */
    public Feedback(List<FileItem> formFields) {
        // A null list yields an object with every field null; a repeated field name overwrites the
        // earlier value, because items are assigned in list order.
        if (formFields != null) {
            for (FileItem item : formFields) {
                String fieldName = item.getFieldName();
                if ("deviceInfo".equals(fieldName)) {
                    this.deviceInfo = parseJSON(item, DeviceInfo.class);
                }
                else if ("userInfo".equals(fieldName)) {
                    this.userInfo = parseJSON(item, UserInfo.class);
                }
                else if ("title".equals(fieldName)) {
                    this.title = getString(item);
                }
                else if ("message".equals(fieldName)) {
                    this.message = getString(item);
                }
                else if ("file".equals(item.getFieldName())) {
                    File tempDir = getTemporaryDir();
                    if (tempDir != null && tempDir.exists()) {
                        // Keep only the base name so the file stays inside the temp directory
                        String originalName = FilenameUtils.getName(item.getName());
                        // The millisecond timestamp separates uploads that share a name: "app.log"
                        // at time 1234 becomes "app-1234.log", while a name with no dot gets an
                        // empty extension, so "crash" becomes "crash-1234.".
                        String fileName = StringUtils.substringBeforeLast(originalName, ".");
                        String fileExtention = StringUtils.substringAfterLast(originalName, ".");
                        fileName = fileName + "-" + System.currentTimeMillis() + "." + fileExtention;
                        this.logFile = new File(tempDir, fileName);
                        try (InputStream in = item.getInputStream()) {
                            // REPLACE_EXISTING makes a name clash within the same millisecond
                            // overwrite the older file instead of throwing.
                            Files.copy(in, this.logFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException ex) {
                            // logFile is cleared when the copy fails.
                            LOG.info("Could not write the log in the file '" + this.logFile.getAbsolutePath() + "': " + ex.getMessage(), ex);
                            // Removes whatever part of the copy was written, so no half-written
                            // file is left in the temp folder.
                            this.logFile.delete();
                            this.logFile = null;
                        }
                    } else {
                        LOG.warn("JCMS temp directory does not exist. Cannot write the log file.");
                    }
                } else {
                    // Any other field is only logged, together with its full text content.
                    LOG.info("Unkown Field: " + item.getFieldName() + ", " + item.getContentType() + ", " + item.getName() + ", " + item.getSize() + ", " + item.getString());
                }
            }
        }
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public File getLogFile() {
        return this.logFile;
    }

    public void setLogFile(File logFile) {
        this.logFile = logFile;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Uses a new ObjectMapper per call and returns null when reading or parsing fails, so bad
     * input leaves deviceInfo or userInfo null.
     */
    private static <T> T parseJSON(FileItem item, Class<T> toClass) {
        T info = null;
        try {
            info = new ObjectMapper().readValue(getString(item), toClass);
        } catch (IOException ex) {
            LOG.info("Could not parse the JSON of the field '" + item.getFieldName() + "': " + ex.getMessage(), ex);
        }
        return info;
    }

    /**
     * Decodes the item as UTF-8 whatever charset the part declared, and returns null on
     * IOException.
     */
    private static String getString(FileItem item) {
        String value = null;
        try {
            value = item.getString("UTF-8");
        } catch (IOException ex) {
            LOG.info("Could not retrieve the value of '" + item.getFieldName() + "': " + ex.getMessage(), ex);
        }
        return value;
    }

    /**
     * Gets the JCMS temporary directory (channel work area + the temporary
     * folder name).
     *
     * @return the JCMS temp folder
     */
    private static File getTemporaryDir() {
        // The work path is resolved from the current channel with an empty relative path.
        File workDir = new File(Channel.getChannel().getJcmsWorkPath(""));
        if (workDir == null || !workDir.exists()) {
            LOG.warn("JCMS temp directory does not exist: " + workDir);
            return null;
        }
        File tempDir = new File(workDir, "upload.tmp");
        // A failed mkdirs is only logged and the directory is still returned; the constructor
        // checks exists() before writing into it.
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            LOG.warn("JCMS upload temp directory could not be created: " + tempDir);
        }
        return tempDir;
    }

}
