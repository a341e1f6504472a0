/*
 * Admin form handler for iOS download codes. It counts used and unused codes on init, then either
 * adds codes pasted as whitespace-separated text or deletes the unused ones, keeping the unused
 * count in step for the page.
 */
package com.daldator.jcmsplugin.smartphone.ios;

import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.List;

public class AddDownloadCodeHandler extends JcmsFormHandler {

  protected IOSDownloadCodeManager mgr = IOSDownloadCodeManager.getInstance();
  protected List<String> codeList;
  protected boolean opAdd, opDeleteAll;
  protected int usedCount, notUsedCount;

  @Override
  protected void init() {
    super.init();

    usedCount = new IOSDownloadCodeQueryBuilder().used().count();
    notUsedCount = new IOSDownloadCodeQueryBuilder().notUsed().count();
    if (usedCount > 0 || notUsedCount > 0) {
      setInfoMsg(glp("jcmsplugin.smartphone.ios.add-codes.msg.code-count", usedCount, notUsedCount));
    }
  }

  @Override
  public boolean processAction() throws IOException {
    // Add is tested before delete-all, so a request carrying both flags only adds. True is
    // returned only after the forbidden response, so no redirect follows it.
    if (!validateMember()) {
      // member has not permission to manage download codes, don't redirect
      return true;
    } else if (validateAdd()) {
      return performAdd();
    } else if (validateDeleteAll()) {
      return performDeleteAll();
    }

    return false;
  }

  private boolean validateMember() throws IOException {
    if (mgr.canManage(getLoggedMember())) {
      return true;
    } else {
      sendForbidden();
      return false;
    }
  }

  private boolean validateAdd() throws IOException {
    if (!opAdd) {
      return false;
    } else if (Util.isEmpty(codeList)) {
      return false;
    }
    return true;
  }

  private boolean performAdd() {
    final int codeCount = mgr.addCodes(codeList);
    setInfoMsg(glp("jcmsplugin.smartphone.ios.add-codes.msg.codes-added", codeCount));
    // Adds the count the manager returns rather than the list size; for example, 5 submitted codes
    // with a returned 3 raise the count by 3.
    notUsedCount += codeCount;
    return false;
  }

  private boolean validateDeleteAll() {
    if (!opDeleteAll) {
      return false;
    }
    return true;
  }

  private boolean performDeleteAll() {
    mgr.deleteAllCodeNotUsed();
    // Reports the count before clearing it, which is the init count plus any codes added earlier
    // in this request.
    setInfoMsg(glp("jcmsplugin.smartphone.ios.add-codes.msg.code-deleted", notUsedCount));
    notUsedCount = 0;
    return false;
  }

  public boolean showDeleteAll() {
    return notUsedCount > 0;
  }

  /**
   * The button value is ignored; the presence of the parameter alone selects the operation.
   */
  public void setOpAdd(String addBtn) {
    opAdd = true;
  }

  public void setOpDeleteAll(String delBtn) {
    opDeleteAll = true;
  }

  public void setCodes(String userEnteredCodes) {
    codeList = Util.splitToList(userEnteredCodes, "\t\n\r ");
  }
}
