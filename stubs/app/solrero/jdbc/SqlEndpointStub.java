/*
 * STAND-IN for the SOLRERO SQL endpoint, for tests and tries on this machine: it answers the
 * protocol that Transport and NdjsonCursor speak (../shared/protocol.md) from an in-memory H2
 * database. It does not apply the time-series options strict_names, align and locf_max_gap_secs.
 */
package app.solrero.jdbc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class SqlEndpointStub {

    private static final AtomicInteger DATABASES = new AtomicInteger();

    private SqlEndpointStub() {}

    /** Usage: PORT SCRIPT [AUTHORIZATION]. Prints the base URL, then a line per request. */
    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : null);
        System.out.println("Serving http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves on 127.0.0.1 (port 0 takes a free one) a new H2 database initialised from the script. */
    public static HttpServer start(int port, String script, String authorization) throws IOException {
        String database = "jdbc:h2:mem:stub" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
        try (Connection connection = DriverManager.getConnection(database);
                PreparedStatement init = connection.prepareStatement("RUNSCRIPT FROM ?")) {
            init.setString(1, script);
            init.execute();
        } catch (SQLException e) {
            throw new IOException("Cannot initialise the database from " + script, e);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
                System.out.println(request + " " + body);
                if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    answer(exchange, 401, "Invalid credentials");
                } else if (request.equals("GET /sql/ping")) {
                    exchange.sendResponseHeaders(200, -1);
                } else if (request.equals("POST /sql")) {
                    query(exchange, database, body);
                } else {
                    answer(exchange, 404, "No such endpoint: " + request);
                }
            } catch (IOException | SQLException hungUp) {
                // The client went away, or the database did; there is no one left to answer.
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** An error answer: a JSON object with the message and, where there is one, the SQLSTATE as its field. */
    private static void answer(HttpExchange exchange, int status, String message, String... field) throws IOException {
        byte[] bytes = ("{\"message\":" + Json.quote(message) + (field.length > 0 ? ",\"field\":" + Json.quote(field[0]) : "")
                + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void query(HttpExchange exchange, String database, String body) throws IOException, SQLException {
        Map<String, Object> request;
        try {
            request = Json.parseObject(body);
        } catch (RuntimeException e) {
            request = Map.of();
        }
        if (!(request.get("sql") instanceof String)) {
            answer(exchange, 400, "The body is no JSON object holding sql");
            return;
        }
        long maxRows = request.get("max_rows") instanceof Long ? (Long) request.get("max_rows") : 0;
        try (Connection connection = DriverManager.getConnection(database)) {
            PreparedStatement statement;
            try {
                statement = connection.prepareStatement((String) request.get("sql"));
            } catch (SQLException e) {
                answer(exchange, 400, e.getMessage(), e.getSQLState());
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            ResultSetMetaData meta = statement.getMetaData();
            StringBuilder frame = new StringBuilder("{\"type\":\"schema\",\"columns\":[");
            for (int c = 1; c <= meta.getColumnCount(); c++) {
                frame.append(c > 1 ? "," : "").append("{\"name\":").append(Json.quote(meta.getColumnLabel(c)))
                        .append(",\"type\":\"").append(JDBCType.valueOf(meta.getColumnType(c)).getName())
                        .append("\",\"nullable\":").append(meta.isNullable(c) != ResultSetMetaData.columnNoNulls).append('}');
            }
            send(out, frame.append("]}"));
            frame.setLength(0);
            long count = 0;
            try (ResultSet rows = statement.executeQuery()) {
                boolean more;
                while ((more = rows.next()) && (maxRows <= 0 || count < maxRows)) {
                    frame.append(frame.length() == 0 ? "{\"type\":\"rows\",\"data\":[[" : ",[");
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        frame.append(c > 1 ? "," : "").append(json(rows.getObject(c)));
                    }
                    frame.append(']');
                    if (++count % 100 == 0) {
                        send(out, frame.append("]}"));
                        frame.setLength(0);
                    }
                }
                if (frame.length() > 0) {
                    send(out, frame.append("]}"));
                }
                send(out, new StringBuilder("{\"type\":\"end\",\"rowCount\":" + count + (more ? ",\"truncated\":true}" : "}")));
            } catch (SQLException e) {
                send(out, new StringBuilder("{\"type\":\"error\",\"message\":" + Json.quote(e.getMessage())
                        + ",\"sqlState\":" + Json.quote(e.getSQLState()) + "}"));
            }
        }
    }

    private static void send(OutputStream out, StringBuilder frame) throws IOException {
        out.write(frame.append('\n').toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Numbers, booleans and null as they are, timestamps as ISO-8601 UTC text, the rest as text. */
    private static String json(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return Json.quote(value instanceof Timestamp
                ? ((Timestamp) value).toLocalDateTime().toInstant(ZoneOffset.UTC).toString() : value.toString());
    }
}
