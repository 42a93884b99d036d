package app.solrero.jdbc;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * NDJSON framing state machine over a response stream.
 *
 * <p>The frames before the schema are read in the constructor, so an error frame surfaces
 * before the cursor is handed out. Rows arrive as {@code "rows"} frames; an {@code "end"}
 * frame completes the result, error frames are relayed as exceptions, and running dry
 * without an {@code "end"} frame is a lost connection.
 */
final class NdjsonCursor implements Closeable {

    private final BufferedReader reader;
    /** Closed together with the reader when the cursor is closed; may be {@code null}. */
    private final Closeable connection;

    private List<ColumnMeta> schema = Collections.emptyList();
    private List<Object> batch = Collections.emptyList();
    private int batchIndex;
    private boolean sawEnd;
    /**
     * Volatile so that a close from another thread is seen by a thread blocked in nextRow or
     * readSchema.
     */
    private volatile boolean closed;
    private volatile long rowCount;

    /** Warnings relayed by the server or raised on truncation; guarded by {@code this}. */
    private volatile SQLWarning warnings;

    NdjsonCursor(InputStream body, Closeable connection) throws SQLException {
        this.reader = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8));
        this.connection = connection;
        try {
            readSchema();
        } catch (SQLException e) {
            // The caller never receives a cursor whose constructor threw, so the stream and
            // connection are released here.
            close();
            throw e;
        }
    }

    /** Consume frames until the schema arrives, relaying any leading warnings. */
    private void readSchema() throws SQLException {
        for (;;) {
            Map<String, Object> frame = nextFrame();
            if (frame == null) {
                // Closing the reader makes a pending read end or fail. The flag tells a cancel
                // apart from a dropped connection.
                if (closed) {
                    throw SqlStates.cancelled("Statement was cancelled");
                }
                throw new SQLException("Server closed the connection before sending a result schema", SqlStates.CONNECTION_FAILURE);
            }
            String type = asString(frame.get("type"));
            if ("schema".equals(type)) {
                schema = parseSchema(frame);
                return;
            }
            if ("error".equals(type)) {
                throw toException(frame);
            }
            if ("rows".equals(type) || "end".equals(type)) {
                throw new SQLException("Malformed stream: '" + type + "' frame before the schema", SqlStates.CONNECTION_FAILURE);
            }
            // Any other frame type is skipped while waiting for the schema.
            if ("warning".equals(type)) {
                addWarning(new SQLWarning(asString(frame.get("message"))));
            }
        }
    }

    private static List<ColumnMeta> parseSchema(Map<String, Object> frame) throws SQLException {
        Object raw = frame.get("columns");
        if (!(raw instanceof List)) {
            throw new SQLException("Malformed schema frame: missing 'columns'", SqlStates.CONNECTION_FAILURE);
        }
        List<ColumnMeta> out = new ArrayList<ColumnMeta>();
        for (Object o : (List<?>) raw) {
            if (!(o instanceof Map)) {
                throw new SQLException("Malformed column in schema frame", SqlStates.CONNECTION_FAILURE);
            }
            Map<?, ?> c = (Map<?, ?>) o;
            String name = asString(c.get("name"));
            if (name == null) {
                throw new SQLException("Malformed column in schema frame: missing 'name'", SqlStates.CONNECTION_FAILURE);
            }
            // A column counts as nullable unless the server sends an explicit false. Its type may
            // be null.
            out.add(new ColumnMeta(name, asString(c.get("type")), !Boolean.FALSE.equals(c.get("nullable"))));
        }
        return out;
    }

    List<ColumnMeta> schema() {
        return schema;
    }

    long rowCount() {
        return rowCount;
    }

    /** Head of the warning chain, or {@code null} if there are none. */
    synchronized SQLWarning warnings() {
        return warnings;
    }

    /** Next row, or {@code null} at the end of the result. Throws if the stream dies without an {@code end} frame. */
    List<Object> nextRow() throws SQLException {
        for (;;) {
            if (batchIndex < batch.size()) {
                // The index advances before the row is checked, so a bad row is consumed, not
                // retried.
                Object candidate = batch.get(batchIndex++);
                if (!(candidate instanceof List)) {
                    // Ambiguous framing; the stream can't be trusted past this.
                    batch = Collections.emptyList();
                    batchIndex = 0;
                    // With the batch emptied and sawEnd set, any later call returns null instead
                    // of reading a stream already judged broken.
                    sawEnd = true;
                    close();
                    throw new SQLException("Malformed row in rows frame", SqlStates.CONNECTION_FAILURE);
                }
                // Counts rows handed to the caller, not rows received from the server.
                rowCount++;
                return (List<Object>) candidate;
            }
            if (sawEnd) {
                return null;
            }
            if (closed) {
                // Local cancel/close: no terminal frame is coming, but the
                // caller did nothing wrong, so this is not a connection fault.
                throw SqlStates.cancelled("Statement was cancelled");
            }

            Map<String, Object> frame = nextFrame();
            if (frame == null) {
                if (closed) {
                    // The reader was closed under us (cancel); same story.
                    throw SqlStates.cancelled("Statement was cancelled");
                }
                // Running dry without an "end" frame is a lost connection, not
                // a result: the stream terminated before telling us it was done.
                throw new SQLException("Server closed the connection before the result was complete",
                        SqlStates.CONNECTION_FAILURE);
            }
            String type = asString(frame.get("type"));
            if ("rows".equals(type)) {
                Object data = frame.get("data");
                if (data instanceof List) {
                    // An empty data array yields no rows, and the loop reads the next frame.
                    // Elements are type-checked only as they are taken.
                    batch = castRows((List<?>) data);
                    batchIndex = 0;
                } else {
                    sawEnd = true;
                    close();
                    throw new SQLException("Malformed rows frame: 'data' must be an array", SqlStates.CONNECTION_FAILURE);
                }
            } else if ("end".equals(type)) {
                sawEnd = true;
                // Truncation is reported only by the end frame, after every row has been read.
                noteTruncation(frame);
                return null;
            } else if ("error".equals(type)) {
                // sawEnd is set before throwing, so later calls return null instead of reading
                // past the error.
                sawEnd = true;
                close();
                throw toException(frame);
            } else if ("warning".equals(type)) {
                addWarning(new SQLWarning(asString(frame.get("message"))));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> castRows(List<?> raw) {
        return (List<Object>) raw;
    }

    /**
     * Honors the {@code end} frame's {@code truncated} flag by adding a warning that
     * names the reported {@code rowCount}, if the server sent one.
     */
    private void noteTruncation(Map<String, Object> frame) {
        if (!Boolean.TRUE.equals(frame.get("truncated"))) {
            return;
        }
        // A non-string rowCount is turned into text, for example the number 500 becomes "500". If
        // it is absent, the message says "the reported".
        String limit = asString(frame.get("rowCount"));
        addWarning(new SQLWarning(
                "Result truncated by a server-side row limit after "
                        + (limit == null ? "the reported" : limit) + " rows. This is NOT the complete result -"
                        + " narrow the time range, select fewer parameters, or aggregate.",
                SqlStates.PROGRAM_LIMIT_EXCEEDED));
    }

    /**
     * Synchronized with warnings() so a reader on another thread sees a complete chain. New
     * warnings go at the tail, keeping arrival order.
     */
    private synchronized void addWarning(SQLWarning warning) {
        if (warnings == null) {
            warnings = warning;
            return;
        }
        // Walk to the tail of the chain.
        SQLWarning tail = warnings;
        while (tail.getNextWarning() != null) {
            tail = tail.getNextWarning();
        }
        tail.setNextWarning(warning);
    }

    private static SQLException toException(Map<String, Object> frame) {
        String message = asString(frame.get("message"));
        return SqlStates.fromServer(asString(frame.get("sqlState")),
                message == null ? "Query failed" : message);
    }

    /** Next JSON frame, or {@code null} at end of stream. */
    private Map<String, Object> nextFrame() throws SQLException {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming first lets whitespace-only keep-alive lines count as blank.
                line = line.trim();
                if (line.isEmpty()) {
                    continue; // tolerate keep-alive blank lines
                }
                try {
                    return Json.parseObject(line);
                } catch (RuntimeException e) {
                    // After a parse failure, framing is lost for the rest of the stream. sawEnd
                    // makes later calls return null.
                    sawEnd = true;
                    close();
                    throw new SQLException("Malformed frame from server: " + e.getMessage(), SqlStates.CONNECTION_FAILURE, e);
                }
            }
            return null;
        } catch (IOException e) {
            if (closed) {
                // The callers then re-check closed and report a cancellation.
                return null; // stream closed by cancel/close; not an error to report
            }
            throw new SQLException("Lost connection while reading results: " + e.getMessage(), SqlStates.CONNECTION_FAILURE, e);
        }
    }

    static String asString(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    @Override
    public void close() {
        // Set before anything is closed, so a reader failing on the closed stream already sees the
        // flag.
        closed = true;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
                // Best-effort: the caller gave up on this stream anyway.
            }
        }
        try {
            reader.close();
        } catch (IOException ignored) {
        }
    }
}
