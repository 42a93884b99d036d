/*
 * Streams a query's rows from an NdjsonCursor, with each next() pulling one row. The end of the
 * stream, a read error or close marks the query finished and cancels its timeout task. A cancel
 * from another thread closes the cursor only while the query is unfinished. Read errors that occur
 * once the statement has timed out are reported as timeouts.
 */
package app.solrero.jdbc;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.Future;

/** A result set read row by row from the NDJSON stream of one query. */
final class CursorResultSet extends AbstractResultSet {

    private final SolreroStatement statement;
    private final NdjsonCursor cursor;
    /** The query's timeout task, or {@code null}; cancelled once the query is over. */
    private final Future<?> timeout;
    private List<Object> row;
    private volatile boolean finished;

    CursorResultSet(SolreroStatement statement, NdjsonCursor cursor, Future<?> timeout) {
        this.statement = statement;
        this.cursor = cursor;
        this.timeout = timeout;
    }

    @Override
    public boolean next() throws SQLException {
        checkOpen();
        // Cleared first so that a failing read leaves no stale row behind, and the set then counts
        // as past the end.
        row = null;
        try {
            row = cursor.nextRow();
        } catch (SQLException e) {
            finish();
            // The statement's timedOut flag turns the cursor's failure into a timeout error;
            // otherwise the original error is rethrown.
            throw statement.timedOut ? SqlStates.timedOut("Query timed out", e) : e;
        }
        if (row == null) {
            finish();
        }
        return row != null;
    }

    private void finish() {
        finished = true;
        if (timeout != null) {
            timeout.cancel(false);
        }
    }

    /** Stops the query from any thread, unless it is over already. */
    void cancel() {
        if (!finished) {
            cursor.close();
        }
    }

    @Override
    public void close() {
        markClosed();
        finish();
        cursor.close();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return cursor.warnings();
    }

    protected List<Object> currentRow() { return row; }
    protected List<ColumnMeta> columns() { return cursor.schema(); }
    /**
     * Uses the cursor's running count of rows read as the number of the current row.
     */
    protected int rowNumber() { return row == null ? 0 : (int) cursor.rowCount(); }
    protected boolean pastEnd() { return finished && row == null; }
    protected boolean hasRowAhead() throws SQLException { throw SqlStates.unsupported("What lies ahead of a streamed result is not known"); }
    public Statement getStatement() throws SQLException { checkOpen(); return statement; }
    public int getFetchSize() { return 0; }
    public void setFetchSize(int rows) {}
}
