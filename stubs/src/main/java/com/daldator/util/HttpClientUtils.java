// Stand-in for the host's HttpClientUtils (not in the repo): the HTTP client the host uses to call other
// servers (its timeout and User-Agent).
package com.daldator.util;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpClientUtils {

  public static final int HTTP_TIMEOUT = 30000;
  public static final String HTTP_USER_AGENT = "JCMS HttpClient";

  /** A client whose connection and read time out after the milliseconds given. */
  public static CloseableHttpClient newHttpClient(int timeout) {
    RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).setConnectionRequestTimeout(timeout).build();
    return HttpClients.custom().setDefaultRequestConfig(config).build();
  }
}
