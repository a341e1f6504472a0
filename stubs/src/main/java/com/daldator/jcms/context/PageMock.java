// Stand-in for the servlet container and the JSP page (not in the repo): an in-memory request (parameters,
// attributes, cookies, session) and response (cookies, headers) made with java.lang.reflect.Proxy, and the page's
// form-handler step (setters from the request parameters, then validate()).
package com.daldator.jcms.context;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.plugin.PluginManager;
import com.noelios.restlet.ext.servlet.ServletCall;
import com.noelios.restlet.http.HttpRequest;
import com.noelios.restlet.http.HttpResponse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.restlet.Context;
import org.restlet.data.Reference;
import org.restlet.data.Response;
import org.restlet.resource.Representation;

public class PageMock {

  private static class State implements InvocationHandler {
    final Map<String, String> params = new LinkedHashMap<String, String>();
    final Map<String, Object> attributes = new HashMap<String, Object>();
    final List<Cookie> cookies = new ArrayList<Cookie>();
    HttpSession session;
    final Map<String, String> headers = new HashMap<String, String>();
    String requestURI;
    String contentType;
    byte[] body;
    int status = 200;
    String redirect;

    String queryString() {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, String> e : params.entrySet()) {
        sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=')
            .append(java.net.URLEncoder.encode(e.getValue(), java.nio.charset.StandardCharsets.UTF_8));
      }
      return sb.length() == 0 ? null : sb.toString();
    }

    javax.servlet.ServletInputStream inputStream() {
      java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(body == null ? new byte[0] : body);
      return new javax.servlet.ServletInputStream() {
        public int read() {
          return in.read();
        }

        public boolean isFinished() {
          return in.available() == 0;
        }

        public boolean isReady() {
          return true;
        }

        public void setReadListener(javax.servlet.ReadListener listener) {
        }
      };
    }

    public Object invoke(Object proxy, Method m, Object[] args) {
      switch (m.getName()) {
        case "getParameter": return params.get(args[0]);
        case "getParameterValues": return params.containsKey(args[0]) ? new String[] { params.get(args[0]) } : null;
        case "getParameterNames": return Collections.enumeration(params.keySet());
        case "getAttribute": return attributes.get(args[0]);
        case "getAttributeNames": return Collections.enumeration(attributes.keySet());
        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
        case "removeAttribute": attributes.remove(args[0]); return null;
        case "getCookies": return cookies.isEmpty() ? null : cookies.toArray(new Cookie[0]);
        case "addCookie": cookies.add((Cookie) args[0]); return null;
        case "getSession": return session;
        case "getHeader": return headers.get(((String) args[0]).toLowerCase());
        case "setHeader": headers.put(((String) args[0]).toLowerCase(), (String) args[1]); return null;
        case "getRequestURI": return requestURI;
        case "getQueryString": return queryString();
        case "getMethod": return body == null ? "GET" : "POST";
        case "getContentType": return contentType;
        case "getContentLength": return body == null ? -1 : body.length;
        case "getContentLengthLong": return body == null ? -1L : (long) body.length;
        case "getInputStream": return inputStream();
        case "sendRedirect": redirect = (String) args[0]; status = 302; return null;
        case "sendError": status = (Integer) args[0]; return null;
        case "setStatus": status = (Integer) args[0]; return null;
        case "getStatus": return status;
        case "getRemoteAddr": return "127.0.0.1";
        case "getContextPath": return "";
        case "getLocale": return Locale.ENGLISH;
        case "getId": return Integer.toHexString(System.identityHashCode(proxy));
        case "isCommitted": return false;
        case "hashCode": return System.identityHashCode(proxy);
        case "equals": return proxy == args[0];
        case "toString": return "PageMock" + params;
        default:
          Class<?> t = m.getReturnType();
          return t == boolean.class ? Boolean.FALSE : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : null;
      }
    }
  }

  private static <T> T proxy(Class<T> type, State state) {
    return type.cast(Proxy.newProxyInstance(PageMock.class.getClassLoader(), new Class<?>[] { type }, state));
  }

  /** A request with these parameters (name, value, name, value...) and cookies, and a new session. */
  public static HttpServletRequest request(String[] params, Cookie... cookies) {
    State state = new State();
    for (int i = 0; params != null && i + 1 < params.length; i += 2) {
      state.params.put(params[i], params[i + 1]);
    }
    state.cookies.addAll(Arrays.asList(cookies));
    state.session = proxy(HttpSession.class, new State());
    return proxy(HttpServletRequest.class, state);
  }

  public static HttpServletResponse response() {
    return proxy(HttpServletResponse.class, new State());
  }

  /** The cookies added to a response made here. */
  public static List<Cookie> getCookies(HttpServletResponse response) {
    return ((State) Proxy.getInvocationHandler(response)).cookies;
  }

  /** Starts a page on this thread: a request with these parameters, a new response, the logged member. */
  public static JcmsContext open(Member member, String... params) {
    JcmsContext ctx = new JcmsJspContext(request(params), response(), member);
    Channel.setCurrentJcmsContext(ctx);
    return ctx;
  }

  /**
   * Plays the page's form step on a handler: each request parameter goes to its setter (String,
   * boolean, int, String[], a data (by id) or an enum (by name) argument, String preferred), then validate().
   */
  public static boolean submit(JcmsFormHandler handler) throws java.io.IOException {
    HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
    for (String name : Collections.list(request.getParameterNames())) {
      String value = request.getParameter(name);
      String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
      Method best = null;
      for (Method m : handler.getClass().getMethods()) {
        if (m.getName().equals(setter) && m.getParameterCount() == 1 && (best == null || m.getParameterTypes()[0] == String.class)) {
          best = m;
        }
      }
      if (best == null) {
        continue;
      }
      Class<?> t = best.getParameterTypes()[0];
      Object arg = t == String.class ? value : t == boolean.class ? Boolean.valueOf(value)
          : t == int.class ? Integer.valueOf(value.trim()) : t == String[].class ? new String[] { value }
          : com.daldator.jcms.Data.class.isAssignableFrom(t) ? Channel.getChannel().getData((Class) t, value)
          : t.isEnum() ? Enum.valueOf((Class) t, value) : null;
      try {
        best.invoke(handler, arg);
      } catch (ReflectiveOperationException ex) {
        throw new IllegalStateException("Cannot set " + name, ex);
      }
    }
    return handler.validate();
  }

  /**
   * Plays a REST call on the current page through the host's router: the method (GET, POST), the path under
   * the REST root ("smartphone/ios/download"), the entity (or null); the response holds status and entity.
   */
  public static Response rest(String method, String path, Representation entity) {
    Channel channel = Channel.getChannel();
    ServletCall call = new ServletCall(channel.getCurrentServletRequest(), channel.getCurrentJcmsContext().getResponse());
    HttpRequest request = new HttpRequest(new Context(), call);
    request.setMethod(new org.restlet.data.Method(method));
    request.setResourceRef(new Reference(path));
    request.setEntity(entity);
    HttpResponse response = new HttpResponse(call, request);
    PluginManager.getPluginManager().getRestRouter().handle(request, response);
    return response;
  }

  /** Sets a header of a request made here (names ignore case). */
  public static void header(HttpServletRequest request, String name, String value) {
    ((State) Proxy.getInvocationHandler(request)).headers.put(name.toLowerCase(), value);
  }

  /** Sets the path a request made here asks for (its URI; the context path is empty). */
  public static void path(HttpServletRequest request, String uri) {
    ((State) Proxy.getInvocationHandler(request)).requestURI = uri;
  }

  /** Gives a request made here a posted body of that content type (the request's method is then POST). */
  public static void body(HttpServletRequest request, String contentType, byte[] body) {
    State state = (State) Proxy.getInvocationHandler(request);
    state.contentType = contentType;
    state.body = body;
  }

  /** Where a response made here was redirected (sendRedirect), null if it was not. */
  public static String getRedirect(HttpServletResponse response) {
    return ((State) Proxy.getInvocationHandler(response)).redirect;
  }
}
