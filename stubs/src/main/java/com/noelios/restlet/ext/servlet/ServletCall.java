// Stand-in for the Noelios Restlet 1.1 servlet extension (com.noelios.restlet.ext.servlet, served by no
// registry): a call received through a servlet, with its servlet request and response.
package com.noelios.restlet.ext.servlet;

import com.noelios.restlet.http.HttpServerCall;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletCall extends HttpServerCall {

  private final HttpServletRequest request;
  private final HttpServletResponse response;

  public ServletCall(HttpServletRequest request, HttpServletResponse response) {
    this.request = request;
    this.response = response;
  }

  public HttpServletRequest getRequest() {
    return request;
  }

  public HttpServletResponse getResponse() {
    return response;
  }
}
