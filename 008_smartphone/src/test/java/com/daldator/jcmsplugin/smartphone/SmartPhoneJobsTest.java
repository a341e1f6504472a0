/*
 * Runs the smartphone plug-in's jobs through the same entry points the host uses: the display
 * policy, the login manager, form handlers run with submit(), REST resources called with rest(),
 * and alert sending. Each step first builds the current request with page(member, name, value,
 * ...), because handlers and resources read the logged member and the parameters from that
 * request. props(...) changes channel properties partway through a test. JSON answers are parsed
 * with json() and checked field by field. Stored effects such as votes, device tokens, download
 * codes and sent mail are then read back through the manager, query builders or the mail list.
 */
package com.daldator.jcmsplugin.smartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.daldator.jcms.Content;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.alert.AlertRule;
import com.daldator.jcms.authentication.AuthenticationContext;
import com.daldator.jcms.authentication.AuthenticationManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.policy.PolicyManager;
import com.daldator.jcms.security.KeyStoreManager;
import com.daldator.jcmsplugin.smartphone.handler.SmartPhonePageDisplayHandler;
import com.daldator.jcmsplugin.smartphone.ios.AddDownloadCodeHandler;
import com.daldator.jcmsplugin.smartphone.ios.IOSDownloadCodeQueryBuilder;
import com.daldator.util.ServletUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.junit.Test;
import org.restlet.data.MediaType;
import org.restlet.data.Response;
import org.restlet.resource.StringRepresentation;

import standin.PushServer;

/** The smartphone jobs, played as the host plays them. */
public class SmartPhoneJobsTest extends SmartPhoneTestBase {

  /**
   * The plug-in's singleton manager. Tests read votes, device tokens, the alert count and the
   * mobile-app flag through it after a handler or resource has run.
   */
  private static final SmartPhoneManager SPM = SmartPhoneManager.getInstance();

  /** a small device displaying a publication is sent to its mobile page; forceNoSmartPhone stops it. */
  @Test
  public void mobileRedirection() {
    Content pub = content("Report", member);
    JcmsContext ctx = page(member, "lang", "en");
    // The iPhone user agent makes the request count as a small device. The expected redirect
    // carries the request's lang=en and the publication id.
    PageMock.header(ctx.getRequest(), "User-Agent", IPHONE_UA);
    assertEquals("plugins/SmartPhonePlugin/jsp/core/data.jsp?lang=en&id=" + pub.getId(),
        PolicyManager.getInstance().checkDisplay(pub, member).getRedirect());

    // The forceNoSmartPhone parameter counts even with an empty value. The policy then gives no
    // redirect, and the session stores true under the same name, as the last assertion checks.
    ctx = page(member, "forceNoSmartPhone", "");
    PageMock.header(ctx.getRequest(), "User-Agent", IPHONE_UA);
    assertNull(PolicyManager.getInstance().checkDisplay(pub, member).getRedirect());
    assertEquals(true, ctx.getRequest().getSession().getAttribute("forceNoSmartPhone"));
  }

  /** when login is required, a small device not logged in goes to the mobile login page, back to its URL. */
  @Test
  public void smallDeviceLoginRedirect() throws Exception {
    // With authentication required, an anonymous page request must go through login, which
    // produces the redirect checked below.
    props("channel.authentication-required", "true");
    JcmsContext ctx = page(null, "a", "1");
    PageMock.header(ctx.getRequest(), "User-Agent", IPHONE_UA);
    PageMock.path(ctx.getRequest(), "/work/index.jsp");
    AuthenticationContext auth = AuthenticationManager.getInstance().login(ctx.getRequest(), ctx.getResponse(), null);
    // The expected URL is built from the request path without its leading slash plus the query
    // a=1, URL-encoded into redirect, with smartPhonePreventRedirection=true placed before it.
    assertEquals("plugins/SmartPhonePlugin/jsp/core/login.jsp?smartPhonePreventRedirection=true&redirect="
        + ServletUtil.encodeURL("work/index.jsp?a=1"), auth.getRedirect());

    // On the mobile login page itself, that flag is present and login gives no redirect.
    ctx = page(null, "smartPhonePreventRedirection", "true");
    PageMock.header(ctx.getRequest(), "User-Agent", IPHONE_UA);
    PageMock.path(ctx.getRequest(), "/plugins/SmartPhonePlugin/jsp/core/login.jsp");
    assertNull(AuthenticationManager.getInstance().login(ctx.getRequest(), ctx.getResponse(), null).getRedirect());
  }

  /** the mobile page sets the app context and forced smartphone display, a CSRF body attribute, its workspace. */
  @Test
  public void pageBootstrap() throws Exception {
    // context=mobileApp is kept in the session under jcmsplugin.smartphone.context, which is what
    // isMobileApp then reports as true.
    JcmsContext ctx = page(member, "context", "mobileApp", "workspaceId", ws.getId());
    SmartPhonePageDisplayHandler handler = submit(new SmartPhonePageDisplayHandler());
    HttpSession session = ctx.getRequest().getSession();
    assertEquals("mobileApp", session.getAttribute("jcmsplugin.smartphone.context"));
    assertEquals(true, session.getAttribute("forceSmartPhone"));
    assertTrue(SPM.isMobileApp(ctx.getRequest()));
    // The body attributes are exactly one attribute: the handler's CSRF token inside quotes.
    assertEquals("data-daldator-csrf-token=\"" + handler.getCSRFToken() + "\"", handler.getBodyAttributesAsString());
    assertSame(ws, handler.resolveWorkspace());
    // The mobilePortal value names no existing portal, yet the workspace still resolves from
    // workspaceId. The returned context is not needed, because page() alone makes this the current
    // request.
    page(member, "workspaceId", ws.getId(), "mobilePortal", "j_deleted");
    assertSame(ws, submit(new SmartPhonePageDisplayHandler()).resolveWorkspace());
    // This reads the first handler again. Its JS map values come out in insertion order: the core
    // script, then the portal script.
    assertEquals(Arrays.asList("plugins/SmartPhonePlugin/js/smartphone.js", "plugins/SmartPhonePlugin/js/portal/portal.js"),
        new ArrayList<String>(handler.getJSMap().values()));
    // The member has no alerts, so the count comes back as the string "0" inside a one-field JSON
    // object.
    assertEquals("{\"unreadCount\":\"0\"}", SPM.getAlertJsonCount(member));
  }

  /** the search finds the publications and the members matching the text. */
  @Test
  public void search() throws Exception {
    // Only this title and the member login contain "zorglub". "Holidays" must stay out of the
    // result set.
    Content found = content("Zorglub budget", member);
    content("Holidays", member);
    Member zorglub = member("zorglub");
    page(member, "text", "zorglub");
    SmartPhoneSearchHandler handler = submit(new SmartPhoneSearchHandler());
    assertTrue(handler.performSearch());
    assertEquals(Collections.singleton(found), handler.getResultSet());
    assertEquals(Collections.singletonList(zorglub), handler.getMembers());
    // A search that found results gives no no-result message.
    assertNull(handler.getNoResultMessage("en"));
  }

  /** vote and remove the vote answer JSON and change the stored votes; not logged gives an error. */
  @Test
  public void vote() throws Exception {
    Content pub = content("Idea", member);
    // opVote on pub answers actionStatus OK and adds one stored vote. opRemoveVote below takes the
    // count back to 0.
    page(member, "pub", pub.getId(), "opVote", "true");
    assertEquals("OK", json(submit(new SmartPhoneActionHandler()).getJsonResponse()).get("actionStatus").asText());
    assertEquals(1, SPM.getVoteList(pub).size());

    page(member, "pub", pub.getId(), "opRemoveVote", "true");
    submit(new SmartPhoneActionHandler());
    assertEquals(0, SPM.getVoteList(pub).size());

    // Without a logged member, the same request answers ERROR with the message NOT LOGGED.
    page(null, "pub", pub.getId(), "opVote", "true");
    JsonNode error = json(submit(new SmartPhoneActionHandler()).getJsonResponse());
    assertEquals("ERROR", error.get("actionStatus").asText());
    assertEquals("NOT LOGGED", error.get("message").asText());
  }

  /** devices are registered (three most recent kept), checked and deleted through the REST resources. */
  @Test
  public void deviceRegistration() throws Exception {
    page(member);
    // The path segments are token, OS and model. The answer echoes the token as deviceID.
    JsonNode registered = json(rest("GET", "smartphone/device/register/tok1/android/pixel", null));
    assertEquals("tok1", registered.get("deviceID").asText());
    assertTrue(registered.get("isRegistered").asBoolean());
    for (String token : new String[] { "tok2", "tok3", "tok4" }) {
      // The 2 ms pauses give each registration a later time, so "most recent" is well defined.
      // After four registrations tok1 is dropped and tok2 to tok4 remain, oldest first.
      Thread.sleep(2);
      rest("GET", "smartphone/device/register/" + token + "/ios/iphone", null);
    }
    assertEquals(Arrays.asList("tok2", "tok3", "tok4"), deviceIds(member));
    assertTrue(json(rest("GET", "smartphone/device/diagnostic/tok4/ios/iphone", null)).get("existDeviceID").asBoolean());

    // Deleting tok4 leaves the other two in their order.
    assertTrue(json(rest("GET", "smartphone/device/delete/tok4/ios/iphone", null)).get("isDeleted").asBoolean());
    assertEquals(Arrays.asList("tok2", "tok3"), deviceIds(member));

    // An anonymous registration is refused with 401.
    page(null);
    assertEquals(401, rest("GET", "smartphone/device/register/tok5/ios/iphone", null).getStatus().getCode());
  }

  /** an alert to a member sends one message per device to the push service (on this machine); a 404 drops that device, an unreachable service none. */
  @Test
  public void pushNotification() throws Exception {
    // the shipped setting points at this machine
    assertTrue(java.net.InetAddress.getByName(new java.net.URL(channel.getProperty("jcmplugin.smartphone.jpush.fcm.base-url")).getHost()).isLoopbackAddress());
    // A push server on this machine. It records each message it receives and is stopped in the
    // finally block even when an assertion fails. It may already have been stopped earlier in the
    // test.
    PushServer server = PushServer.start();
    try {
      // A temporary webapp directory receives the server's service-account file under
      // WEB-INF/data. The properties then point the webapp dir and the push base URL at the local
      // server.
      File webapp = Files.createTempDirectory("webapp").toFile();
      server.writeServiceAccount(new File(webapp, "WEB-INF/data/firebase/service-account.json"));
      props("channel.webapp-dir", webapp.getPath(), "jcmplugin.smartphone.jpush.fcm.base-url", server.getBaseUrl());
      SPM.registerJMobileToken(member, "tokA", "android", "pixel");
      SPM.registerJMobileToken(member, "tokB", "ios", "iphone");
      member.getAlertRuleSet().add(new AlertRule(null, "jmobile"));
      // The server answers 404 for tokB. Its message is still sent, which makes two in all, but
      // the device is then removed, leaving only tokA.
      server.forgetToken("tokB");

      new AlertBuilder(Alert.Level.ACTION, "jcmsplugin-smartphone", "ios-downloadcode-shortage").sendAlert(Collections.singleton(member));

      // Messages arrive in registration order: tokA, then tokB.
      List<PushServer.Received> messages = server.getMessages();
      assertEquals(2, messages.size());
      JsonNode android = json(messages.get(0).body).get("message");
      assertEquals("tokA", android.get("token").asText());
      assertEquals("iOS download codes are running out", android.get("data").get("title").asText());
      assertEquals("iOS download codes are running out", android.get("data").get("body").asText());
      // badge and maxLevel travel as strings in the data map, with the level given by its display
      // name "Action".
      assertEquals("1", android.get("data").get("badge").asText());
      assertEquals("Action", android.get("data").get("maxLevel").asText());
      // The request path carries the project name jmobile, and the Authorization header is a
      // bearer token issued by the local server.
      assertEquals("/v1/projects/jmobile/messages:send", messages.get(0).path);
      assertTrue(messages.get(0).authorization.startsWith("Bearer loopback-token-"));
      assertEquals("tokB", json(messages.get(1).body).get("message").get("token").asText());
      assertEquals(Collections.singletonList("tokA"), deviceIds(member));

      // a push service that cannot be reached drops no device
      server.stop();
      // With the server stopped, the send fails to connect and tokA is kept.
      new AlertBuilder(Alert.Level.ACTION, "jcmsplugin-smartphone", "ios-downloadcode-shortage").sendAlert(Collections.singleton(member));
      assertEquals(Collections.singletonList("tokA"), deviceIds(member));
    } finally {
      server.stop();
    }
  }

  /** the app gets a JWT for the logged member; 501 when JWT is disabled, 401 when nobody is logged. */
  @Test
  public void appJwt() throws Exception {
    // JWT must be enabled for the resource to issue a token.
    props("auth.jwt-authentication.enabled", "true");
    page(member);
    JsonNode answer = json(rest("GET", "smartphone/jwt", null));
    assertEquals(member.getLogin(), answer.get("memberId").asText());
    // The token is checked against the key store's public key with audience checks skipped. Its
    // subject must be the member login.
    JwtClaims claims = new JwtConsumerBuilder().setVerificationKey(KeyStoreManager.getInstance().getPublicKey())
        .setSkipDefaultAudienceValidation().build().processToClaims(answer.get("token").asText());
    assertEquals(member.getLogin(), claims.getSubject());

    // While JWT is enabled, an anonymous caller gets 401. Once it is disabled, even a logged
    // member gets 501.
    page(null);
    assertEquals(401, rest("GET", "smartphone/jwt", null).getStatus().getCode());
    props("auth.jwt-authentication.enabled", "false");
    page(member);
    assertEquals(501, rest("GET", "smartphone/jwt", null).getStatus().getCode());
  }

  /** the app info gives the plug-in version, whether JWT is on and the info properties. */
  @Test
  public void appInfo() throws Exception {
    // The info resource answers without a logged member. No props call here turns JWT on, so
    // isJwtEnabled reads false.
    page(null);
    JsonNode info = json(rest("GET", "smartphone/info", null));
    assertEquals("1.0", info.get("version").asText());
    assertFalse(info.get("isJwtEnabled").asBoolean());
    assertEquals("1", info.get("apiLevel").asText());
  }

  /**
   * Builds a multipart/form-data body from name/value pairs. Each part opens with --boundary CRLF,
   * and a final --boundary-- closes the body. The name "file" becomes a text/plain part with
   * filename app.log. For example, ("XyZ", "title", "Crash") gives --XyZ, the title disposition, a
   * blank line, Crash, then --XyZ--. An odd number of names and values overruns the array at
   * nameValues[i + 1].
   */
  private static byte[] multipart(String boundary, String... nameValues) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < nameValues.length; i += 2) {
      sb.append("--").append(boundary).append("\r\n");
      if ("file".equals(nameValues[i])) {
        sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"app.log\"\r\nContent-Type: text/plain\r\n\r\n");
      } else {
        sb.append("Content-Disposition: form-data; name=\"").append(nameValues[i]).append("\"\r\n\r\n");
      }
      sb.append(nameValues[i + 1]).append("\r\n");
    }
    return sb.append("--").append(boundary).append("--\r\n").toString().getBytes(StandardCharsets.UTF_8);
  }

  /** a feedback is mailed with the log attached; 401 not logged, 415 not multipart, 400 unreadable. */
  @Test
  public void feedbackMail() throws Exception {
    // Sets the address the feedback is mailed to and a temporary work directory.
    props("jcmsplugin.smartphone.mobileapp.feedback.email", "support@example.org",
        "channel.work-dir", Files.createTempDirectory("work").toString());
    String type = "multipart/form-data; boundary=XyZ";
    // The real body is set on the request here. The representation passed to rest() only carries
    // the media type.
    JcmsContext ctx = page(member);
    PageMock.body(ctx.getRequest(), type, multipart("XyZ", "deviceInfo", "{\"deviceOs\":\"android\"}", "title", "Crash",
        "message", "It stops", "file", "line 1"));
    // The current size of the sent list is taken first, so the new mail is found at that index and
    // older mail is ignored.
    int sent = MailMessage.getSentMailList().size();
    assertEquals(200, rest("POST", "smartphone/feedback", new StringRepresentation("", new MediaType(type))).getStatus().getCode());
    MailMessage mail = MailMessage.getSentMailList().get(sent);
    assertEquals("support@example.org", mail.getTo()[0]);
    assertEquals("Mobile application feedback from " + member.getFullName(), mail.getSubject());
    // The attachment holds exactly the value of the "file" part.
    assertEquals("line 1", new String(Files.readAllBytes(mail.getFiles().get(0).toPath()), StandardCharsets.UTF_8));

    // A body with an opening boundary but no complete part or closing boundary is refused with
    // 400. A text/plain body is refused with 415.
    PageMock.body(ctx.getRequest(), type, "--XyZ\r\nbroken".getBytes(StandardCharsets.UTF_8));
    assertEquals(400, rest("POST", "smartphone/feedback", new StringRepresentation("", new MediaType(type))).getStatus().getCode());
    assertEquals(415, rest("POST", "smartphone/feedback", new StringRepresentation("x", new MediaType("text/plain"))).getStatus().getCode());
    page(null);
    assertEquals(401, rest("POST", "smartphone/feedback", new StringRepresentation("", new MediaType(type))).getStatus().getCode());
  }

  /**
   * Collects the text of the messages queued on the request, such as the count the add-code
   * handler reports.
   */
  private static List<String> messages(JcmsContext ctx) {
    List<String> list = new ArrayList<String>();
    for (JcmsMessage msg : JcmsContext.getMsgList(ctx.getRequest())) {
      list.add(msg.getMessage());
    }
    return list;
  }

  /** codes are added (bad, already stored and repeated ones skipped), the oldest unused is handed out, unused ones deleted. */
  @Test
  public void iosDownloadCodes() throws Exception {
    // The download URL is this prefix followed by the code handed out.
    props("jcmsplugin.smartphone.ios.download-code.url-prefix", "https://apps.example/redeem?code=");
    Member admin = channel.getDefaultAdmin();
    page(admin, "opAdd", "add", "codes", "CODEAAAA01");
    submit(new AddDownloadCodeHandler());
    // The pause makes the codes added next later than CODEAAAA01, so AAAA01 stays the oldest.
    Thread.sleep(5);
    // The codes are split on newline, tab and space. "bad!" is rejected, CODEAAAA01 is already
    // stored, and CODEBBBB02 is counted once, so exactly one code is added.
    JcmsContext ctx = page(admin, "opAdd", "add", "codes", "CODEAAAA01\nbad!\tCODEBBBB02 CODEBBBB02");
    submit(new AddDownloadCodeHandler());
    assertTrue(messages(ctx).contains("1 code(s) added"));

    page(admin);
    // Each fresh request hands out the oldest unused code: first AAAA01, then BBBB02. A third
    // request finds none and answers status OutOfDownloadCode.
    assertEquals("https://apps.example/redeem?code=CODEAAAA01", json(rest("GET", "smartphone/ios/download", null)).get("downloadUrl").asText());
    page(admin);
    assertEquals("https://apps.example/redeem?code=CODEBBBB02", json(rest("GET", "smartphone/ios/download", null)).get("downloadUrl").asText());
    page(admin);
    assertEquals("OutOfDownloadCode", json(rest("GET", "smartphone/ios/download", null)).get("status").asText());

    page(admin, "opAdd", "add", "codes", "CODECCCC03");
    submit(new AddDownloadCodeHandler());
    // opDeleteAll removes only unused codes. CCCC03 goes, and the two handed-out codes remain as
    // used.
    ctx = page(admin, "opDeleteAll", "x");
    submit(new AddDownloadCodeHandler());
    assertEquals(0, new IOSDownloadCodeQueryBuilder().notUsed().count());
    assertEquals(2, new IOSDownloadCodeQueryBuilder().used().count());
  }
}
