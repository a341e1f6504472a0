// Stand-in for the servlet container and the JSP page (not in the repo): an in-memory request (parameters,
// attributes, cookies, session) and response (cookies) made with java.lang.reflect.Proxy, and the page's
// form-handler step (setters from the request parameters, then validate()).
package com.daldator.jcms.context;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.handler.JcmsFormHandler;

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

public class PageMock {

  private static class State implements InvocationHandler {
    final Map<String, String> params = new LinkedHashMap<String, String>();
    final Map<String, Object> attributes = new HashMap<String, Object>();
    final List<Cookie> cookies = new ArrayList<Cookie>();
    HttpSession session;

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
          return t == boolean.class ? Boolean.FALSE : t == int.class ? 0 : t == long.class ? 0L : null;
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
    JcmsContext ctx = new JcmsContext(request(params), response(), member);
    Channel.setCurrentJcmsContext(ctx);
    return ctx;
  }

  /**
   * Plays the page's form step on a handler: each request parameter goes to its setter (String,
   * boolean, int or String[] argument, String preferred), then validate().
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
          : t == int.class ? Integer.valueOf(value.trim()) : t == String[].class ? new String[] { value } : null;
      try {
        best.invoke(handler, arg);
      } catch (ReflectiveOperationException ex) {
        throw new IllegalStateException("Cannot set " + name, ex);
      }
    }
    return handler.validate();
  }
}
