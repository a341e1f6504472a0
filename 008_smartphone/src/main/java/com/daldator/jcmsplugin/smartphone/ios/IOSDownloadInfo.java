/*
 * Holds the two strings of a download answer, filled by Jackson through the setters while any
 * other keys are skipped.
 */
package com.daldator.jcmsplugin.smartphone.ios;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The leader's answer to rest/smartphone/ios/download ({"status", "downloadUrl"}), read with Jackson.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IOSDownloadInfo {

  private String status;
  private String downloadUrl;

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getDownloadUrl() {
    return downloadUrl;
  }

  public void setDownloadUrl(String downloadUrl) {
    this.downloadUrl = downloadUrl;
  }

  /**
   * Prints both fields as they stand, so either can appear as null when the answer lacked it.
   */
  @Override
  public String toString() {
    return "IOSDownloadInfo[status=" + status + ", downloadUrl=" + downloadUrl + "]";
  }
}
