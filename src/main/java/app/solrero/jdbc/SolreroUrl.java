/*
 * Parses a driver URL of the form above into the server's base URL and typed connection settings.
 * The constructor splits off the query string, reads its key=value pairs into one Properties, lays
 * the driver's Properties over them, then reads each setting once into a final field. Unset
 * settings default to 10 seconds for connecting, 300 for requests, 0 for the gap, false for
 * strictNames and null for the text settings. number turns a setting into an int or raises an
 * SQLException; isLoopback is a separate host check.
 */
package app.solrero.jdbc;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Properties;

/**
 * A connection URL, {@code jdbc:solrero:https://host:port?key=value&...}, with its settings. The
 * URL's settings are read first and the Properties given to the driver take precedence over them.
 */
final class SolreroUrl {

    /**
     * The constructor drops this many characters from the front without comparing them, so it must
     * be given only URLs that begin with this prefix.
     */
    static final String PREFIX = "jdbc:solrero:";

    final String url;
    /**
     * Everything after the prefix up to the first '?': for jdbc:solrero:X?user=a it is X.
     */
    final String baseUrl;
    final String user;
    final String password;
    final Duration connectTimeout;
    final Duration requestTimeout;
    final boolean strictNames;
    final String align;
    final int locfMaxGapSecs;

    SolreroUrl(String url, Properties info) throws SQLException {
        this.url = url;
        String rest = url.substring(PREFIX.length());
        // Only the first '?' splits, so any later '?' stays inside a value.
        int query = rest.indexOf('?');
        Properties settings = new Properties();
        if (query >= 0) {
            // Values are taken as written, with no percent-decoding; a pair with no '=' or an
            // empty key is dropped, and a repeated key keeps its last value.
            for (String pair : rest.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    settings.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            rest = rest.substring(0, query);
        }
        if (info != null) {
            // Copies only the entries of info, not any defaults behind it, and overwrites URL
            // pairs with the same key.
            settings.putAll(info);
        }
        baseUrl = rest;
        user = settings.getProperty("user");
        password = settings.getProperty("password");
        connectTimeout = Duration.ofSeconds(number(settings, "connectTimeout", 10));
        requestTimeout = Duration.ofSeconds(number(settings, "requestTimeout", 300));
        // Only "true" in any letter case gives true; absent, empty or "yes" give false.
        strictNames = Boolean.parseBoolean(settings.getProperty("strictNames"));
        align = settings.getProperty("align");
        locfMaxGapSecs = number(settings, "locfMaxGapSecs", 0);
    }

    private static int number(Properties settings, String key, int defaultValue) throws SQLException {
        String value = settings.getProperty(key);
        try {
            // Surrounding spaces are allowed, so " 30 " gives 30, while "1.5" or an empty value
            // raise INVALID_ARGUMENT.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Setting " + key + " is not a whole number: " + value, SqlStates.INVALID_ARGUMENT);
        }
    }

    /** True for {@code localhost}, 127.0.0.0/8 and {@code ::1}; the host comes without brackets. */
    static boolean isLoopback(String host) {
        return host != null && (host.equalsIgnoreCase("localhost") || host.equals("::1")
                || host.matches("127(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}"));
    }
}
