// Stand-in for the Restlet 1.1 API (org.restlet, served by no registry): the context handed to each resource.
package org.restlet;

public class Context {
}
