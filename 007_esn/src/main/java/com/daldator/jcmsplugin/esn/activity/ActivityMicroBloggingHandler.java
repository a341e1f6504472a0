package com.daldator.jcmsplugin.esn.activity;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.JcmsUploadFormHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.esn.MicroBloggingManager;
import com.daldator.util.Util;

import generated.DBComment;
import generated.MicroBlogging;
import generated.PortletMemberActivity;
import generated.WebPage;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.validator.routines.UrlValidator;

/**
 * Handles the wall's posting form: a file upload or a microblogging creation, otherwise the parent
 * upload handler's default processing.
 */
public class ActivityMicroBloggingHandler extends JcmsUploadFormHandler {

  public static final String BOX_REQUEST_ATTR = "jcmsplugin.esn.activity.box";

  private Workspace      microBloggingWorkspace;

  /*
   * Flags used by processAction() to decide what to do.
   */
  private boolean   opCreateMicroBlogging            = false;
  private boolean   opUpload                         = false;

  private PortletMemberActivity box;

  private String microbloggingMode = "message";

  private String microbloggingText;

  @Override
  public boolean processAction() throws IOException {
    // Upload is checked first, so when both flags are set only the upload runs.
    if (validateFileUpload()) {
      return performFileUpload();
    }
    if (validateMicroBloggingCreate()) {
      return performMicroBloggingCreate();
    }
    return super.processAction();
  }

  /**
   * Upload file
   *
   * @return <code>true</code> if the upload is successful, else <code>false</code>
   */
  private boolean performFileUpload() {
    // Reads the files stored under "microBloggingFiles" by setMicroBloggingFiles.
    List flist = getFileDocuments("microBloggingFiles", getAvailableMainLanguage());
    if (validateUploadedFileDocument(flist, getLoggedMember())) {
      createUploadedFileDocument(flist, getLoggedMember());
      return true;
    }
    return false;
  }


  /**
   * Check if parameters fit the threshold for {@link #performFileUpload()} execution.
   *
   * @return <code>true</code> if performFileUpload() must be executed, else <code>false</code>
   */
  private boolean validateFileUpload() {
    if (opUpload) {
      return true;
    }
    return false;
  }

  /**
   * Submit form and create a microblogging.
   *
   * @return <code>true</code> if the microblogging was created, else <code>false</code>
   */
  private boolean performMicroBloggingCreate() {

    MicroBlogging microBlogging = new MicroBlogging();
    // The title uses Date.toString, which has one-second resolution, so two posts by the same
    // member in the same second share a title.
    microBlogging.setTitle(getLoggedMember().getFriendlyName() + " - " + new Date());
    microBlogging.setText(getMicrobloggingText());
    microBlogging.setAuthor(getLoggedMember());

    Workspace currentWorkspace = getAvailableMicroBloggingWorkspace();
    // No workspace was set on the form, so the manager's default workspace is used.
    if (currentWorkspace == null) {
      currentWorkspace = MicroBloggingManager.getInstance().getMicroBloggingWorkspace();
    }

    microBlogging.setWorkspace(currentWorkspace);
    ControllerStatus status = microBlogging.checkAndPerformCreate(getLoggedMember());
    // On failure only a warning is set; the transaction is not committed here.
    if (status.hasFailed()) {
      setWarningMsg(status.getMessage(getUserLang()));
      return false;
    }
    // Commit the creation and start a new transaction
    HibernateUtil.commitTransaction();
    HibernateUtil.beginTransaction();

    return true;
  }

  /**
   * Check if parameters fit the threshold for {@link #performMicroBloggingCreate()} execution.
   *
   * @return <code>true</code> if threshold is ok, otherwise <code>false</code>
   */
  private boolean validateMicroBloggingCreate() {
    if (opCreateMicroBlogging) {
      return true;
    }
    return false;
  }


  /**
   * Test whether a logged member can publish comment on a WebPage
   *
   * @param loggedMember
   * @param webPage
   * @return <code>true</code> if the member can publish a comment, else <code>false</code>
   */
  public static boolean canPublishCommentOnExistingWebPage(Member loggedMember, WebPage webPage) {
    if (loggedMember == null || webPage == null) {
      return false;
    }

    // The member must be allowed to publish DBComment in the page's own workspace.
    if (!loggedMember.canPublish(DBComment.class, webPage.getWorkspace())) {
      return false;
    }
    return true;
  }

  // ========
  // Getters
  // ========

  public Workspace getAvailableMicroBloggingWorkspace() {
    return microBloggingWorkspace;
  }

  public void setMicroBloggingWorkspace(String micWsId) {
    this.microBloggingWorkspace = channel.getWorkspace(micWsId);
  }

  // ========
  // Setters
  // ========

  /**
   * File upload operation.
   *
   * @param fileUpload
   */
  public void setOpUpload(String fileUpload) {
    // Any value, even an empty one, turns the upload on; the argument is ignored.
    opUpload = true;
  }

  public String getMicrobloggingText() {
    return microbloggingText;
  }

  public void setMicrobloggingText(String microbloggingText) {
    // Sanitized on input, so the getter and the created microblogging always get the sanitized
    // text.
    this.microbloggingText = sanitize(null, microbloggingText);
  }

  public void setOpCreateMicroBlogging(boolean opCreateMicroBlogging) {
    this.opCreateMicroBlogging = opCreateMicroBlogging;
  }

  public void setMicroBloggingFiles(String[] microBloggingFiles) {
    setFileDocuments("microBloggingFiles", microBloggingFiles);
  }

  /**
   * JSP include tabs regarding to {@link ActivityWallManager#getSortedActivityWallFormItemSet(String)} to inject several microblogging forms.
   */
  public String getIncludedTabsHtml(String lang) {
    String html = "";
    // Tabs come in index order, then by label. Sorting uses the user language while the labels
    // below use the given lang.
    for (ActivityWallFormItem activityWallFormItem : ActivityWallManager.getInstance().getSortedActivityWallFormItemSet(getUserLang())) {
      // A missing attribute means the tab is shown; only an explicit false hides it.
      if (!Util.toBoolean(request.getAttribute("jcmsplugin.esn.activity.can-publish." + activityWallFormItem.getKey()), true)) {
        continue;
      }
      // A box set as a request attribute wins over the posted box id. One of them must exist,
      // because its id is written into the tab options.
      PortletMemberActivity box = (PortletMemberActivity) getRequest().getAttribute(BOX_REQUEST_ATTR);
      if(box == null) {
        box = getAvailableBox();
      }
      // The mode defaults to "message", so that tab is active until another mode is posted.
      String active = getMicrobloggingMode().equals(activityWallFormItem.getKey()) ? " class=\"active\" " : "";
      html = html + "<li" + active + ">";
      html = html + "<a href=\"#\" onclick=\"return false;\" class=\"microblogging-form-tab\""
                  + " data-daldator-action=\"ajax-refresh\""
                  + " data-daldator-ajax-refresh=\"nohistory noscroll\" "
                  + " data-daldator-options='{ \"params\" : {\"microbloggingMode\" : \"" +  activityWallFormItem.getKey() + "\", \"box\" : \"" + box.getId() + "\" }}'>";
      html = html + activityWallFormItem.getLabel(lang);
      html = html + "</a>";
      html = html + "</li>";
    }
    return html;
  }

  /**
   * Retrieve the path to the handler jsp to apply
   *
   * @return the handler jsp path of the current mode, or an empty string
   */
  public String getFormItemHandlerJspPath() {
    // Empty string when no item key equals the current mode; the first match in set order wins.
    String formItemHandlerJspPath = "";

    Set<ActivityWallFormItem> activityWallFormItemSet = ActivityWallManager.getInstance().getActivityWallFormItemSet();
    for (ActivityWallFormItem activityWallFormItem : activityWallFormItemSet) {
      if (activityWallFormItem.getKey().equals(getMicrobloggingMode())) {
        formItemHandlerJspPath = activityWallFormItem.getHandlerJspPath();
        break;
      }
    }
    return formItemHandlerJspPath;
  }

  /**
   * getFormItemHandlerJspPathSet
   *
   * @return a Set of the handler JSP paths of all the known form items
   */
  public Set<String> getFormItemHandlerJspPathSet() {
    // Items sharing a handler path give one entry.
    Set<String> values = new HashSet<>();

    for (ActivityWallFormItem item : ActivityWallManager.getInstance().getActivityWallFormItemSet()) {
      values.add(item.getHandlerJspPath());
    }

    return values;
  }

  public String getFormItemJspPath() {
    String formItemJspPath = "";

    Set<ActivityWallFormItem> activityWallFormItemSet = ActivityWallManager.getInstance().getActivityWallFormItemSet();
    for (ActivityWallFormItem activityWallFormItem : activityWallFormItemSet) {
      if (activityWallFormItem.getKey().equals(getMicrobloggingMode())) {
        formItemJspPath = activityWallFormItem.getFormJspPath();
        break;
      }
    }
    return formItemJspPath;
  }

  public String getMicrobloggingMode() {
    return microbloggingMode;
  }

  public void setMicrobloggingMode(String microbloggingMode) {
    this.microbloggingMode = microbloggingMode;
  }


  public PortletMemberActivity getAvailableBox() {
    return box;
  }

  public void setBox(String id) {
    this.box = (PortletMemberActivity) channel.getPublication(id);
  }


  /**
   * Is a valid http or https URL
   *
   * @param str
   * @return true if valid
   */
  public static boolean isValidHttpUrl(String str) {
    String[] schemes = {"http","https"};
    UrlValidator urlValidator = new UrlValidator(schemes);
      if (urlValidator.isValid(str)) {
         return true;
      } else {
         return false;
      }
  }


}
