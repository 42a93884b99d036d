/*
 * Exercises the driver end to end through DriverManager against a SqlEndpointStub server built
 * from a seed script. One server and one authenticated connection are opened before all tests and
 * closed after them, and every test except isValidFollowsTheServer queries the seed data through
 * that shared connection. The row counts asserted depend on that data, so the attempt to delete
 * from readings is expected to fail with 25006 rather than empty the table. Errors are checked by
 * their SQLSTATE, whether they come from executing a statement or later, while reading its rows.
 */
package app.solrero.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The driver's jobs, through DriverManager against the stand-in endpoint. */
class SolreroDriverTest {

    private static HttpServer stub;
    private static Connection connection;

    @BeforeAll
    static void connect() throws Exception {
        // Port 0 lets the system choose a free port, read back from getAddress(). The last
        // argument is the only Authorization header the server accepts, so the user and password
        // passed below must produce exactly it.
        stub = SqlEndpointStub.start(0, "stubs/seed.sql", "Bearer alice.s3");
        connection = DriverManager.getConnection("jdbc:solrero:http://127.0.0.1:" + stub.getAddress().getPort(), "alice", "s3");
    }

    @AfterAll
    static void stop() throws SQLException {
        // The connection is closed before the server stops, while its server can still be reached.
        connection.close();
        stub.stop(0);
    }

    /** The first column of each row, as text. */
    private static List<String> firsts(ResultSet result) throws SQLException {
        // Drains the result set, so it is used up afterwards. An error raised by next() passes
        // through to the caller, which is how the tests catch failures that arrive while rows
        // stream.
        List<String> values = new ArrayList<String>();
        while (result.next()) {
            values.add(result.getString(1));
        }
        return values;
    }

    @Test
    void queryReadsTypedValuesByLabelAndIndex() throws Exception {
        ResultSet result = connection.createStatement().executeQuery("SELECT * FROM readings WHERE site = 'south' ORDER BY ts");
        // Column order is ts, site, reading, and labels are matched regardless of case, so "TS"
        // reads ts.
        assertEquals("site", result.getMetaData().getColumnName(2));
        assertEquals(Types.TIMESTAMP, result.getMetaData().getColumnType(1));
        assertTrue(result.next());
        assertEquals(Timestamp.from(Instant.parse("2026-03-01T12:00:00Z")), result.getTimestamp("TS"));
        assertEquals("south", result.getString(2));
        assertEquals(18, result.getInt("reading"));
        assertTrue(result.next());
        // getDouble gives 0.0 for SQL NULL, so only wasNull tells this null reading apart from a
        // real zero.
        assertEquals(0.0, result.getDouble(3));
        assertTrue(result.wasNull());
        assertEquals(SqlStates.UNDEFINED_COLUMN, assertThrows(SQLException.class, () -> result.getString("nope")).getSQLState());
    }

    @Test
    void maxRowsWarnsOfTruncation() throws Exception {
        Statement statement = connection.createStatement();
        // The table holds six rows (see the timeout test), so a limit of 2 cuts the result short,
        // and the driver must report that as a warning.
        statement.setMaxRows(2);
        ResultSet result = statement.executeQuery("SELECT * FROM readings");
        assertEquals(2, firsts(result).size());
        assertEquals(SqlStates.PROGRAM_LIMIT_EXCEEDED, result.getWarnings().getSQLState());
    }

    @Test
    void failuresCarryTheirSqlState() throws Exception {
        Statement statement = connection.createStatement();
        assertEquals("42S02", assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM nope")).getSQLState());
        // X - 150 is zero only at row 150, so executeQuery succeeds and the division error 22012
        // surfaces only while the rows are read.
        ResultSet failing = statement.executeQuery("SELECT 10 / (\"X\" - 150) FROM system_range(1, 300)");
        assertEquals("22012", assertThrows(SQLException.class, () -> firsts(failing)).getSQLState());
        assertEquals("25006", assertThrows(SQLException.class, () -> statement.executeUpdate("DELETE FROM readings")).getSQLState());
        String url = "jdbc:solrero:http://localhost:" + stub.getAddress().getPort();
        // The lambda covers getConnection and the first query, so the rejected credentials may be
        // reported by either step.
        assertThrows(SQLInvalidAuthorizationSpecException.class,
                () -> DriverManager.getConnection(url, "alice", "wrong").createStatement().executeQuery("SELECT 1"));
        // Only getConnection runs here, so the unreachable host must be reported at connect time
        // with 08001.
        assertEquals("08001", assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:solrero:http://solrero.example:8080")).getSQLState());
    }

    @Test
    void isValidFollowsTheServer() throws Exception {
        // A null authorization lets this server accept requests without credentials.
        HttpServer own = SqlEndpointStub.start(0, "stubs/seed.sql", null);
        Connection other = DriverManager.getConnection("jdbc:solrero:http://localhost:" + own.getAddress().getPort());
        assertTrue(other.isValid(2));
        own.stop(0);
        assertFalse(other.isValid(2));
    }

    @Test
    void preparedStatementBindsValues() throws Exception {
        PreparedStatement statement = connection.prepareStatement("SELECT site FROM readings WHERE site = ? AND ts >= ?");
        statement.setString(1, "north");
        statement.setTimestamp(2, Timestamp.from(Instant.parse("2026-03-01T12:05:00Z")));
        // The seed holds two north rows at or after the bound time.
        assertEquals(List.of("north", "north"), firsts(statement.executeQuery()));
        // The embedded quote must be escaped when the value is bound; the seed holds a site with
        // this name.
        statement.setString(1, "it's");
        assertEquals(List.of("it's"), firsts(statement.executeQuery()));
        statement.clearParameters();
        // After clearParameters both markers are unbound, which fails at execution with 22023.
        assertEquals("22023", assertThrows(SQLException.class, statement::executeQuery).getSQLState());
    }

    @Test
    void queryTimeoutStopsALongQueryAndNoLaterOne() throws Exception {
        Statement statement = connection.createStatement();
        statement.setQueryTimeout(1);
        long start = System.nanoTime();
        // The query sleeps 4000 ms. The timeout shows up at next() rather than at executeQuery,
        // and the 3-second bound proves the query was stopped well before the sleep ended.
        ResultSet sleeping = statement.executeQuery("SELECT sleep(4000)");
        assertThrows(SQLTimeoutException.class, sleeping::next);
        assertTrue(System.nanoTime() - start < 3_000_000_000L);
        // The same statement still runs later queries after a timeout.
        assertEquals(6, firsts(statement.executeQuery("SELECT site FROM readings")).size());
        statement.setQueryTimeout(0);
        // The 1500 ms sleep exceeds the earlier 1-second limit, so it returning one row proves
        // that 0 lifted the limit.
        assertEquals(1, firsts(statement.executeQuery("SELECT sleep(1500)")).size());
    }

    @Test
    void cancelFromAnotherThreadStopsTheQuery() throws Exception {
        Statement statement = connection.createStatement();
        // With 10000 rows, many are still unread after the first row when the cancel arrives.
        ResultSet result = statement.executeQuery("SELECT * FROM system_range(1, 10000)");
        assertTrue(result.next());
        Executors.newSingleThreadExecutor().submit(() -> {
            statement.cancel();
            return null;
        }).get();
        SQLException e = assertThrows(SQLException.class, () -> firsts(result));
        assertEquals("57014", e.getSQLState());
        // A cancel must give 57014 and must not be reported as a timeout.
        assertFalse(e instanceof SQLTimeoutException);
    }

    @Test
    void metaDataListsTablesAndColumns() throws Exception {
        DatabaseMetaData meta = connection.getMetaData();
        ResultSet tables = meta.getTables(null, "public", "read%", new String[] {"TABLE"});
        assertTrue(tables.next());
        assertEquals("readings", tables.getString("TABLE_NAME"));
        assertFalse(tables.next());
        assertFalse(meta.getTables(null, null, "nope%", null).next());
        ResultSet columns = meta.getColumns(null, null, "readings", null);
        List<String> seen = new ArrayList<String>();
        while (columns.next()) {
            seen.add(columns.getString("COLUMN_NAME") + " " + columns.getInt("DATA_TYPE") + " " + columns.getInt("NULLABLE"));
        }
        // 93 is Types.TIMESTAMP and 1111 is Types.OTHER; NULLABLE 0 is columnNoNulls and 1 is
        // columnNullable.
        assertEquals(List.of("ts 93 0", "site 1111 0", "reading 1111 1"), seen);
    }
}
