/*
 * Keeps which smartphone tab, opened or closed polls, is selected, sets it from a tab name, and
 * maps it to a poll status string through the channel; processAction only reports whether no
 * member is logged in.
 */
package com.daldator.jcmsplugin.dbpoll.smartphone;

import com.daldator.jcmsplugin.dbpoll.DBPollAppHandler;

import java.io.IOException;

public class JMobileDBPollAppHandler extends DBPollAppHandler {
  
  /**
   * Smartphone tab list
   */
  public static enum SmartphoneTab {
    OPENED(PollStatus.OPENED.toString()),
    CLOSED(PollStatus.CLOSED.toString());
    
    private String status;
    private SmartphoneTab(String status) {
      this.status = status;
    }
    
    /**
     * @return the DBPoll status related to this tab
     */
    public String getRelatedStatus() {
      // Returns the channel property whose key is the tab's PollStatus text, not that text itself.
      return channel.getProperty(status);
    }
  }

  //////////////////////////////////////////////////////////////////////
  // ATTRIBUTES
  //////////////////////////////////////////////////////////////////////
  
  protected SmartphoneTab selectedTab = SmartphoneTab.OPENED;
  
  public boolean processAction() throws IOException {
    
    // True only when no member is logged in; otherwise false, with no other work.
    if (loggedMember == null) {
      return true;
    }
    return false;
  }
  
  public boolean showOpenedPolls() {
    return selectedTab == SmartphoneTab.OPENED;
  }
  
  public boolean showClosedPolls() {
    return selectedTab == SmartphoneTab.CLOSED;
  }
  
  public void setSelectedTab(String selectedTab) {
    // Enum valueOf needs the exact constant name, such as "CLOSED", and throws for any other
    // string or null.
    this.selectedTab = SmartphoneTab.valueOf(selectedTab);
  }
  
  public String getSelectedTab() {
    return selectedTab == null ? SmartphoneTab.OPENED.toString() : selectedTab.toString();
  }
  
  public String getSelectedTabRelatedStatus() {
    // The null fallback gives the raw PollStatus text, while a set tab goes through the channel
    // property lookup.
    return selectedTab == null ? PollStatus.OPENED.toString() : selectedTab.getRelatedStatus();
  }
}
