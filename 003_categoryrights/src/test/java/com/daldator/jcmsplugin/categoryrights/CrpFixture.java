/*
 * Puts categories, members, groups, workspaces and content into the store with channel.load, and
 * edits channel properties for the category-rights tests. Each helper builds a fresh object, fills
 * in its fields, loads it and returns it, so the fields must be set before loading for the store
 * listeners to see them.
 */
package com.daldator.jcmsplugin.categoryrights;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Test data put in the store as the host's start-up load does (store listeners called, no controllers). */
class CrpFixture {

  static final Channel channel = Channel.getChannel();

  static Member member(String name, Group... groups) {
    Member m = new Member();
    m.setName(name);
    // Groups are added before loading, so the stored member already belongs to them.
    for (Group g : groups) {
      m.addGroup(g);
    }
    channel.load(m);
    return m;
  }

  static Group group(String name, Group... parents) {
    Group g = new Group();
    g.setName(name);
    g.getParentSet().addAll(Arrays.asList(parents));
    channel.load(g);
    return g;
  }

  /** A category; propagate sets the propagate-rights extra data. */
  static Category category(String name, Category parent, boolean propagate) {
    Category c = new Category();
    c.setName(name);
    c.setParent(parent);
    if (propagate) {
      c.setExtraData(CategoryRightsManager.CATEGORY_EXTRA_DATA_PROPAGATE_RIGHTS, "true");
    }
    channel.load(c);
    return c;
  }

  static Workspace workspace(Member admin, Category... roots) {
    Workspace ws = new Workspace();
    ws.setTitle("ws");
    // A null admin leaves the workspace without an admin.
    if (admin != null) {
      ws.addAdmin(admin);
    }
    ws.getCatSet().addAll(Arrays.asList(roots));
    channel.load(ws);
    return ws;
  }

  static Content content(Workspace ws, Member author, Category... cats) {
    Content c = new Content();
    c.setTitle("pub");
    c.setWorkspace(ws);
    c.setAuthor(author);
    for (Category cat : cats) {
      c.addCategory(cat);
    }
    channel.load(c);
    return c;
  }

  /**
   * Takes key and value pairs in order. An odd count makes keyValues[i + 1] overrun the array on
   * the last key. An empty value is saved as it is.
   */
  static void props(String... keyValues) {
    Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < keyValues.length; i += 2) {
      map.put(keyValues[i], keyValues[i + 1]);
    }
    channel.updateAndSaveProperties(map);
  }
}
