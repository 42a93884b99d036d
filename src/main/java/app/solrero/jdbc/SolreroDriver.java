/*
 * Registers one instance with DriverManager when the class loads, turning a registration failure
 * into an ExceptionInInitializerError. connect returns null for a URL without the driver's prefix,
 * so DriverManager moves on to other drivers; otherwise it parses the URL and properties into
 * SolreroUrl and opens a SolreroConnection.
 */
package app.solrero.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/** The read-only JDBC driver for the SOLRERO SQL endpoint, for URLs {@code jdbc:solrero:...}. */
public final class SolreroDriver implements Driver {

    public static final String VERSION = "1.0.0";

    static {
        try {
            DriverManager.registerDriver(new SolreroDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A part of {@link #VERSION}: 0 is the major number, 1 the minor. */
    static int versionPart(int index) {
        // Splits on a literal dot, escaped because split takes a regular expression; with 1.0.0,
        // index 0 gives 1 and index 1 gives 0.
        return Integer.parseInt(VERSION.split("\\.")[index]);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? new SolreroConnection(new SolreroUrl(url, info)) : null;
    }

    public boolean acceptsURL(String url) { return url != null && url.startsWith(SolreroUrl.PREFIX); }
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
    public int getMajorVersion() { return versionPart(0); }
    public int getMinorVersion() { return versionPart(1); }
    public boolean jdbcCompliant() { return false; }
    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw SqlStates.unsupported("getParentLogger"); }
}
