// Stand-in for the Noelios Restlet 1.1 engine (com.noelios.restlet.http, served by no registry): the response
// of a call received by a server connector.
package com.noelios.restlet.http;

import org.restlet.data.Request;
import org.restlet.data.Response;

public class HttpResponse extends Response {

  private final HttpServerCall httpCall;

  public HttpResponse(HttpServerCall httpCall, Request request) {
    super(request);
    this.httpCall = httpCall;
  }

  public HttpServerCall getHttpCall() {
    return httpCall;
  }
}
