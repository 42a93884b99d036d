package app.solrero.jdbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP transport for one connection: the base URL, the Authorization value, the default request
 * timeout and a client shared through CLIENTS.
 */
final class Transport {

  private final HttpClient client;
  private final String baseUrl;
  private final String authorization;
  private final Duration requestTimeout;

  /**
   * @throws SQLException of class {@code 08001} if the URL is not HTTPS and is not loopback. The
   *     driver refuses to send credentials in clear over a remote network.
   */
  Transport(String baseUrl, String authorization, Duration connectTimeout, Duration requestTimeout)
      throws SQLException {
    if (!baseUrl.startsWith("https://") && !isLoopbackUrl(baseUrl)) {
      throw new SQLException(
          "Refusing to send credentials over plaintext to " + baseUrl, SqlStates.CONNECTION_NOT_ESTABLISHED);
    }
    this.baseUrl = baseUrl;
    this.authorization = authorization;
    this.requestTimeout = requestTimeout;
    this.client = sharedClient(connectTimeout);
  }

  /**
   * Builds the credential value. With a real user name the password is sent as
   * {@code user.secret}; with an empty user name or the user name {@code token} only the trimmed
   * password is returned.
   */
  static String credential(String username, String password) {
    // Null and blank values become empty. ("alice", " s3 ") gives "alice.s3"; ("TOKEN", "s3")
    // gives "s3", since the match ignores case.
    String user = username == null ? "" : username.trim();
    String secret = password == null ? "" : password.trim();
    if (user.isEmpty() || user.equalsIgnoreCase("token")) {
      return secret;
    }
    return user + "." + secret;
  }

  /**
   * Shares one {@link HttpClient} (with its connection pool) across every connection whose connect
   * timeouts are the same. Request timeouts are per-request, so they do not take part in the key.
   * The least recently used clients are evicted beyond {@link #MAX_CLIENTS}.
   */
  private static final Map<Duration, HttpClient> CLIENTS =
      new LinkedHashMap<Duration, HttpClient>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Duration, HttpClient> eldest) {
          // Runs after each insertion: with 8 clients cached, adding a ninth drops the least
          // recently used. The dropped client stays usable by connections already holding it.
          return size() > MAX_CLIENTS;
        }
      };
  private static final int MAX_CLIENTS = 8;

  static HttpClient sharedClient(Duration connectTimeout) {
    // The map is in access order, so even a lookup reorders it; every access must hold this lock.
    synchronized (CLIENTS) {
      // A cache hit counts as an access and refreshes that client's recency.
      return CLIENTS.computeIfAbsent(
          connectTimeout,
          timeout ->
              HttpClient.newBuilder()
                  .connectTimeout(timeout)
                  // Following a redirect would move the Authorization header to whatever host
                  // the server points at, so redirects are not followed.
                  .followRedirects(HttpClient.Redirect.NEVER)
                  .build());
    }
  }

  /** Number of distinct clients currently cached. */
  static int cachedClientCount() {
    synchronized (CLIENTS) {
      return CLIENTS.size();
    }
  }

  /**
   * True when the failure means the connection could never have been opened, as opposed to a
   * connection that existed and died.
   */
  private static boolean notReached(IOException error) {
    return error instanceof ConnectException
        || error instanceof UnknownHostException
        || error instanceof NoRouteToHostException;
  }

  private static boolean isLoopbackUrl(String url) {
    try {
      // An IPv6 literal host keeps its brackets, e.g. [::1]; strip them before the check.
      String host = URI.create(url).getHost();
      if (host != null && host.startsWith("[") && host.endsWith("]")) {
        host = host.substring(1, host.length() - 1);
      }
      return SolreroUrl.isLoopback(host);
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Issues the query. Opens the HTTP exchange and returns the streaming body; the caller owns and
   * closes the stream.
   */
  InputStream executeSql(
      String sql, long maxRows, boolean strictNames, String align, int locfMaxGapSecs, Duration timeout)
      throws SQLException {
    StringBuilder body = new StringBuilder();
    body.append("{\"sql\":").append(Json.quote(sql));
    // Zero or negative leaves the field out, and the server's own limit applies.
    if (maxRows > 0) {
      body.append(",\"max_rows\":").append(maxRows);
    }
    if (strictNames) {
      body.append(",\"strict_names\":true");
    }
    if (align != null && !align.isEmpty()) {
      body.append(",\"align\":").append(Json.quote(align));
    }
    if (locfMaxGapSecs > 0) {
      body.append(",\"locf_max_gap_secs\":").append(locfMaxGapSecs);
    }
    body.append('}');

    HttpRequest request =
        baseRequest(baseUrl + "/sql")
            .timeout(timeout == null ? requestTimeout : timeout)
            .header("Content-Type", "application/json")
            .header("Accept", "application/x-ndjson")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
            .build();

    HttpResponse<InputStream> response;
    try {
      response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
    } catch (HttpConnectTimeoutException e) {
      throw SqlStates.connectionFailed("Timed out connecting to the SOLRERO SQL endpoint at " + baseUrl, e);
    } catch (HttpTimeoutException e) {
      throw SqlStates.timedOut("Timed out waiting for the SOLRERO SQL endpoint at " + baseUrl + " to respond", e);
    } catch (IOException e) {
      // Distinguish "could not connect" from "connection lost after it was up".
      throw notReached(e)
          ? SqlStates.connectionFailed("Could not reach the SOLRERO SQL endpoint at " + baseUrl + ": " + e.getMessage(), e)
          : SqlStates.connectionLost("Connection to the SOLRERO SQL endpoint at " + baseUrl + " failed: " + e.getMessage(), e);
    } catch (InterruptedException e) {
      // Restore the interrupt flag so code further up still sees the interrupt.
      Thread.currentThread().interrupt();
      throw SqlStates.cancelled("Query was interrupted", e);
    }

    if (response.statusCode() / 100 != 2) {
      throw errorFor(response);
    }
    // The caller must close this stream; until then the pooled connection stays in use.
    return response.body();
  }

  /** Cheap connectivity check. Any 2xx answer counts. */
  boolean ping(Duration timeout) {
    try {
      HttpRequest request =
          baseRequest(baseUrl + "/sql/ping")
              .timeout(timeout == null ? requestTimeout : timeout)
              .GET()
              .build();
      HttpResponse<Void> response =
          client.send(request, HttpResponse.BodyHandlers.discarding());
      // A 3xx counts as unreachable, because redirects are never followed.
      return response.statusCode() / 100 == 2;
    } catch (IOException e) {
      return false;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  private HttpRequest.Builder baseRequest(String url) {
    HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url));
    // With no authorization value the request goes out with no Authorization header at all.
    if (authorization != null && !authorization.isEmpty()) {
      builder.header("Authorization", authorization);
    }
    builder.header("User-Agent", "solrero-jdbc/" + SolreroDriver.VERSION);
    return builder;
  }

  /**
   * Converts a non-2xx response into an exception carrying a real SQLSTATE, taken from the
   * server's {@code field} value when it is one, otherwise derived from the HTTP status.
   */
  private SQLException errorFor(HttpResponse<InputStream> response) {
    int status = response.statusCode();
    String body = readAll(response.body());
    String message = null;
    String sqlState = null;

    try {
      Map<String, Object> json = Json.parseObject(body);
      Object m = json.get("message");
      if (m == null) {
        m = json.get("error");
      }
      message = m == null ? null : String.valueOf(m);
      Object f = json.get("field");
      if (f != null) {
        String fieldValue = String.valueOf(f);
        if (isSqlState(fieldValue)) {
          sqlState = fieldValue;
        }
      }
    } catch (RuntimeException ignored) {
      // Not a JSON error body; the HTTP status still gives the message below.
    }
    if (message == null || message.isEmpty()) {
      message = "Server returned HTTP " + status;
    }

    // A 3xx answer is not followed, because the redirect would replay the Authorization header to
    // the server it points at.
    if (status >= 300 && status < 400) {
      String location = response.headers().firstValue("location").orElse(null);
      message =
          message
              + " from "
              + baseUrl
              + (location == null
                  ? " (no Location header). This driver does not follow redirects, because the Authorization header would be replayed to the target."
                  : ", redirecting to "
                      + location
                      + ". This driver does not follow redirects, because the Authorization header"
                      + " would be replayed to the target.");
    }

    // A 429 is always reported as a transient 08006, even when the server supplied a valid
    // SQLSTATE in its field value, so callers can retry it.
    if (status == 429) {
      return new SQLTransientConnectionException(message, SqlStates.CONNECTION_FAILURE);
    }
    if (sqlState == null) {
      switch (status) {
        case 401: // Unauthorized
          sqlState = SqlStates.INVALID_AUTHORIZATION;
          break;
        case 403: // Forbidden
          sqlState = SqlStates.INSUFFICIENT_PRIVILEGE;
          break;
        case 404:
          sqlState = SqlStates.UNDEFINED_TABLE;
          break;
        case 408:
          sqlState = SqlStates.QUERY_CANCELED;
          break;
        default:
          if (status >= 300 && status < 400) {
            sqlState = SqlStates.CONNECTION_NOT_ESTABLISHED;
          } else {
            // Examples: 400 gives 22023, 503 gives 08006.
            sqlState = status >= 500 ? SqlStates.CONNECTION_FAILURE : SqlStates.INVALID_ARGUMENT;
          }
      }
    }
    return SqlStates.fromServer(sqlState, message);
  }

  private static boolean isSqlState(String value) {
    // Exactly five characters, digits or upper-case letters only: "42P01" passes, "42p01" and
    // "4201" do not.
    if (value.length() != 5) {
      return false;
    }
    for (int i = 0; i < 5; i++) {
      char c = value.charAt(i);
      if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z'))) {
        return false;
      }
    }
    return true;
  }

  private static String readAll(InputStream stream) {
    if (stream == null) {
      return "";
    }
    // Closing the response body here releases the connection, since the caller never sees this
    // stream.
    try (InputStream in = stream) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int read;
      // cap the error body we buffer; a misbehaving proxy shouldn't blow memory
      while (out.size() < 64 * 1024 && (read = in.read(chunk)) != -1) {
        out.write(chunk, 0, read);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return "";
    }
  }

  /** Wraps a literal payload as a stream. */
  static InputStream literal(String payload) {
    return new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8));
  }
}
