/*
 * Binds parameters for a single query text that is parsed once, in the constructor, into a
 * SqlTemplate whose placeholder count sizes two parallel arrays. Each supported setter stores its
 * value in the slot for its 1-based index and marks it bound; executeQuery passes both arrays to
 * the template to render the final SQL and runs it through the inherited run. Bindings stay in
 * place across executions until clearParameters resets them. Types with no literal form are
 * refused, as are updates, batches and SQL passed at execution time.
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
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;

/** A query parsed once by {@link SqlTemplate}; bound values go out rendered as SQL literals. */
final class SolreroPreparedStatement extends SolreroStatement implements PreparedStatement {

    private final SqlTemplate template;
    /**
     * Bound values by zero-based slot; a null here may be a setNull binding or an unbound slot,
     * which the flags tell apart.
     */
    private final Object[] values;
    /**
     * True once a slot has been bound, even to null, so rendering can distinguish setNull from a
     * parameter never given.
     */
    private final boolean[] set;

    SolreroPreparedStatement(SolreroConnection connection, String sql) {
        super(connection);
        this.template = SqlTemplate.parse(sql);
        // With no placeholders both arrays are empty and every setter that reaches the index check
        // fails it.
        this.values = new Object[template.parameterCount()];
        this.set = new boolean[values.length];
    }

    /**
     * Shared by the supported setters: checks the statement is open, then the 1-based index. With
     * two placeholders, index 0 or 3 throws with the invalid-argument state and leaves the arrays
     * unchanged, while index 2 writes slot 1.
     */
    private void set(int index, Object value) throws SQLException {
        checkOpen();
        if (index < 1 || index > values.length) {
            throw new SQLException("Parameter index " + index + " is not between 1 and " + values.length,
                    SqlStates.INVALID_ARGUMENT);
        }
        values[index - 1] = value;
        set[index - 1] = true;
    }

    /**
     * Returns rather than throws so callers write throw notSupported(), which lets the compiler
     * see those methods end there.
     */
    private static SQLException notSupported() {
        return SqlStates.unsupported("Streams, readers, LOBs, arrays, refs, URLs, RowIds and SQLXML cannot be bound");
    }

    @Override
    public void clearParameters() throws SQLException {
        // Resets both arrays together so no slot keeps an old value or an old bound flag.
        checkOpen();
        Arrays.fill(values, null);
        Arrays.fill(set, false);
    }

    /**
     * Renders with the current bindings on each call, so one statement can be executed repeatedly
     * with changed parameters.
     */
    public ResultSet executeQuery() throws SQLException { return run(template.render(values, set)); }
    /**
     * Always true, since the only thing this statement runs is a query.
     */
    public boolean execute() throws SQLException { executeQuery(); return true; }
    /**
     * The string overloads inherited from Statement are refused, so the parsed template stays the
     * only SQL this object runs.
     */
    public ResultSet executeQuery(String sql) throws SQLException { throw SqlStates.unsupported("A PreparedStatement runs its own SQL"); }
    public boolean execute(String sql) throws SQLException { throw SqlStates.unsupported("A PreparedStatement runs its own SQL"); }
    /**
     * Updates and batches fail with a read-only error rather than an unsupported one.
     */
    public int executeUpdate() throws SQLException { throw SqlStates.readOnly("executeUpdate"); }
    public long executeLargeUpdate() throws SQLException { throw SqlStates.readOnly("executeLargeUpdate"); }
    public void addBatch() throws SQLException { throw SqlStates.readOnly("addBatch"); }
    /**
     * Null is what JDBC allows when column information is not known before execution; the open
     * check still runs.
     */
    public ResultSetMetaData getMetaData() throws SQLException { checkOpen(); return null; }
    public ParameterMetaData getParameterMetaData() throws SQLException { throw SqlStates.unsupported("getParameterMetaData"); }
    /**
     * The SQL type is ignored; the slot is bound to null and marked set.
     */
    public void setNull(int index, int sqlType) throws SQLException { set(index, null); }
    public void setNull(int index, int sqlType, String typeName) throws SQLException { set(index, null); }
    public void setBoolean(int index, boolean x) throws SQLException { set(index, x); }
    public void setByte(int index, byte x) throws SQLException { set(index, x); }
    public void setShort(int index, short x) throws SQLException { set(index, x); }
    public void setInt(int index, int x) throws SQLException { set(index, x); }
    public void setLong(int index, long x) throws SQLException { set(index, x); }
    public void setFloat(int index, float x) throws SQLException { set(index, x); }
    public void setDouble(int index, double x) throws SQLException { set(index, x); }
    public void setBigDecimal(int index, BigDecimal x) throws SQLException { set(index, x); }
    public void setString(int index, String x) throws SQLException { set(index, x); }
    public void setNString(int index, String x) throws SQLException { set(index, x); }
    public void setDate(int index, Date x) throws SQLException { set(index, x); }
    public void setTime(int index, Time x) throws SQLException { set(index, x); }
    public void setTimestamp(int index, Timestamp x) throws SQLException { set(index, x); }
    /**
     * The Calendar is ignored, so the value is stored without any conversion.
     */
    public void setDate(int index, Date x, Calendar cal) throws SQLException { set(index, x); }
    public void setTime(int index, Time x, Calendar cal) throws SQLException { set(index, x); }
    public void setTimestamp(int index, Timestamp x, Calendar cal) throws SQLException { set(index, x); }
    public void setObject(int index, Object x) throws SQLException { set(index, x); }
    /**
     * The target type and scale are ignored; the object is stored as given.
     */
    public void setObject(int index, Object x, int targetSqlType) throws SQLException { set(index, x); }
    public void setObject(int index, Object x, int targetSqlType, int scaleOrLength) throws SQLException { set(index, x); }
    /**
     * Byte arrays, streams, readers, LOBs, refs, URLs, RowIds and SQLXML all throw before any open
     * or index check, whatever the arguments.
     */
    public void setBytes(int index, byte[] x) throws SQLException { throw notSupported(); }
    public void setAsciiStream(int index, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void setUnicodeStream(int index, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void setBinaryStream(int index, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void setCharacterStream(int index, Reader x, int length) throws SQLException { throw notSupported(); }
    public void setRef(int index, Ref x) throws SQLException { throw notSupported(); }
    public void setBlob(int index, Blob x) throws SQLException { throw notSupported(); }
    public void setClob(int index, Clob x) throws SQLException { throw notSupported(); }
    public void setArray(int index, Array x) throws SQLException { throw notSupported(); }
    public void setURL(int index, URL x) throws SQLException { throw notSupported(); }
    public void setRowId(int index, RowId x) throws SQLException { throw notSupported(); }
    public void setNCharacterStream(int index, Reader x, long length) throws SQLException { throw notSupported(); }
    public void setNClob(int index, NClob x) throws SQLException { throw notSupported(); }
    public void setClob(int index, Reader x, long length) throws SQLException { throw notSupported(); }
    public void setBlob(int index, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void setNClob(int index, Reader x, long length) throws SQLException { throw notSupported(); }
    public void setSQLXML(int index, SQLXML x) throws SQLException { throw notSupported(); }
    public void setAsciiStream(int index, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void setBinaryStream(int index, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void setCharacterStream(int index, Reader x, long length) throws SQLException { throw notSupported(); }
    public void setAsciiStream(int index, InputStream x) throws SQLException { throw notSupported(); }
    public void setBinaryStream(int index, InputStream x) throws SQLException { throw notSupported(); }
    public void setCharacterStream(int index, Reader x) throws SQLException { throw notSupported(); }
    public void setNCharacterStream(int index, Reader x) throws SQLException { throw notSupported(); }
    public void setClob(int index, Reader x) throws SQLException { throw notSupported(); }
    public void setBlob(int index, InputStream x) throws SQLException { throw notSupported(); }
    public void setNClob(int index, Reader x) throws SQLException { throw notSupported(); }
}
