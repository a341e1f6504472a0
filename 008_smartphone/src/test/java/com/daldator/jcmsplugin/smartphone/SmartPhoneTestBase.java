package com.daldator.jcmsplugin.smartphone;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.smartphone.pushNotification.DeviceInfos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.restlet.data.Response;
import org.restlet.resource.Representation;

/** Boots the host and gives each test its own workspace and members; properties a test sets are put back after it. */
public abstract class SmartPhoneTestBase {

  protected static final Channel channel = Channel.getChannel();
  protected static final String IPHONE_UA = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15 Mobile/15E148 Safari/604.1";
  protected static final ObjectMapper JSON = new ObjectMapper();
  private static int count;

  private final Map<String, String> saved = new LinkedHashMap<String, String>();
  protected Workspace ws;
  protected Group wsGroup;
  protected Member member;

  @Before
  public void setUpData() {
    ws = new Workspace();
    ws.setTitle("Space " + (++count));
    channel.load(ws);
    wsGroup = new Group();
    wsGroup.setName("Group " + count);
    channel.load(wsGroup);
    ws.getGroupSet().add(wsGroup);
    member = member("alice" + count);
  }

  @After
  public void tearDown() {
    Channel.setCurrentJcmsContext(null);
    if (!saved.isEmpty()) {
      Map<String, String> restore = new HashMap<String, String>();
      for (Map.Entry<String, String> e : saved.entrySet()) {
        if (e.getValue() == null) {
          channel.getChannelProperties().remove(e.getKey());
        } else {
          restore.put(e.getKey(), e.getValue());
        }
      }
      channel.updateAndSaveProperties(restore);
      saved.clear();
    }
  }

  /** Sets properties (key, value...) for this test. */
  protected void props(String... keyValues) {
    Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < keyValues.length; i += 2) {
      if (!saved.containsKey(keyValues[i])) {
        saved.put(keyValues[i], channel.getProperty(keyValues[i]));
      }
      map.put(keyValues[i], keyValues[i + 1]);
    }
    channel.updateAndSaveProperties(map);
  }

  /** A member of the test workspace. */
  protected Member member(String name) {
    Member m = new Member();
    m.setName(name);
    m.setFirstName("First");
    m.setLogin(name);
    m.addGroup(wsGroup);
    channel.load(m);
    return m;
  }

  protected Content content(String title, Member author) {
    Content c = new Content();
    c.setTitle(title);
    c.setWorkspace(ws);
    c.setAuthor(author);
    channel.load(c);
    return c;
  }

  /** The ids of the member's registered devices. */
  protected static List<String> deviceIds(Member m) {
    List<String> ids = new ArrayList<String>();
    for (DeviceInfos di : SmartPhoneManager.getInstance().getJMobileTokenExtraDBData(m)) {
      ids.add(di.getDeviceId());
    }
    return ids;
  }

  /** A page of the member (null: nobody logged) with these parameters. */
  protected static JcmsContext page(Member loggedMember, String... params) {
    return PageMock.open(loggedMember, params);
  }

  /** Plays the form of a handler on the current page: its setters from the parameters, then validate(). */
  protected static <T extends JcmsFormHandler> T submit(T handler) throws IOException {
    PageMock.submit(handler);
    return handler;
  }

  /** A REST call of the current page through the host's router. */
  protected static Response rest(String method, String path, Representation entity) {
    return PageMock.rest(method, path, entity);
  }

  protected static JsonNode json(Response response) throws IOException {
    return JSON.readTree(response.getEntity().getText());
  }

  protected static JsonNode json(String text) throws IOException {
    return JSON.readTree(text);
  }
}
