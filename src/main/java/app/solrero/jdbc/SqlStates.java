package app.solrero.jdbc;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLNonTransientException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransientConnectionException;

/**
 * SQLSTATE vocabulary for the driver.
 *
 * <p>Tools branch on SQLSTATE and on the {@code SQLException} subclasses, so
 * failures are mapped onto the standard classes rather than a bare
 * {@code SQLException("...")}.
 */
public final class SqlStates {

    /** A JDBC construct or feature this driver does not implement. */
    public static final String FEATURE_NOT_SUPPORTED = "0A000";
    /** The supported subset of SQL rejected this statement. */
    public static final String SYNTAX_ERROR = "42601";
    /**
     * Mapped to SQLSyntaxErrorException by fromServer, like SYNTAX_ERROR.
     */
    public static final String UNDEFINED_TABLE = "42P01";
    public static final String UNDEFINED_COLUMN = "42703";
    /** A row value read where the cursor stands on no row. */
    public static final String INVALID_CURSOR_STATE = "24000";
    /** A parameter value the driver refused to put on the wire. */
    public static final String INVALID_ARGUMENT = "22023";
    /** A server-side ceiling truncated the result. */
    public static final String PROGRAM_LIMIT_EXCEEDED = "54000";
    /** The connection is read-only. */
    public static final String READ_ONLY_SQL_TRANSACTION = "25006";
    /**
     * In this class, used only to map server errors onto SQLNonTransientConnectionException.
     */
    public static final String CONNECTION_EXCEPTION = "08000";
    /** Failure before the connection was established. */
    public static final String CONNECTION_NOT_ESTABLISHED = "08001";
    public static final String CONNECTION_DOES_NOT_EXIST = "08003";
    /** The connection broke mid-stream. */
    public static final String CONNECTION_FAILURE = "08006";
    /**
     * Both this and INSUFFICIENT_PRIVILEGE map to SQLInvalidAuthorizationSpecException.
     */
    public static final String INVALID_AUTHORIZATION = "28000";
    public static final String INSUFFICIENT_PRIVILEGE = "42501";
    /** The statement was cancelled or timed out. */
    public static final String QUERY_CANCELED = "57014";

    private SqlStates() {
    }

    /** A JDBC construct this driver does not implement. */
    public static SQLFeatureNotSupportedException unsupported(String message) {
        return new SQLFeatureNotSupportedException(message, FEATURE_NOT_SUPPORTED);
    }

    /** A write attempted against the read-only connection. */
    public static SQLException readOnly(String action) {
        return new SQLNonTransientException(action
                + " is not supported: this connection is read-only. SOLRERO data is written"
                + " by gateways via the ingest API.", READ_ONLY_SQL_TRANSACTION);
    }

    /** An operation on a connection, statement, or result set after {@code close()}. */
    public static SQLException closed(String object) {
        return new SQLNonTransientConnectionException(object + " has been closed", CONNECTION_DOES_NOT_EXIST);
    }

    /** A cancelled statement. */
    public static SQLException cancelled(String message) {
        return cancelled(message, null);
    }

    /** A cancelled statement, carrying the cause if there is one. */
    public static SQLException cancelled(String message, Throwable cause) {
        // Shares SQLSTATE 57014 with timedOut. Callers tell a cancel from a timeout only by the
        // exception class.
        SQLException e = new SQLNonTransientException(message, QUERY_CANCELED);
        if (cause != null) {
            // initCause may be called at most once. The two-argument constructor sets no cause, so
            // this first call is allowed.
            e.initCause(cause);
        }
        return e;
    }

    /** A statement that timed out. */
    public static SQLTimeoutException timedOut(String message) {
        return timedOut(message, null);
    }

    /** A statement that timed out, carrying the cause if there is one. */
    public static SQLTimeoutException timedOut(String message, Throwable cause) {
        SQLTimeoutException e = new SQLTimeoutException(message, QUERY_CANCELED);
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }

    /** The connection broke mid-stream. */
    public static SQLTransientConnectionException connectionLost(String message, Throwable cause) {
        // Transient: a connection lost mid-stream. connectionFailed reports a connection never
        // established as non-transient.
        SQLTransientConnectionException e = new SQLTransientConnectionException(message, CONNECTION_FAILURE);
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }

    /** Failure to establish the connection, carrying the cause if there is one. */
    public static SQLNonTransientConnectionException connectionFailed(String message, Throwable cause) {
        SQLNonTransientConnectionException e = new SQLNonTransientConnectionException(message, CONNECTION_NOT_ESTABLISHED);
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }

    /**
     * Map a SQLSTATE carried by a server error frame onto the matching exception class.
     *
     * <p>Unknown states fall back to a plain {@link SQLException} that still carries the SQLSTATE.
     */
    public static SQLException fromServer(String sqlState, String message) {
        // With no state, the exception carries a null SQLSTATE instead of an empty string.
        if (sqlState == null || sqlState.isEmpty()) {
            return new SQLException(message);
        }
        switch (sqlState) {
            case FEATURE_NOT_SUPPORTED:
                return new SQLFeatureNotSupportedException(message, sqlState);
            case SYNTAX_ERROR:
            case UNDEFINED_TABLE:
            case UNDEFINED_COLUMN:
                return new SQLSyntaxErrorException(message, sqlState);
            case INVALID_ARGUMENT:
                return new SQLDataException(message, sqlState);
            case QUERY_CANCELED:
                // A 57014 from the server always surfaces as SQLTimeoutException, even when the
                // server means a cancellation.
                return new SQLTimeoutException(message, sqlState);
            case CONNECTION_FAILURE:
                return new SQLTransientConnectionException(message, sqlState);
            case CONNECTION_NOT_ESTABLISHED:
            case CONNECTION_DOES_NOT_EXIST:
            case CONNECTION_EXCEPTION:
                return new SQLNonTransientConnectionException(message, sqlState);
            case INSUFFICIENT_PRIVILEGE:
            case INVALID_AUTHORIZATION:
                return new SQLInvalidAuthorizationSpecException(message, sqlState);
            case READ_ONLY_SQL_TRANSACTION:
            case PROGRAM_LIMIT_EXCEEDED:
                return new SQLNonTransientException(message, sqlState);
            default:
                // The server's SQLSTATE is preserved so tools can still branch on it.
                return new SQLException(message, sqlState);
        }
    }
}
