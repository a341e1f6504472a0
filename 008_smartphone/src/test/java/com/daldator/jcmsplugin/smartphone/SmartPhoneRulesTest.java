package com.daldator.jcmsplugin.smartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Content;
import com.daldator.jcms.Member;
import com.daldator.jcms.ajax.PublicationCtxMenu;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.policy.PolicyManager;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.jcmsplugin.smartphone.ios.AddDownloadCodeHandler;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalCtxMenuPolicyFilter;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalManager;
import com.daldator.jcmsplugin.smartphone.pushNotification.JPushServiceImpl;

import generated.SmartPhonePortal;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/** The rules, branches and error paths the smartphone jobs rest on. */
public class SmartPhoneRulesTest extends SmartPhoneTestBase {

  /** Registering a known device again makes it the most recent one; the oldest goes beyond three. */
  @Test
  public void reRegisteredDeviceIsKept() throws Exception {
    for (String token : new String[] { "t1", "t2", "t3", "t1", "t4" }) {
      Thread.sleep(2);
      SmartPhoneManager.getInstance().registerJMobileToken(member, token, "android", "pixel");
    }
    assertEquals(Arrays.asList("t3", "t1", "t4"), deviceIds(member));
    assertFalse(SmartPhoneManager.getInstance().registerJMobileToken(member, "t5", "", "pixel"));
  }

  /** With encryption on, a notification's title and body are encrypted with the channel key (base64). */
  @Test
  public void notificationEncryption() throws Exception {
    props("jcmplugin.smartphone.notification.encrypt", "true", "channel.security.message-encryption-options.key", "0123456789abcdef");
    JPushServiceImpl service = new JPushServiceImpl();
    service.init(channel.getChannelProperties());
    String title = service.createBasicNotification("Title", "Body").get("title").getAsString();
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8), "AES"));
    assertEquals("Title", new String(cipher.doFinal(Base64.getDecoder().decode(title)), StandardCharsets.UTF_8));
  }

  /** The portals application shortcut is read only by those who can publish a mobile portal. */
  @Test
  public void portalsShortcutNeedsPortalPublishers() {
    AbstractShortcut sc = new AbstractShortcut();
    sc.setTitle("Portals");
    channel.load(sc);
    props("$id.shortcut.jcmsplugin.smartphone-portals", sc.getId());
    Member outsider = new Member();
    channel.load(outsider);
    assertFalse(sc.canBeReadBy(outsider));
    assertTrue(sc.canBeReadBy(member));
    assertTrue(sc.canBeReadBy(channel.getDefaultAdmin()));
  }

  /** A guest whose session forces the smartphone gets the mobile home portal; a member keeps its portal. */
  @Test
  public void guestForcedSmartphoneGetsHomePortal() {
    Member guest = member("guest");
    guest.setGuest(true);
    JcmsContext ctx = page(guest);
    ctx.getRequest().getSession().setAttribute("forceSmartPhone", true);
    assertSame(SmartPhonePortalManager.getInstance().getDefaultPortal(), PolicyManager.getInstance().getDefaultPortal(null, guest));
    page(member).getRequest().getSession().setAttribute("forceSmartPhone", true);
    assertEquals(null, PolicyManager.getInstance().getDefaultPortal(null, member));
  }

  /** The context menu offers the mobile editor on the portals the member can work on only. */
  @Test
  public void portalEditorMenuEntry() {
    SmartPhonePortal portal = new SmartPhonePortal();
    portal.setAuthor(member);
    channel.load(portal);
    Content other = content("Plain", member);
    page(member);
    SmartPhonePortalCtxMenuPolicyFilter filter = PolicyManager.getInstance().getPolicyFilters(SmartPhonePortalCtxMenuPolicyFilter.class).get(0);
    PublicationCtxMenu menu = new PublicationCtxMenu("en");
    char[] items = filter.checkCtxMenuItems(menu, portal, new char[0]);
    assertEquals(1, items.length);
    StringBuffer sb = new StringBuffer();
    assertEquals(1, filter.handleCtxMenuItems(sb, menu, portal, items[0], 0));
    assertTrue(sb.toString(), sb.toString().contains("mobilePortalEditor.jsp?smartphonePortalId=" + portal.getId()));
    assertEquals(0, filter.checkCtxMenuItems(menu, other, new char[0]).length);
  }

  /** Saving a structure fails, saving nothing, on a read-only site or with unreadable JSON. */
  @Test
  public void portalSaveRefusals() {
    SmartPhonePortal portal = new SmartPhonePortal();
    channel.load(portal);
    SmartPhonePortalManager mgr = SmartPhonePortalManager.getInstance();
    assertEquals("Could not parse given json", mgr.savePortalStructure(portal, "{not json", member).getMessage());
    props("channel.data-write-enabled", "false");
    assertEquals("The site is read-only: the structure cannot be saved.", mgr.savePortalStructure(portal, "{}", member).getMessage());
    assertTrue(mgr.getPortalStructures(portal, 0, 10).isEmpty());
  }

  /** A JWT asked for another login is not given (no representation: 404). */
  @Test
  public void jwtForAnotherMemberIsEmpty() throws Exception {
    props("auth.jwt-authentication.enabled", "true");
    page(member);
    assertEquals(404, rest("GET", "smartphone/jwt/someoneelse", null).getStatus().getCode());
    assertEquals(200, rest("GET", "smartphone/jwt/" + member.getLogin(), null).getStatus().getCode());
  }

  /** The search's no-result message depends on the tab. */
  @Test
  public void searchNoResultMessages() throws Exception {
    page(member, "text", "nothingmatchesthis", "searchTab", "members");
    SmartPhoneSearchHandler handler = submit(new SmartPhoneSearchHandler());
    handler.performSearch();
    assertEquals("No member found", handler.getNoResultMessage("en"));
    assertFalse(handler.displayPublications());
    page(member, "text", "nothingmatchesthis");
    handler = submit(new SmartPhoneSearchHandler());
    handler.performSearch();
    assertEquals("No result", handler.getNoResultMessage("en"));
  }

  /** Download codes: only managers may manage them (403 to others); the leader's REST answer is for admins only. */
  @Test
  public void downloadCodesForManagersOnly() throws Exception {
    JcmsContext ctx = page(member, "opAdd", "add", "codes", "CODEZZZZ99");
    AddDownloadCodeHandler handler = submit(new AddDownloadCodeHandler());
    assertTrue(handler.isForbidden());
    assertEquals(HttpServletResponse.SC_FORBIDDEN, ctx.getResponse().getStatus());
    assertEquals(401, rest("GET", "smartphone/ios/download", null).getStatus().getCode());
  }
}
