/*
 * Implements the JDBC ResultSet contract over rows held as lists of parsed JSON values, leaving
 * subclasses to supply the current row, the column list, the row number and what lies at either
 * end. Every typed getter goes through value, which checks that the set is open, that a row is
 * current and that the index is in range, and which records wasNull for that read. Numeric getters
 * parse the value's text as a BigDecimal, and temporal getters parse it as an ISO-8601 instant.
 * Label getters resolve a name with findColumn and then call the index form. Scrolling, streams,
 * LOBs and every update method throw, and metadata comes from the nested ColumnsMetaData, which
 * wraps the subclass's column list.
 */
package app.solrero.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** A read-only, forward-only result set over rows of JSON values; timestamps are ISO-8601 UTC text. */
abstract class AbstractResultSet implements ResultSet {

    /**
     * Set by markClosed and never cleared. It is volatile so that a close on one thread is seen by
     * checkOpen on another.
     */
    private volatile boolean closed;
    /**
     * Whether the value last read through value() was SQL NULL. It reflects only the most recent
     * read, so wasNull() must be called right after the getter it is meant to describe.
     */
    private boolean wasNull;

    /** The row under the cursor, or {@code null} before the first row and after the last. */
    protected abstract List<Object> currentRow() throws SQLException;

    /**
     * Column metadata in result order. findColumn, getObject and getMetaData index it as column -
     * 1, so it has to line up with the entries of each row.
     */
    protected abstract List<ColumnMeta> columns() throws SQLException;

    /** The 1-based number of the current row, 0 when there is none. */
    protected abstract int rowNumber() throws SQLException;

    /**
     * True once the cursor has moved beyond the last row. isBeforeFirst and isAfterLast combine it
     * with rowNumber to tell apart the two states that have no current row.
     */
    protected abstract boolean pastEnd() throws SQLException;

    /**
     * Whether another row follows the current one. Only isLast asks, so a subclass that cannot
     * tell may throw here instead.
     */
    protected abstract boolean hasRowAhead() throws SQLException;

    /**
     * The guard most getters and cursor queries call first. It throws the closed-state error from
     * SqlStates once markClosed has run.
     */
    protected void checkOpen() throws SQLException {
        if (closed) {
            throw SqlStates.closed("ResultSet");
        }
    }

    /**
     * For subclasses to call from their close; it only flips the flag and releases nothing itself.
     */
    protected void markClosed() {
        closed = true;
    }

    public boolean isClosed() { return closed; }

    /**
     * Makes a linear, case-insensitive scan of the column names and returns the first match as a
     * 1-based index. With duplicate names the leftmost wins: for columns id, Name, name, the label
     * NAME gives 2. A null label matches nothing, and any miss throws the undefined-column state.
     */
    public int findColumn(String label) throws SQLException {
        checkOpen();
        List<ColumnMeta> columns = columns();
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).name.equalsIgnoreCase(label)) {
                return i + 1;
            }
        }
        throw SqlStates.fromServer(SqlStates.UNDEFINED_COLUMN, "No column labelled " + label);
    }

    /**
     * Serves as the shared entry point of the typed getters. It checks that the set is open, that
     * a row is current and that the 1-based index lies within that row's own size, then returns
     * the raw JSON value.
     */
    private Object value(int column) throws SQLException {
        checkOpen();
        List<Object> row = currentRow();
        if (row == null) {
            // Reached when no row is current, such as before the first next() or after next() has
            // returned false.
            throw new SQLException("No current row", SqlStates.INVALID_CURSOR_STATE);
        }
        if (column < 1 || column > row.size()) {
            throw new SQLException("Column index " + column + " is out of range", SqlStates.INVALID_ARGUMENT);
        }
        Object value = row.get(column - 1);
        // Recorded before any conversion, so wasNull() still answers for this read when number or
        // instant later throws.
        wasNull = value == null;
        return value;
    }

    /**
     * Builds the conversion error rather than throwing it, so callers can write throw
     * cannotConvert(...). The offending value goes into the message as its text form.
     */
    private static SQLException cannotConvert(Object value, String type) {
        return new SQLException("Cannot convert '" + value + "' to " + type, SqlStates.INVALID_ARGUMENT);
    }

    /** A numeric value of the column, or {@code null} for SQL NULL. */
    private BigDecimal number(int column) throws SQLException {
        Object v = value(column);
        try {
            // Parses the value's text form, so a Long 42, a Double 1.5 and the string " 7 " all
            // convert, with trim removing the spaces. Text such as abc, an empty string or a
            // boolean becomes the invalid-argument error instead of a NumberFormatException.
            return v == null ? null : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw cannotConvert(v, "a number");
        }
    }

    /**
     * Expects text that Instant.parse accepts: a date and a time ending in a zone designator such
     * as Z. A bare date with no time part fails. Any RuntimeException from parsing is turned into
     * the invalid-argument error.
     */
    private Instant instant(int column) throws SQLException {
        Object v = value(column);
        try {
            return v == null ? null : Instant.parse(v.toString());
        } catch (RuntimeException e) {
            throw cannotConvert(v, "a timestamp");
        }
    }

    /**
     * Answers for the last value() call, whichever getter made it, and is false before any read.
     */
    public boolean wasNull() throws SQLException {
        checkOpen();
        return wasNull;
    }

    public String getString(int column) throws SQLException {
        Object v = value(column);
        return v == null ? null : v.toString();
    }

    /**
     * A JSON boolean is returned as it is. Any other non-null value counts as true when its number
     * is non-zero, so 0 and "0.0" give false, 2 gives true and a non-numeric string throws. NULL
     * gives false.
     */
    public boolean getBoolean(int column) throws SQLException {
        Object v = value(column);
        return v instanceof Boolean ? (Boolean) v : v != null && number(column).signum() != 0;
    }

    /**
     * NULL maps to 0, and wasNull tells it apart from a real zero. longValue drops any fraction
     * and keeps only the low 64 bits, so 2.9 gives 2 and a value beyond the long range wraps
     * rather than failing.
     */
    public long getLong(int column) throws SQLException {
        BigDecimal n = number(column);
        return n == null ? 0 : n.longValue();
    }

    /**
     * NULL maps to 0. doubleValue may round, and a magnitude beyond the double range becomes an
     * infinity instead of raising an error.
     */
    public double getDouble(int column) throws SQLException {
        BigDecimal n = number(column);
        return n == null ? 0 : n.doubleValue();
    }

    public Timestamp getTimestamp(int column) throws SQLException {
        Instant at = instant(column);
        return at == null ? null : Timestamp.from(at);
    }

    /**
     * The calendar date is taken in UTC whatever the JVM's zone. Date.valueOf then builds that
     * date at local midnight, so the day shown matches the UTC day of the instant.
     */
    public Date getDate(int column) throws SQLException {
        Instant at = instant(column);
        return at == null ? null : Date.valueOf(at.atZone(ZoneOffset.UTC).toLocalDate());
    }

    /**
     * Keeps the full epoch milliseconds, including the date part, rather than only the time of
     * day.
     */
    public Time getTime(int column) throws SQLException {
        Instant at = instant(column);
        return at == null ? null : new Time(at.toEpochMilli());
    }

    /** The row's value, as a Timestamp or a Date where the column is of that type. */
    public Object getObject(int column) throws SQLException {
        Object v = value(column);
        // The type name is looked up only for non-null values and is compared case-sensitively. A
        // column typed in lower case, or a TIME column, therefore returns the raw parsed value,
        // and the chosen getter reads the value a second time.
        String type = v == null ? null : columns().get(column - 1).type;
        return "TIMESTAMP".equals(type) ? getTimestamp(column) : "DATE".equals(type) ? getDate(column) : v;
    }

    /**
     * A String request goes through getString, so any value can be read as text. For other types
     * the value from getObject must already be an instance: a value held as a Long can be read as
     * Long.class or Number.class but not as Integer.class, which throws the unsupported error.
     * NULL casts to null for any type.
     */
    public <T> T getObject(int column, Class<T> type) throws SQLException {
        Object v = type == String.class ? getString(column) : getObject(column);
        if (v != null && !type.isInstance(v)) {
            throw SqlStates.unsupported("getObject as " + type.getName());
        }
        return type.cast(v);
    }

    /**
     * These narrowing casts keep only the low bits of the long, so 300 read as a byte gives 44; no
     * range error is raised.
     */
    public byte getByte(int column) throws SQLException { return (byte) getLong(column); }
    public short getShort(int column) throws SQLException { return (short) getLong(column); }
    public int getInt(int column) throws SQLException { return (int) getLong(column); }
    public float getFloat(int column) throws SQLException { return (float) getDouble(column); }
    public BigDecimal getBigDecimal(int column) throws SQLException { return number(column); }
    public BigDecimal getBigDecimal(int column, int scale) throws SQLException { throw SqlStates.unsupported("getBigDecimal with a scale"); }
    public String getNString(int column) throws SQLException { return getString(column); }
    /**
     * The calendar arguments are ignored, and the calendar-free forms above answer instead.
     */
    public Date getDate(int column, Calendar cal) throws SQLException { return getDate(column); }
    public Time getTime(int column, Calendar cal) throws SQLException { return getTime(column); }
    public Timestamp getTimestamp(int column, Calendar cal) throws SQLException { return getTimestamp(column); }
    public byte[] getBytes(int column) throws SQLException { throw notSupported(); }
    public InputStream getAsciiStream(int column) throws SQLException { throw notSupported(); }
    public InputStream getUnicodeStream(int column) throws SQLException { throw notSupported(); }
    public InputStream getBinaryStream(int column) throws SQLException { throw notSupported(); }
    public Reader getCharacterStream(int column) throws SQLException { throw notSupported(); }
    public Reader getNCharacterStream(int column) throws SQLException { throw notSupported(); }
    public Object getObject(int column, Map<String, Class<?>> map) throws SQLException { throw SqlStates.unsupported("getObject with a type map"); }
    public Ref getRef(int column) throws SQLException { throw notSupported(); }
    public Blob getBlob(int column) throws SQLException { throw notSupported(); }
    public Clob getClob(int column) throws SQLException { throw notSupported(); }
    public NClob getNClob(int column) throws SQLException { throw notSupported(); }
    public Array getArray(int column) throws SQLException { throw notSupported(); }
    public URL getURL(int column) throws SQLException { throw notSupported(); }
    public RowId getRowId(int column) throws SQLException { throw notSupported(); }
    public SQLXML getSQLXML(int column) throws SQLException { throw notSupported(); }

    /**
     * Each label form resolves the name with findColumn first, so an unknown label fails with the
     * undefined-column state before any row or type check.
     */
    public String getString(String label) throws SQLException { return getString(findColumn(label)); }
    public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
    public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
    public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
    public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
    public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
    public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
    public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
    public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
    public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
    public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
    public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
    public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
    public InputStream getAsciiStream(String label) throws SQLException { return getAsciiStream(findColumn(label)); }
    public InputStream getBinaryStream(String label) throws SQLException { return getBinaryStream(findColumn(label)); }
    public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
    public Reader getCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }
    public Ref getRef(String label) throws SQLException { return getRef(findColumn(label)); }
    public Blob getBlob(String label) throws SQLException { return getBlob(findColumn(label)); }
    public Clob getClob(String label) throws SQLException { return getClob(findColumn(label)); }
    public Array getArray(String label) throws SQLException { return getArray(findColumn(label)); }
    public Date getDate(String label, Calendar cal) throws SQLException { return getDate(findColumn(label), cal); }
    public Time getTime(String label, Calendar cal) throws SQLException { return getTime(findColumn(label), cal); }
    public Timestamp getTimestamp(String label, Calendar cal) throws SQLException { return getTimestamp(findColumn(label), cal); }
    public URL getURL(String label) throws SQLException { return getURL(findColumn(label)); }
    public RowId getRowId(String label) throws SQLException { return getRowId(findColumn(label)); }
    public NClob getNClob(String label) throws SQLException { return getNClob(findColumn(label)); }
    public SQLXML getSQLXML(String label) throws SQLException { return getSQLXML(findColumn(label)); }
    public String getNString(String label) throws SQLException { return getNString(findColumn(label)); }
    public Reader getNCharacterStream(String label) throws SQLException { return getNCharacterStream(findColumn(label)); }
    public Object getObject(String label, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(label), map); }
    public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label), scale); }
    public InputStream getUnicodeStream(String label) throws SQLException { return getUnicodeStream(findColumn(label)); }
    public <T> T getObject(String label, Class<T> type) throws SQLException { return getObject(findColumn(label), type); }

    /**
     * Builds a new metadata object on each call, and that object keeps the list it is given rather
     * than copying it.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        return new ColumnsMetaData(columns());
    }

    public int getRow() throws SQLException {
        checkOpen();
        return rowNumber();
    }

    public boolean isBeforeFirst() throws SQLException {
        checkOpen();
        // A row number of 0 alone cannot tell before-first from after-last, since neither has a
        // current row, so pastEnd settles it.
        return rowNumber() == 0 && !pastEnd();
    }

    public boolean isAfterLast() throws SQLException {
        checkOpen();
        return pastEnd();
    }

    public boolean isFirst() throws SQLException {
        checkOpen();
        // Requires a current row, so that rowNumber's 0 for the no-row state is never mistaken for
        // a position; the numbering must start at 1.
        return currentRow() != null && rowNumber() == 1;
    }

    public boolean isLast() throws SQLException {
        checkOpen();
        // Asks the subclass whether another row follows, and propagates any error it throws when
        // it cannot tell.
        return currentRow() != null && !hasRowAhead();
    }

    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        // There are no warnings at this level; a subclass with a source of warnings overrides
        // this.
        return null;
    }

    public void clearWarnings() throws SQLException { checkOpen(); }
    /**
     * These fixed answers match the behaviour below: reading forward only, with no updates.
     */
    public int getType() throws SQLException { return TYPE_FORWARD_ONLY; }
    public int getConcurrency() throws SQLException { return CONCUR_READ_ONLY; }
    public int getHoldability() throws SQLException { return HOLD_CURSORS_OVER_COMMIT; }
    public int getFetchDirection() throws SQLException { return FETCH_FORWARD; }
    /**
     * Accepts FETCH_FORWARD as a no-op and rejects every other direction with the unsupported
     * error.
     */
    public void setFetchDirection(int direction) throws SQLException {
        if (direction != FETCH_FORWARD) {
            throw SqlStates.unsupported("A forward-only result set fetches forward");
        }
    }
    public String getCursorName() throws SQLException { throw SqlStates.unsupported("getCursorName"); }
    /**
     * Every cursor move other than next throws the shared unsupported error, because only forward
     * reading is offered.
     */
    public boolean previous() throws SQLException { throw notSupported(); }
    public boolean first() throws SQLException { throw notSupported(); }
    public boolean last() throws SQLException { throw notSupported(); }
    public void beforeFirst() throws SQLException { throw notSupported(); }
    public void afterLast() throws SQLException { throw notSupported(); }
    public boolean absolute(int row) throws SQLException { throw notSupported(); }
    public boolean relative(int rows) throws SQLException { throw notSupported(); }
    /**
     * Rows are never changed in place, so these three always report false.
     */
    public boolean rowUpdated() throws SQLException { return false; }
    public boolean rowInserted() throws SQLException { return false; }
    public boolean rowDeleted() throws SQLException { return false; }

    public <T> T unwrap(Class<T> iface) throws SQLException { throw SqlStates.unsupported("Not a wrapper for " + iface.getName()); }
    public boolean isWrapperFor(Class<?> iface) { return false; }

    /**
     * One shared error for the many getters and moves that are not served. Its message names the
     * whole group rather than the method that was called.
     */
    private static SQLException notSupported() {
        return SqlStates.unsupported("Streams, LOBs, arrays, scrolling and the like are not supported");
    }

    /**
     * Built fresh for each update method, with SqlStates choosing its SQL state.
     */
    private static SQLException readOnly() {
        return SqlStates.readOnly("Updating a result set");
    }

    /**
     * Every update, insert, delete and row-buffer method throws the read-only error without first
     * checking whether the set is open or the column exists.
     */
    public void updateNull(int column) throws SQLException { throw readOnly(); }
    public void updateNull(String label) throws SQLException { throw readOnly(); }
    public void updateBoolean(int column, boolean x) throws SQLException { throw readOnly(); }
    public void updateBoolean(String label, boolean x) throws SQLException { throw readOnly(); }
    public void updateByte(int column, byte x) throws SQLException { throw readOnly(); }
    public void updateByte(String label, byte x) throws SQLException { throw readOnly(); }
    public void updateShort(int column, short x) throws SQLException { throw readOnly(); }
    public void updateShort(String label, short x) throws SQLException { throw readOnly(); }
    public void updateInt(int column, int x) throws SQLException { throw readOnly(); }
    public void updateInt(String label, int x) throws SQLException { throw readOnly(); }
    public void updateLong(int column, long x) throws SQLException { throw readOnly(); }
    public void updateLong(String label, long x) throws SQLException { throw readOnly(); }
    public void updateFloat(int column, float x) throws SQLException { throw readOnly(); }
    public void updateFloat(String label, float x) throws SQLException { throw readOnly(); }
    public void updateDouble(int column, double x) throws SQLException { throw readOnly(); }
    public void updateDouble(String label, double x) throws SQLException { throw readOnly(); }
    public void updateBigDecimal(int column, BigDecimal x) throws SQLException { throw readOnly(); }
    public void updateBigDecimal(String label, BigDecimal x) throws SQLException { throw readOnly(); }
    public void updateString(int column, String x) throws SQLException { throw readOnly(); }
    public void updateString(String label, String x) throws SQLException { throw readOnly(); }
    public void updateBytes(int column, byte[] x) throws SQLException { throw readOnly(); }
    public void updateBytes(String label, byte[] x) throws SQLException { throw readOnly(); }
    public void updateDate(int column, Date x) throws SQLException { throw readOnly(); }
    public void updateDate(String label, Date x) throws SQLException { throw readOnly(); }
    public void updateTime(int column, Time x) throws SQLException { throw readOnly(); }
    public void updateTime(String label, Time x) throws SQLException { throw readOnly(); }
    public void updateTimestamp(int column, Timestamp x) throws SQLException { throw readOnly(); }
    public void updateTimestamp(String label, Timestamp x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int column, InputStream x, int n) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String label, InputStream x, int n) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int column, InputStream x, int n) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String label, InputStream x, int n) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int column, Reader x, int n) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String label, Reader x, int n) throws SQLException { throw readOnly(); }
    public void updateObject(int column, Object x, int n) throws SQLException { throw readOnly(); }
    public void updateObject(String label, Object x, int n) throws SQLException { throw readOnly(); }
    public void updateObject(int column, Object x) throws SQLException { throw readOnly(); }
    public void updateObject(String label, Object x) throws SQLException { throw readOnly(); }
    public void updateRef(int column, Ref x) throws SQLException { throw readOnly(); }
    public void updateRef(String label, Ref x) throws SQLException { throw readOnly(); }
    public void updateBlob(int column, Blob x) throws SQLException { throw readOnly(); }
    public void updateBlob(String label, Blob x) throws SQLException { throw readOnly(); }
    public void updateClob(int column, Clob x) throws SQLException { throw readOnly(); }
    public void updateClob(String label, Clob x) throws SQLException { throw readOnly(); }
    public void updateArray(int column, Array x) throws SQLException { throw readOnly(); }
    public void updateArray(String label, Array x) throws SQLException { throw readOnly(); }
    public void updateRowId(int column, RowId x) throws SQLException { throw readOnly(); }
    public void updateRowId(String label, RowId x) throws SQLException { throw readOnly(); }
    public void updateNString(int column, String x) throws SQLException { throw readOnly(); }
    public void updateNString(String label, String x) throws SQLException { throw readOnly(); }
    public void updateNClob(int column, NClob x) throws SQLException { throw readOnly(); }
    public void updateNClob(String label, NClob x) throws SQLException { throw readOnly(); }
    public void updateSQLXML(int column, SQLXML x) throws SQLException { throw readOnly(); }
    public void updateSQLXML(String label, SQLXML x) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(int column, Reader x, long n) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(String label, Reader x, long n) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int column, InputStream x, long n) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String label, InputStream x, long n) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int column, InputStream x, long n) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String label, InputStream x, long n) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int column, Reader x, long n) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String label, Reader x, long n) throws SQLException { throw readOnly(); }
    public void updateBlob(int column, InputStream x, long n) throws SQLException { throw readOnly(); }
    public void updateBlob(String label, InputStream x, long n) throws SQLException { throw readOnly(); }
    public void updateClob(int column, Reader x, long n) throws SQLException { throw readOnly(); }
    public void updateClob(String label, Reader x, long n) throws SQLException { throw readOnly(); }
    public void updateNClob(int column, Reader x, long n) throws SQLException { throw readOnly(); }
    public void updateNClob(String label, Reader x, long n) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(int column, Reader x) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(String label, Reader x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int column, InputStream x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String label, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int column, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String label, InputStream x) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int column, Reader x) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String label, Reader x) throws SQLException { throw readOnly(); }
    public void updateBlob(int column, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBlob(String label, InputStream x) throws SQLException { throw readOnly(); }
    public void updateClob(int column, Reader x) throws SQLException { throw readOnly(); }
    public void updateClob(String label, Reader x) throws SQLException { throw readOnly(); }
    public void updateNClob(int column, Reader x) throws SQLException { throw readOnly(); }
    public void updateNClob(String label, Reader x) throws SQLException { throw readOnly(); }
    public void insertRow() throws SQLException { throw readOnly(); }
    public void updateRow() throws SQLException { throw readOnly(); }
    public void deleteRow() throws SQLException { throw readOnly(); }
    public void refreshRow() throws SQLException { throw readOnly(); }
    public void cancelRowUpdates() throws SQLException { throw readOnly(); }
    public void moveToInsertRow() throws SQLException { throw readOnly(); }
    public void moveToCurrentRow() throws SQLException { throw readOnly(); }

    /** Names, types and nullability of the columns, all read-only. */
    private static final class ColumnsMetaData implements ResultSetMetaData {

        /**
         * The subclass's own list, held by reference, so any change to it shows through here.
         */
        private final List<ColumnMeta> columns;

        ColumnsMetaData(List<ColumnMeta> columns) {
            this.columns = columns;
        }

        /**
         * Checks a 1-based index against the column count and maps it into the 0-based list. With
         * three columns, index 3 gives the last entry, while 0 and 4 throw the invalid-argument
         * error.
         */
        private ColumnMeta column(int column) throws SQLException {
            if (column < 1 || column > columns.size()) {
                throw new SQLException("Column index " + column + " is out of range", SqlStates.INVALID_ARGUMENT);
            }
            return columns.get(column - 1);
        }

        public int getColumnCount() { return columns.size(); }
        /**
         * No aliases are tracked, so the label and the name are the same string.
         */
        public String getColumnLabel(int column) throws SQLException { return column(column).name; }
        public String getColumnName(int column) throws SQLException { return column(column).name; }
        /**
         * Maps the type name through ColumnMeta.typeCode, so an unknown or missing name reports
         * Types.OTHER.
         */
        public int getColumnType(int column) throws SQLException { return ColumnMeta.typeCode(column(column).type); }
        public String getColumnTypeName(int column) throws SQLException { return column(column).type; }
        public int isNullable(int column) throws SQLException { return column(column).nullable ? columnNullable : columnNoNulls; }
        /**
         * Values come back in whatever form the row holds, so only Object is promised as the
         * class.
         */
        public String getColumnClassName(int column) throws SQLException { return Object.class.getName(); }
        public boolean isAutoIncrement(int column) { return false; }
        public boolean isCaseSensitive(int column) { return true; }
        public boolean isSearchable(int column) { return true; }
        public boolean isCurrency(int column) { return false; }
        public boolean isSigned(int column) { return true; }
        /**
         * Zero and empty strings mean that no size, precision, scale, schema, table or catalog is
         * tracked.
         */
        public int getColumnDisplaySize(int column) { return 0; }
        public String getSchemaName(int column) { return ""; }
        public int getPrecision(int column) { return 0; }
        public int getScale(int column) { return 0; }
        public String getTableName(int column) { return ""; }
        public String getCatalogName(int column) { return ""; }
        public boolean isReadOnly(int column) { return true; }
        public boolean isWritable(int column) { return false; }
        public boolean isDefinitelyWritable(int column) { return false; }
        public <T> T unwrap(Class<T> iface) throws SQLException { throw SqlStates.unsupported("Not a wrapper for " + iface.getName()); }
        public boolean isWrapperFor(Class<?> iface) { return false; }
    }
}
