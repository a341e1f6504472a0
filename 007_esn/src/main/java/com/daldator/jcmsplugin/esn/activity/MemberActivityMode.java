/*
 * Five query modes; WORKSPACE_ACTIVITIES makes portlet-driven queries use the current workspace.
 */
package com.daldator.jcmsplugin.esn.activity;

public enum MemberActivityMode {
  FOLLOWED_MEMBERS, FOLLOWED_MEMBERS_WS, WORKSPACE_ACTIVITIES, MEMBER_WORKSPACE_ACTIVITIES, MEMBER_ACTIVITIES;
}
