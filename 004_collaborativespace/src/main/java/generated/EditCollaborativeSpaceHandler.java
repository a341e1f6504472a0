/*
 * Drives the edit form of a collaborative space. The posted model, sync modes, header, header
 * settings, theme, mobile portlets and author are held until setFields writes them onto the space.
 * setId loads the edited space into theContent, which the getAvailable methods fall back to and
 * the permission check reads. processAction refuses updates and deletes from a member without
 * rights before the parent runs them. setFields writes only the fields that were posted, so values
 * that were not posted stay unchanged.
 */
package generated;

import com.daldator.jcms.Category;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/**
 * The edit form of the CollaborativeSpace type: posted fields are read back with getAvailable…()
 * (the posted value, else the edited space's); an update is run by a member allowed to edit the space.
 */
public class EditCollaborativeSpaceHandler extends EditPublicationHandler {

  protected CollaborativeSpace theContent;
  protected Member author;
  protected String model;
  protected String[] syncMode;
  protected String header;
  protected String headerSettings;
  protected String theme;
  protected String[] mobilePortlets;
  protected boolean workspaceComplianceWarning = true;

  @Override
  public Class getDataClass() {
    return CollaborativeSpace.class;
  }

  @Override
  public boolean processAction() throws IOException {
    // Only updates and deletes are checked here; other operations go straight to the parent.
    if ((opUpdate || opDelete) && !validateMember()) {
      return false;
    }
    return super.processAction();
  }

  @Override
  public void setId(String id) {
    super.setId(id);
    theContent = publication instanceof CollaborativeSpace ? (CollaborativeSpace) publication : null;
    // The edited space's author is used only when no author was set earlier, so calling setAuthor
    // before setId keeps the posted author.
    if (theContent != null && author == null) {
      author = theContent.getAuthor();
    }
  }

  public void setAuthor(String id) {
    author = channel.getMember(id);
  }

  /** Only a member who may work on the edited space edits it. */
  public boolean validateMember() throws IOException {
    // With no edited space, the member must be allowed to publish a space in the form's workspace;
    // with one, the member must be able to work on that space. A request with no logged member is
    // refused.
    return loggedMember != null && (theContent == null ? loggedMember.canPublish(CollaborativeSpace.class, workspace) : loggedMember.canWorkOn(theContent));
  }

  public Workspace getAvailableWorkspace() {
    return theContent != null ? theContent.getWorkspace() : workspace;
  }

  public void setModel(String model) {
    this.model = model;
  }

  /** The model workspace: the posted one, else the space's. */
  public Workspace getAvailableModel() {
    // The posted value is a workspace id, resolved through the channel.
    return model != null ? channel.getWorkspace(model) : theContent == null ? null : theContent.getModel();
  }

  public void setSyncMode(String[] syncMode) {
    this.syncMode = syncMode;
  }

  public String[] getAvailableSyncMode() {
    return syncMode != null ? syncMode : theContent == null ? null : theContent.getSyncMode();
  }

  public void setHeader(String header) {
    this.header = header;
  }

  public String getAvailableHeader() {
    return header != null ? header : theContent == null ? null : theContent.getHeader();
  }

  public void setHeaderSettings(String headerSettings) {
    this.headerSettings = headerSettings;
  }

  public String getAvailableHeaderSettings() {
    return headerSettings != null ? headerSettings : theContent == null ? null : theContent.getHeaderSettings();
  }

  public void setTheme(String theme) {
    this.theme = theme;
  }

  public String getAvailableTheme() {
    return theme != null ? theme : theContent == null ? null : theContent.getTheme();
  }

  public void setMobilePortlets(String[] mobilePortlets) {
    this.mobilePortlets = mobilePortlets;
  }

  public PortalElement[] getAvailableMobilePortlets() {
    // Posted ids become portal elements here; setMobilePortlets on the space then keeps only the
    // portlets among them.
    return mobilePortlets != null ? JcmsUtil.stringArrayToDataArray(PortalElement.class, mobilePortlets) : theContent == null ? null : theContent.getMobilePortlets();
  }

  public void setWorkspaceComplianceWarning(boolean workspaceComplianceWarning) {
    this.workspaceComplianceWarning = workspaceComplianceWarning;
  }

  // ---- Enumerated fields: values in the property types.CollaborativeSpace.fields.<field>.enumerate,
  // labels from the keys types.CollaborativeSpace.fields.<field>.enumerate.<value>

  public Object getEnumValues(String field) {
    return channel.getStringArrayProperty("types.CollaborativeSpace.fields." + field + ".enumerate", new String[0]);
  }

  public Object getEnumLabels(String field, String lang) {
    String[] values = (String[]) getEnumValues(field);
    String[] labels = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      labels[i] = JcmsUtil.glp(lang, "types.CollaborativeSpace.fields." + field + ".enumerate." + values[i]);
    }
    return labels;
  }

  @Override
  protected void setFields(Publication pub) {
    // Each field is written only when it was posted (non-null), so a post without a theme leaves
    // the stored theme unchanged. The parent's setFields is not called here.
    if (title != null) {
      pub.setTitle(title);
    }
    CollaborativeSpace cs = (CollaborativeSpace) pub;
    if (model != null) {
      cs.setModel(getAvailableModel());
    }
    if (syncMode != null) {
      cs.setSyncMode(syncMode);
    }
    if (header != null) {
      cs.setHeader(header);
    }
    if (headerSettings != null) {
      cs.setHeaderSettings(headerSettings);
    }
    if (theme != null) {
      cs.setTheme(theme);
    }
    if (mobilePortlets != null) {
      cs.setMobilePortlets(getAvailableMobilePortlets());
    }
    if (cids != null) {
      pub.setCategories(getAvailableCategories());
    }
    // The author is set only on a space that has none yet, so an existing author is never
    // replaced.
    if (Util.notEmpty(author) && pub.getAuthor() == null) {
      pub.setAuthor(author);
    }
  }
}
