// Stand-in for the Noelios Restlet 1.1 engine (com.noelios.restlet.http, served by no registry): the request
// of a call received by a server connector.
package com.noelios.restlet.http;

import org.restlet.Context;
import org.restlet.data.Request;

public class HttpRequest extends Request {

  private final HttpServerCall httpCall;

  public HttpRequest(Context context, HttpServerCall httpCall) {
    this.httpCall = httpCall;
  }

  public HttpServerCall getHttpCall() {
    return httpCall;
  }
}
