/*
 * Opens a read-only session against one endpoint: the constructor builds the Transport from the
 * parsed URL settings, and statements and metadata objects are created with this connection as
 * their owner. A volatile closed flag, set only by close or abort and never cleared, makes
 * checkOpen refuse any further statement or metadata creation, and makes isValid answer false
 * without contacting the server. Transaction state is fixed rather than stored: auto-commit is
 * always on and commit and rollback do nothing. Savepoints, holdability choices, generated keys,
 * stored procedures and LOB factories are refused with an unsupported error.
 */
package app.solrero.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/** A read-only, auto-commit connection to one SOLRERO SQL endpoint. */
final class SolreroConnection implements Connection {

    /**
     * Package-private so the metadata object can report the URL and user name from it.
     */
    final SolreroUrl settings;
    final Transport transport;
    /**
     * Volatile so that a close on one thread is seen by checkOpen and isValid on another without
     * locking.
     */
    private volatile boolean closed;

    SolreroConnection(SolreroUrl settings) throws SQLException {
        this.settings = settings;
        // An empty credential means no bearer value at all: null is passed to the Transport
        // instead of the bare prefix.
        String credential = Transport.credential(settings.user, settings.password);
        this.transport = new Transport(settings.baseUrl, credential.isEmpty() ? null : "Bearer " + credential,
                settings.connectTimeout, settings.requestTimeout);
    }

    /**
     * Guard at the start of the factory methods; since nothing resets the flag, a closed
     * connection stays closed.
     */
    void checkOpen() throws SQLException {
        if (closed) {
            throw SqlStates.closed("Connection");
        }
    }

    @Override
    public Statement createStatement() throws SQLException {
        checkOpen();
        return new SolreroStatement(this);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        checkOpen();
        return new SolreroPreparedStatement(this, sql);
    }

    @Override
    public Statement createStatement(int type, int concurrency) throws SQLException {
        // The type and concurrency check runs before the open check, so an unsupported combination
        // is reported even on a closed connection.
        checkForwardOnly(type, concurrency);
        return createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
        checkForwardOnly(type, concurrency);
        return prepareStatement(sql);
    }

    /**
     * Both arguments must match: for example TYPE_FORWARD_ONLY with CONCUR_UPDATABLE is refused
     * just like a scrollable type with CONCUR_READ_ONLY.
     */
    private static void checkForwardOnly(int type, int concurrency) throws SQLException {
        if (type != ResultSet.TYPE_FORWARD_ONLY || concurrency != ResultSet.CONCUR_READ_ONLY) {
            throw SqlStates.unsupported("Only forward-only, read-only result sets are supported");
        }
    }

    @Override
    public boolean isValid(int seconds) {
        // Never throws: a closed connection answers false at once without a ping, and a
        // non-positive timeout is passed to ping as null instead of a zero-length duration.
        return !closed && transport.ping(seconds <= 0 ? null : Duration.ofSeconds(seconds));
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOpen();
        // Switching auto-commit on is accepted as a no-op; only a request to turn it off fails,
        // and that only after the open check.
        if (!autoCommit) {
            throw SqlStates.unsupported("Transactions: the connection is read-only and always auto-commit");
        }
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        return new SolreroDatabaseMetaData(this);
    }

    /**
     * Only sets the flag; it does not touch the Transport, so calling it again has no further
     * effect.
     */
    public void close() { closed = true; }
    public boolean isClosed() { return closed; }
    /**
     * The executor is ignored and the close happens at once on the calling thread.
     */
    public void abort(Executor executor) { close(); }
    public boolean getAutoCommit() { return true; }
    public void commit() {}
    public void rollback() {}
    public boolean isReadOnly() { return true; }
    /**
     * Accepted and ignored, so isReadOnly keeps answering true.
     */
    public void setReadOnly(boolean readOnly) {}
    public int getTransactionIsolation() { return TRANSACTION_NONE; }
    public SQLWarning getWarnings() { return null; }
    public void clearWarnings() {}
    public String getCatalog() { return null; }
    public void setCatalog(String catalog) {}
    public String getSchema() { return null; }
    public void setSchema(String schema) {}
    /**
     * Reported to callers that ask, but setHoldability and the holdability overloads of the
     * factory methods refuse every value, this one included.
     */
    public int getHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    public String nativeSQL(String sql) { return sql; }
    public int getNetworkTimeout() { return 0; }
    public void setClientInfo(String name, String value) {}
    public void setClientInfo(Properties properties) {}
    public String getClientInfo(String name) { return null; }
    public Properties getClientInfo() { return new Properties(); }
    public void setTransactionIsolation(int level) throws SQLException { throw SqlStates.unsupported("Transactions"); }
    public void rollback(Savepoint savepoint) throws SQLException { throw SqlStates.unsupported("Savepoints"); }
    public Savepoint setSavepoint() throws SQLException { throw SqlStates.unsupported("Savepoints"); }
    public Savepoint setSavepoint(String name) throws SQLException { throw SqlStates.unsupported("Savepoints"); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw SqlStates.unsupported("Savepoints"); }
    public void setHoldability(int holdability) throws SQLException { throw SqlStates.unsupported("setHoldability"); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw SqlStates.unsupported("Type maps"); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw SqlStates.unsupported("Type maps"); }
    public void setNetworkTimeout(Executor executor, int ms) throws SQLException { throw SqlStates.unsupported("setNetworkTimeout"); }
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException { throw SqlStates.unsupported("Holdability"); }
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException { throw SqlStates.unsupported("Holdability"); }
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw SqlStates.unsupported("Generated keys"); }
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw SqlStates.unsupported("Generated keys"); }
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw SqlStates.unsupported("Generated keys"); }
    public CallableStatement prepareCall(String sql) throws SQLException { throw SqlStates.unsupported("Stored procedures"); }
    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { throw SqlStates.unsupported("Stored procedures"); }
    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { throw SqlStates.unsupported("Stored procedures"); }
    public Clob createClob() throws SQLException { throw SqlStates.unsupported("createClob"); }
    public Blob createBlob() throws SQLException { throw SqlStates.unsupported("createBlob"); }
    public NClob createNClob() throws SQLException { throw SqlStates.unsupported("createNClob"); }
    public SQLXML createSQLXML() throws SQLException { throw SqlStates.unsupported("createSQLXML"); }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw SqlStates.unsupported("createArrayOf"); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw SqlStates.unsupported("createStruct"); }
    /**
     * Consistent with isWrapperFor answering false for every interface: there is no unwrap target.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { throw SqlStates.unsupported("Not a wrapper for " + iface.getName()); }
    public boolean isWrapperFor(Class<?> iface) { return false; }
}
