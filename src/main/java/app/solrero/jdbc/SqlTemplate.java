/*
 * Splits a SQL string once into literal fragments around each ? marker, so n markers give n + 1
 * fragments. A ? is a marker only outside quoted strings, E'...' escape strings, double-quoted
 * identifiers, line comments, nested block comments and $tag$ dollar-quoted literals. Everything
 * else is copied into the fragments unchanged. render then places one converted literal between
 * each pair of fragments. literal emits numbers bare and temporal values as UTC text, and wraps
 * strings in quotes with each apostrophe doubled.
 */
package app.solrero.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * A SQL statement parsed once into literal fragments separated by parameter markers.
 */
final class SqlTemplate {

    /**
     * Second precision in UTC, so any fractional seconds of a timestamp are dropped from the
     * rendered literal.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    /**
     * Never empty, because parse always adds the trailing fragment; parameterCount relies on this.
     */
    private final List<String> parts;

    private SqlTemplate(List<String> parts) {
        this.parts = parts;
    }

    static SqlTemplate parse(String sql) {
        List<String> parts = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        // At most one of these lexical modes is active at a time, since the if-chain below checks
        // them in order and enters only the first that holds.
        boolean inString = false;
        boolean backslashEscapes = false;
        boolean inQuotedIdentifier = false;
        boolean inLineComment = false;
        int blockCommentDepth = 0;
        String dollarTag = null; // null outside a $tag$ ... $tag$ literal

        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);

            if (dollarTag != null) { // copy verbatim until the matching tag
                // The exact opening tag closes the literal; for $fn$ ... $fn$, the index skips
                // past the whole closing tag, so a ? inside stays literal text.
                if (sql.startsWith(dollarTag, i)) {
                    current.append(dollarTag);
                    i += dollarTag.length() - 1;
                    dollarTag = null;
                } else {
                    current.append(c);
                }
            } else if (inString) { // SQL-standard literal: '' is a quote; E'' strings add backslash escapes
                current.append(c);
                // In an E-string a backslash consumes the next character, so in E'it\'s' the
                // escaped quote does not end the string.
                if (backslashEscapes && c == '\\' && i + 1 < sql.length()) {
                    current.append(sql.charAt(i + 1));
                    i++;
                } else if (c == '\'') {
                    // A doubled quote stays inside the literal: 'it''s' is one string, not two.
                    if (i + 1 < sql.length() && sql.charAt(i + 1) == '\'') {
                        current.append('\'');
                        i++;
                    } else {
                        inString = false;
                        backslashEscapes = false;
                    }
                }
            } else if (inQuotedIdentifier) {
                current.append(c);
                if (c == '"') {
                    // A doubled double quote is an escaped quote inside the identifier and does
                    // not close it.
                    if (i + 1 < sql.length() && sql.charAt(i + 1) == '"') {
                        current.append('"');
                        i++;
                    } else {
                        inQuotedIdentifier = false;
                    }
                }
            } else if (inLineComment) {
                current.append(c);
                // A line comment ends at the newline, so a ? after -- on the same line is not a
                // marker.
                if (c == '\n') {
                    inLineComment = false;
                }
            } else if (blockCommentDepth > 0) {
                current.append(c);
                if (c == '*' && i + 1 < sql.length() && sql.charAt(i + 1) == '/') {
                    current.append('/');
                    i++;
                    blockCommentDepth--;
                } else if (c == '/' && i + 1 < sql.length() && sql.charAt(i + 1) == '*') {
                    current.append('*');
                    i++;
                    blockCommentDepth++;
                }
            } else {
                if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
                    inLineComment = true;
                    current.append("--");
                    i++;
                    continue;
                }
                if (c == '/' && i + 1 < sql.length() && sql.charAt(i + 1) == '*') {
                    blockCommentDepth++;
                    current.append("/*");
                    i++;
                    continue;
                }
                // A $ after an identifier character belongs to that identifier, as in a$b, and
                // cannot open a dollar quote.
                if (c == '$' && (i == 0 || !isIdentifierChar(sql.charAt(i - 1)))) {
                    String tag = dollarTagAt(sql, i);
                    if (tag != null) {
                        dollarTag = tag;
                        current.append(tag);
                        i += tag.length() - 1;
                        continue;
                    }
                }
                switch (c) {
                    case '\'':
                        inString = true;
                        current.append(c);
                        break;
                    case 'e':
                    case 'E':
                        // E'...' or e'...' opens an escape string, unless the letter
                        // is the tail of an identifier.
                        if (i + 1 < sql.length() && sql.charAt(i + 1) == '\''
                                && (i == 0 || !isIdentifierChar(sql.charAt(i - 1)))) {
                            inString = true;
                            backslashEscapes = true;
                            current.append(c).append('\'');
                            i++;
                        } else {
                            current.append(c);
                        }
                        break;
                    case '"':
                        inQuotedIdentifier = true;
                        current.append(c);
                        break;
                    case '?':
                        // The ? itself is not copied; the fragment before it is closed and a new
                        // one begins.
                        parts.add(current.toString());
                        current.setLength(0);
                        break;
                    default:
                        current.append(c);
                }
            }
        }
        // Added even when empty, so "a = ?" yields the fragments "a = " and "" and a parameter
        // count of 1.
        parts.add(current.toString());
        return new SqlTemplate(parts);
    }

    /** Characters that continue an identifier; a dollar-quote or E-prefix can't begin after one. */
    private static boolean isIdentifierChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /** The {@code $tag$} opener at {@code start}, or {@code null} if it is not a dollar-quote. */
    private static String dollarTagAt(String sql, int start) {
        // Scans from just after the $ to the next $. Each character must be a letter, digit or
        // underscore, and the first may not be a digit. So $tag$ returns "$tag$", $$ returns "$$",
        // $5 returns null, and a tag with no closing $ returns null.
        int i = start + 1;
        while (i < sql.length() && sql.charAt(i) != '$') {
            char c = sql.charAt(i);
            // A tag is an identifier; a digit can't lead one, so "$5" is not a tag.
            if (!((Character.isLetterOrDigit(c) || c == '_') && !(i == start + 1 && Character.isDigit(c)))) {
                return null;
            }
            i++;
        }
        return i < sql.length() ? sql.substring(start, i + 1) : null;
    }

    int parameterCount() {
        // For "a = ? and b = ?" there are three fragments, so the count is 2.
        return parts.size() - 1;
    }

    /** Splices bound values between the fragments. Every parameter must have been set. */
    String render(Object[] values, boolean[] set) throws SQLException {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            out.append(parts.get(i));
            if (i < parameterCount()) {
                // A null set array or one shorter than the parameter count counts as unset; the
                // message reports the one-based position.
                if (set == null || i >= set.length || !set[i]) {
                    throw new SQLException("Parameter " + (i + 1) + " was never set",
                            SqlStates.INVALID_ARGUMENT);
                }
                out.append(literal(values[i]));
            }
        }
        return out.toString();
    }

    /** Renders a value as a SQL literal. */
    static String literal(Object value) throws SQLException {
        // NULL is emitted unquoted, as a keyword.
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? "TRUE" : "FALSE";
        }
        if (value instanceof Byte || value instanceof Short
                || value instanceof Integer || value instanceof Long) {
            return value.toString();
        }
        if (value instanceof Float || value instanceof Double) {
            double d = ((Number) value).doubleValue();
            // NaN and infinities have no SQL literal form, so they are refused rather than written
            // out.
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new SQLException("Cannot bind a non-finite number (" + d + ")", SqlStates.INVALID_ARGUMENT);
            }
            return value.toString();
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation: a BigDecimal of 1E+3 renders as 1000.
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof BigInteger) {
            return value.toString();
        }
        // java.sql.Timestamp/Time/Date subclass java.util.Date, so dispatch on the
        // specific type first.
        if (value instanceof Timestamp) {
            return quote(TIMESTAMP_FORMAT.format(((Timestamp) value).toInstant()));
        }
        if (value instanceof Time) {
            // JDBC's TIME is a time-of-day with no date.
            throw SqlStates.unsupported("TIME has no meaning in a time-series without a date");
        }
        if (value instanceof Date) {
            // A java.sql.Date renders as its local date only, in yyyy-MM-dd form, with no time
            // part.
            return quote(((Date) value).toLocalDate().toString());
        }
        if (value instanceof java.util.Date) {
            // A plain java.util.Date is read through its epoch milliseconds and formatted in UTC
            // like a Timestamp.
            return quote(TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(((java.util.Date) value).getTime())));
        }
        if (value instanceof Instant) {
            return quote(TIMESTAMP_FORMAT.format((Instant) value));
        }
        if (value instanceof OffsetDateTime) {
            return quote(TIMESTAMP_FORMAT.format(((OffsetDateTime) value).toInstant()));
        }
        if (value instanceof LocalDateTime) {
            // No zone was named, so it is read as UTC.
            return quote(TIMESTAMP_FORMAT.format(((LocalDateTime) value).toInstant(ZoneOffset.UTC)));
        }
        if (value instanceof LocalDate) {
            return quote(((LocalDate) value).toString());
        }
        // Any CharSequence, not only String, is bound as a quoted string.
        if (value instanceof CharSequence) {
            return quote(value.toString());
        }
        // Any other type is refused with a feature-not-supported error instead of being rendered
        // through toString.
        throw SqlStates.unsupported("Cannot bind a value of type "
                + value.getClass().getName() + " as a SQL literal");
    }

    /**
     * Only the apostrophe is doubled, so it's becomes 'it''s'; no other character is altered.
     */
    private static String quote(String s) {
        StringBuilder out = new StringBuilder(s.length() + 2).append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                out.append("''");
            } else {
                out.append(c);
            }
        }
        return out.append('\'').toString();
    }
}
