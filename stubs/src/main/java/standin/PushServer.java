// Stand-in for the push-notification service the smartphone plug-in talks to (an outside server, not in the
// repo): a loopback HTTP server with its OAuth token endpoint (/token) and its message endpoint
// (/v1/projects/<project>/messages:send). It records the messages it receives, answers a message to a token it
// was told to forget with 404, and writes a service-account file whose token URI points at it. Started by the test or
// run that needs it; the plug-in finds it through its base-URL property and the service-account file.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {

  /** A request the server received: its path, Authorization header and body. */
  public static class Received {
    public final String path;
    public final String authorization;
    public final String body;

    Received(String path, String authorization, String body) {
      this.path = path;
      this.authorization = authorization;
      this.body = body;
    }
  }

  private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]+)\"");

  private final HttpServer server;
  private final List<Received> messages = Collections.synchronizedList(new ArrayList<Received>());
  private final Set<String> forgotten = ConcurrentHashMap.newKeySet();
  private final AtomicInteger counter = new AtomicInteger();

  private PushServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
  }

  /** A server listening on a free loopback port. */
  public static PushServer start() throws IOException {
    return start(0);
  }

  public static PushServer start(int port) throws IOException {
    PushServer s = new PushServer(port);
    s.server.start();
    return s;
  }

  /** For a run: listens on the port given (else 8099, the plug-in's shipped base URL) and writes the service account to the file given. */
  public static void main(String[] args) throws IOException {
    PushServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
    if (args.length > 1) {
      s.writeServiceAccount(new File(args[1]));
    }
    System.out.println("Push service stand-in at " + s.getBaseUrl());
  }

  public void stop() {
    server.stop(0);
  }

  public String getBaseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The service's answer to a message for this device token becomes 404 (the token is unknown). */
  public void forgetToken(String deviceToken) {
    forgotten.add(deviceToken);
  }

  public List<Received> getMessages() {
    return new ArrayList<Received>(messages);
  }

  /** Writes a service account (a new RSA key) whose token URI is this server's /token. */
  public File writeServiceAccount(File file) throws IOException {
    String key;
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      key = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
    String pem = "-----BEGIN PRIVATE KEY-----\n" + key + "\n-----END PRIVATE KEY-----\n";
    String json = "{\"type\":\"service_account\",\"project_id\":\"loopback\",\"private_key_id\":\"loopback-key\","
        + "\"private_key\":\"" + pem.replace("\n", "\\n") + "\",\"client_email\":\"push@loopback.local\",\"client_id\":\"1\","
        + "\"token_uri\":\"" + getBaseUrl() + "/token\"}";
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if ("/token".equals(path)) {
      answer(exchange, 200, "{\"access_token\":\"loopback-token-" + counter.incrementAndGet() + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}");
    } else if (path.startsWith("/v1/projects/") && path.endsWith("/messages:send")) {
      messages.add(new Received(path, exchange.getRequestHeaders().getFirst("Authorization"), body));
      Matcher m = TOKEN.matcher(body);
      if (m.find() && forgotten.contains(m.group(1))) {
        answer(exchange, 404, "{\"error\":{\"code\":404,\"status\":\"NOT_FOUND\"}}");
      } else {
        answer(exchange, 200, "{\"name\":\"" + path.substring(1, path.length() - ":send".length()) + "/" + counter.incrementAndGet() + "\"}");
      }
    } else {
      answer(exchange, 404, "{}");
    }
  }

  private static void answer(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
