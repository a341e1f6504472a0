// Stand-in for the host's JcmsUploadFormHandler (not in the repo): a form that creates file documents from
// uploaded files. The page posts a file field (setFileDocuments) and puts its uploads (one DocUploadInfo or an
// array) in the request attribute DocUploadInfo.ATTRIBUTE_PREFIX + field; new documents of the logged member in
// the page's workspace are made on them, checked, then created.
package com.daldator.jcms.handler;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JcmsUploadFormHandler extends JcmsFormHandler {

  private final Map<String, String[]> postedFiles = new HashMap<String, String[]>();

  /** The values the page posted for a file field (the names of the files uploaded in it). */
  public void setFileDocuments(String field, String[] names) {
    postedFiles.put(field, names);
  }

  /** New file documents on the files uploaded in the posted field (the language names the version uploaded; one version here). */
  public List<FileDocument> getFileDocuments(String field, String lang) {
    List<FileDocument> docs = postedFiles.containsKey(field) ? getUploadedFileDocuments(field, FileDocument.class) : new ArrayList<FileDocument>();
    for (FileDocument doc : docs) {
      doc.setAuthor(loggedMember);
      doc.setWorkspace(workspace);
    }
    return docs;
  }

  /** The language of the uploaded documents: the user's. */
  public String getAvailableMainLanguage() {
    return userLang;
  }

  /** True when there are documents and each passes its create check for the member; else a warning. */
  public boolean validateUploadedFileDocument(List docs, Member member) {
    if (docs == null || docs.isEmpty()) {
      return false;
    }
    for (Object doc : docs) {
      ControllerStatus status = ((FileDocument) doc).checkCreate(member);
      if (!processStatus(status)) {
        return false;
      }
    }
    return true;
  }

  /** Creates the documents for the member; the documents created. */
  public List<FileDocument> createUploadedFileDocument(List docs, Member member) {
    List<FileDocument> created = new ArrayList<FileDocument>();
    for (Object doc : docs) {
      ((FileDocument) doc).performCreate(member);
      created.add((FileDocument) doc);
    }
    return created;
  }
}
