// Stand-in for the Restlet 1.1 API (org.restlet, served by no registry): routes a call to the resource class
// whose URI template ("smartphone/register/{deviceId}") matches the whole path of the request's reference
// (leading '/' and query left out); the template's variables become request attributes. GET, POST and DELETE
// go to the resource when it allows them (else 405); no match gives 404, a failing constructor 500.
package org.restlet;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;

public class Router {

  private static final Logger logger = Logger.getLogger(Router.class);
  private static final Pattern VARIABLE = Pattern.compile("\\{([^}]+)\\}");

  private final List<Object[]> routes = new ArrayList<Object[]>();

  public void attach(String uriPattern, Class<? extends Resource> targetClass) {
    List<String> names = new ArrayList<String>();
    StringBuilder regex = new StringBuilder();
    Matcher m = VARIABLE.matcher(uriPattern);
    int last = 0;
    while (m.find()) {
      regex.append(Pattern.quote(uriPattern.substring(last, m.start()))).append("([^/]+)");
      names.add(m.group(1));
      last = m.end();
    }
    regex.append(Pattern.quote(uriPattern.substring(last)));
    routes.add(new Object[] { Pattern.compile(regex.toString()), names, targetClass });
  }

  @SuppressWarnings("unchecked")
  public void handle(Request request, Response response) {
    String path = request.getResourceRef().getPath().replaceFirst("^/", "");
    for (Object[] route : routes) {
      Matcher m = ((Pattern) route[0]).matcher(path);
      if (!m.matches()) {
        continue;
      }
      List<String> names = (List<String>) route[1];
      for (int i = 0; i < names.size(); i++) {
        request.getAttributes().put(names.get(i), m.group(i + 1));
      }
      Resource resource;
      try {
        resource = ((Class<? extends Resource>) route[2]).getConstructor(Context.class, Request.class, Response.class)
            .newInstance(new Context(), request, response);
      } catch (InvocationTargetException ex) {
        logger.error("Resource " + route[2] + " failed", ex.getCause());
        response.setStatus(Status.SERVER_ERROR_INTERNAL, String.valueOf(ex.getCause()));
        return;
      } catch (ReflectiveOperationException ex) {
        throw new IllegalStateException("Cannot make resource " + route[2], ex);
      }
      if (!Status.SUCCESS_OK.equals(response.getStatus())) {
        // the resource set another status when it was made: the call goes no further
        return;
      }
      if (Method.GET.equals(request.getMethod()) && resource.allowGet()) {
        resource.handleGet();
      } else if (Method.POST.equals(request.getMethod()) && resource.allowPost()) {
        resource.handlePost();
      } else if (Method.DELETE.equals(request.getMethod()) && resource.allowDelete()) {
        resource.handleDelete();
      } else {
        response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
      }
      return;
    }
    response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
  }
}
