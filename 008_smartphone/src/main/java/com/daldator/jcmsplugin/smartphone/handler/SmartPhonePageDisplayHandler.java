package com.daldator.jcmsplugin.smartphone.handler;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.smartphone.SmartPhoneConstants;
import com.daldator.jcmsplugin.smartphone.SmartPhoneManager;
import com.daldator.util.EnumUtils;
import com.daldator.util.Util;

import java.util.Map;

/**
 * Smartphone page display handler.
 * <p>
 * This handler provides the smartphone js and css maps and resolves the workspace to display.
 */
public class SmartPhonePageDisplayHandler extends JcmsFormHandler {

  /**
   * False by default, so packing follows the channel properties unless a request sets these flags.
   */
  private boolean noJSPack = false;
  private boolean noCSSPack = false;
  private Publication displayedPublication = null;

  /**
   * {@inheritDoc}
   *
   * @see com.daldator.jcms.handler.JcmsFormHandler#init()
   */
  @Override
  protected void init() {
    super.init();

    // Set smartphone context to display (see
    // com.daldator.jcmsplugin.smartphone.SmartPhoneConstants)
    String context = HttpUtil.getStringEnumParameter(request,
                                                     "context",
                                                     null,
                                                     EnumUtils.toStringArray(SmartPhoneConstants.SmartPhoneContext.class));
    // With no context parameter, the session keeps whatever context it already holds.
    if (context != null && !context.isEmpty()) {
      getSession().setAttribute("jcmsplugin.smartphone.context", context);
    }
    // Force smartphone rendering
    getSession().removeAttribute("forceNoSmartPhone");
    // The opposite flag is removed first so it cannot win over forced smartphone rendering.
    getSession().setAttribute("forceSmartPhone", true);

    request.setAttribute("jcms.plugin.smartphone.smartphone-resource", true);
    request.setAttribute("jcms.plugin.smartphone.wysiwyg-renderer-policyfilter.enabled", true);

    // Add CSRF token needed in some HttpUtil methods
    addBodyAttributes("data-daldator-csrf-token", getCSRFToken());
  }

  public boolean isJSPackerEnabled() {
    // Packing runs only when this request has not disabled it and the channel property is not
    // false. The property defaults to true.
    return !isNoJSPack() && channel.getBooleanProperty("channel.js-packer.enabled", true);
  }

  public Map<String, String> getJSMap() {
    return SmartPhoneManager.getInstance().getHTTPJSHeaderMap();
  }

  public boolean isCSSPackerEnabled() {
    return !isNoCSSPack() && channel.getBooleanProperty("channel.css-packer.enabled", true);
  }

  public Map<String, String> getCSSMap() {
    return SmartPhoneManager.getInstance().getHTTPCSSHeaderMap();
  }

  public String getCSRFToken() {
    String result = HttpUtil.getCurrentCSRFToken(request);
    // With member tokens allowed and no member token, "abc" yields "abc|". With member tokens
    // disallowed, it yields "abc".
    return result + (HttpUtil.isCSRFMemberTokenAllowed()
        ? "|" + Util.getString(HttpUtil.getCurrentMemberCSRFToken(loggedMember), "") : "");
  }

  public String getBodyAttributesAsString() {
    String result = "";
    for (Map.Entry<?, ?> entry : ((Map<?, ?>) getBodyAttributes()).entrySet()) {
      // Each body attribute is appended as key="value".
      result += (result.isEmpty() ? "" : " ") + entry.getKey() + "=\"" + entry.getValue() + "\"";
    }
    return result;
  }

  /**
   * Sets the current workspace from the given workspace id.
   */
  public void setWorkspaceId(String wsId) {
    super.setWorkspace(channel.<Workspace> getWorkspace(wsId));
  }

  /**
   * Resolve the workspace to be used for the mobile portal
   */
  public Workspace resolveWorkspace() {
    // The workspace is chosen in this order: the single workspace of a guest when no workspaceId
    // parameter is given, the collaborative space, the displayed publication's workspace, the
    // mobilePortal publication's workspace, then the session workspace. If none applies, the
    // workspace field keeps its previous value, and that value is also set on the request.
    Workspace sessionWorkspace = getWorkspace();

    PortletCollection csData = SmartPhoneManager.getInstance().getCollaborativeSpace(sessionWorkspace);
    // Guest member with a single workspace
    if (isLogged && loggedMember.isGuest() && Util.getSize(loggedMember.getWorkspaceSet()) == 1 && !HttpUtil.hasParameter(getRequest(), "workspaceId")) {
      // Use the guest workspace stored in the request
      workspace = (Workspace) request.getAttribute("jcms.plugin.smartphone.guest.workspace");
    } else if (csData != null) {
      workspace = csData.getWorkspace();
    } else if (Util.notEmpty(getAvailableDisplayedPublication())) {
      // In the case that we want to display a specific publication, use publication workspace
      workspace = getAvailableDisplayedPublication().getWorkspace();
    } else if (HttpUtil.hasParameter(getRequest(), "mobilePortal") && HttpUtil.<Publication> getPublicationParameter(request, "mobilePortal") != null) {
      workspace = HttpUtil.<Publication> getPublicationParameter(request, "mobilePortal").getWorkspace();
    } else if (sessionWorkspace != null) {
      // At last use current workspace
      workspace = sessionWorkspace;
    }
    // Set workspace in request
    Workspace.setRequestWorkspace(request, workspace);
    return workspace;
  }

  /*
   * No pack management
   */

  boolean isNoJSPack() {return this.noJSPack;}

  public void setNoJSPack(boolean noJSPack) {this.noJSPack = noJSPack;}

  public boolean isNoCSSPack() {return this.noCSSPack;}

  public void setNoCSSPack(boolean noCSSPack) {this.noCSSPack = noCSSPack;}

  /**
   * The publication is looked up at once, so resolveWorkspace can use its workspace as the third
   * choice.
   */
  public void setId(String publicationId) {this.displayedPublication = channel.<Publication> getPublication(publicationId);}

  public Publication getAvailableDisplayedPublication() {return displayedPublication;}

}
