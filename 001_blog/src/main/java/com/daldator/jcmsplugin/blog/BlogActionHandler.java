/*
 * Lets a logged-in member follow or unfollow a blog chosen by id, and records the outcome as a
 * JSON string holding a status code and a message. processAction checks the login first.
 * handleSubscription then checks that the blog exists and accepts the member before adding or
 * removing the follower. Each refusal writes a 403 response and returns false.
 */
package com.daldator.jcmsplugin.blog;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import generated.Blog;

import java.io.IOException;
import java.util.Map;

/**
 * Handles follow / unfollow actions on a blog and builds a JSON response.
 */
public class BlogActionHandler extends JcmsFormHandler {

  private Blog     blog;
  private boolean  opFollow;
  private boolean  opUnfollow;
  private String   jsonResponse;

  @Override
  public boolean processAction() throws IOException {
    if (!isLogged()) {
      setJsonResponse("No action possible without being logged", Status.FORBIDDEN);
      return false;
    }

    // Follow is checked first, so when both flags are set only the follow runs; with neither set,
    // false is returned and no JSON response is written.
    if (isOpFollow()) {
      return handleSubscription(true);
    }
    if (isOpUnfollow()) {
      return handleSubscription(false);
    }

    // unknown operation
    return false;
  }

  private boolean handleSubscription(boolean subscribe) {
    if (getAvailableBlog() == null) {
      setJsonResponse("No blog available", Status.FORBIDDEN);
      return false;
    }

    // The check also runs for unfollow, so a member refused by canBeFollowedBy gets 403 either
    // way.
    if (!getAvailableBlog().canBeFollowedBy(getLoggedMember())) {
      setJsonResponse("Blog cannot be followed by member", Status.FORBIDDEN);
      return false;
    }

    if (subscribe) {
      getAvailableBlog().addFollower(getLoggedMember());
      setJsonResponse(null, Status.OK);
    } else {
      getAvailableBlog().removeFollower(getLoggedMember());
      setJsonResponse(null, Status.OK);
    }
    return true;
  }

  /**
   * Maps response kinds to the codes written into the JSON status field.
   */
  private enum Status {
    OK(200),
    FORBIDDEN(403);
    private int code;

    private Status(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }
  }

  /**
   * Builds a map such as {"status":403,"message":"No blog available"}; a null message stays as a
   * null entry. If serialization fails, the response is an empty string.
   */
  private void setJsonResponse(String message, Status status) {
    Map jsonMap = Util.getHashMap("status", status.getCode());
    jsonMap.put("message", message);
    ObjectMapper mapper = new ObjectMapper();
    String json = "";
    try {
      json = mapper.writeValueAsString(jsonMap);
    } catch (JsonProcessingException e) {
      // nop
    }
    this.jsonResponse = json;
  }

  /**
   * Get json
   *
   * @return the json
   */
  public String getJsonResponse() {
    return this.jsonResponse;
  }

  /**
   * Get isOpFollow
   *
   * @return isOpFollow
   */
  public boolean isOpFollow() {
    return this.opFollow;
  }

  /**
   * Set opFollow
   *
   * @param opFollow new value
   */
  public void setOpFollow(boolean opFollow) {
    this.opFollow = opFollow;
  }

  /**
   * Get isOpUnfollow
   *
   * @return isOpUnfollow
   */
  public boolean isOpUnfollow() {
    return this.opUnfollow;
  }

  /**
   * Set opUnfollow
   *
   * @param opUnfollow new value
   */
  public void setOpUnfollow(boolean opUnfollow) {
    this.opUnfollow = opUnfollow;
  }


  /**
   * Get availableBlog
   * @return availableBlog
   */
  public Blog getAvailableBlog() {

    return this.blog;
  }

  /**
   * Set blog
   * @param blogId id of the blog
   */
  public void setBlog(String blogId) {
    // Resolves the id through the channel; an unknown id leaves the blog null, which
    // handleSubscription reports as 403.
    this.blog = (Blog) channel.getPublication(blogId);
  }
}
