// Stand-in for the host's JcmsUploadFormHandler (not in the repo): a form that creates file documents from
// uploaded files. The page names, per field, the file documents it prepared from the upload (ids, with
// setFileDocuments); they are checked, then created for the member.
package com.daldator.jcms.handler;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JcmsUploadFormHandler extends JcmsFormHandler {

  private final Map<String, String[]> fileDocumentIds = new HashMap<String, String[]>();

  /** The ids of the file documents the page prepared from the upload of the field. */
  public void setFileDocuments(String field, String[] ids) {
    fileDocumentIds.put(field, ids);
  }

  /** The file documents of the field (the language names the version uploaded; one version here). */
  public List<FileDocument> getFileDocuments(String field, String lang) {
    return channel.getDataList(fileDocumentIds.get(field), true, FileDocument.class);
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
