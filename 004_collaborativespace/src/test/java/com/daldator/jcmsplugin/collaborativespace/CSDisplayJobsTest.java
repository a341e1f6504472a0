package com.daldator.jcmsplugin.collaborativespace;

import static org.junit.Assert.*;

import com.daldator.jcms.*;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcmsplugin.collaborativespace.portal.*;
import com.daldator.jcms.policy.*;
import com.daldator.jcms.workspace.*;

import generated.*;

import org.junit.Test;

public class CSDisplayJobsTest extends CSTestBase {

  @Test
  public void explore() throws Exception {
    Category root = new Category(); root.setName("Typo"); root.setParent(channel.getRootCategory()); channel.load(root);
    props("$id.jcmsplugin.collaborativespace.typology-root", root.getId());
    System.out.println("root " + root);
    Category b = new Category(); b.setName("Beta"); b.setParent(root); channel.load(b);
    Category a = new Category(); a.setName("Alpha"); a.setParent(root); channel.load(a);
    cs.addCategory(b); cs.addCategory(a);
    page(member, ws, "collaborativeSpaceId", cs.getId());
    channel.getCurrentServletRequest().setAttribute("portalCategory", channel.getRootCategory());
    CSDisplayHandler h = new CSDisplayHandler();
    submit(h);
    System.out.println("typo " + h.getTypoSet());
  }
}
