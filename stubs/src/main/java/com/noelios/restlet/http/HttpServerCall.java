// Stand-in for the Noelios Restlet 1.1 engine (com.noelios.restlet.http, served by no registry): a call
// received by a server connector.
package com.noelios.restlet.http;

public class HttpServerCall {
}
