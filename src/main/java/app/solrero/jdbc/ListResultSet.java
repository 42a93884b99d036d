/*
 * Holds column metadata and a list of rows in memory and walks them with one index that starts
 * before the first row. next moves that index forward, while currentRow, rowNumber, pastEnd and
 * hasRowAhead all derive their answers from it for the base class. Static helpers build VARCHAR or
 * explicitly typed column lists, each marked nullable, and mutable rows.
 */
package app.solrero.jdbc;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A fully buffered {@link java.sql.ResultSet} for metadata and locally generated results. */
final class ListResultSet extends AbstractResultSet {

    private final List<ColumnMeta> columns;
    private final List<List<Object>> rows;
    /**
     * -1 means before the first row and rows.size() means after the last; every other value is a
     * valid row position.
     */
    private int index = -1;

    ListResultSet(List<ColumnMeta> columns, List<List<Object>> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    static ListResultSet empty(String... columnNames) {
        return new ListResultSet(varcharColumns(columnNames), new ArrayList<List<Object>>());
    }

    /** Columns with explicit JDBC type names. */
    static List<ColumnMeta> typedColumns(String... nameAndType) {
        // Arguments come in name/type pairs, so an odd count such as ("ts", "TIMESTAMP", "v")
        // would leave a name without a type.
        if (nameAndType.length % 2 != 0) {
            throw new IllegalArgumentException("expected alternating name and type arguments");
        }
        List<ColumnMeta> out = new ArrayList<ColumnMeta>(nameAndType.length / 2);
        for (int i = 0; i < nameAndType.length; i += 2) {
            out.add(new ColumnMeta(nameAndType[i], nameAndType[i + 1], true));
        }
        return out;
    }

    static List<ColumnMeta> varcharColumns(String... names) {
        List<ColumnMeta> out = new ArrayList<ColumnMeta>(names.length);
        for (String name : names) {
            out.add(new ColumnMeta(name, "VARCHAR", true));
        }
        return out;
    }

    static ListResultSet of(List<ColumnMeta> columns, List<List<Object>> rows) {
        return new ListResultSet(columns, rows);
    }

    /** Build one row as a mutable list of values (in column order). */
    static List<Object> row(Object... values) {
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list.
        return new ArrayList<Object>(Arrays.asList(values));
    }

    // ---- row navigation ----

    @Override
    public boolean next() throws SQLException {
        checkOpen();
        // With two rows the index goes -1, 0, 1, and the third call sets it to 2 and returns
        // false; calls after that leave it at 2 and still return false.
        if (index + 1 >= rows.size()) {
            index = rows.size(); // park after the last row; further calls stay false
            return false;
        }
        index++;
        return true;
    }

    @Override
    protected List<Object> currentRow() {
        // Null both before the first row (-1) and after the last (rows.size()).
        return (index >= 0 && index < rows.size()) ? rows.get(index) : null;
    }

    @Override
    protected List<ColumnMeta> columns() {
        return columns;
    }

    @Override
    public int getRow() throws SQLException {
        checkOpen();
        return rowNumber();
    }

    @Override
    protected int rowNumber() {
        // One-based row number, or 0 when the cursor is before the first row or past the end.
        return (index >= 0 && index < rows.size()) ? index + 1 : 0;
    }

    @Override
    protected boolean pastEnd() {
        return index >= rows.size();
    }

    @Override
    protected boolean hasRowAhead() {
        return index + 1 < rows.size();
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        checkOpen();
        if (rows < 0) {
            throw new SQLException("fetchSize must not be negative", SqlStates.INVALID_ARGUMENT);
        }
        // Advisory only: the whole result is already resident.
    }

    @Override
    public int getFetchSize() throws SQLException {
        checkOpen();
        return 0;
    }

    @Override
    public Statement getStatement() throws SQLException {
        checkOpen();
        return null;
    }

    @Override
    public void close() {
        markClosed();
    }
}
