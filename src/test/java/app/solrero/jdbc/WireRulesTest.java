/*
 * Tests the rules beneath the JDBC calls, with no server involved. SqlTemplate must find only the
 * bare ? markers and render bound values as SQL literals. NdjsonCursor, reading fixed text through
 * Transport.literal, must treat a stream that ends without its end frame as a lost connection.
 */
package app.solrero.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.sql.Time;
import org.junit.jupiter.api.Test;

/** The rules under the jobs: the SQL template and the cursor's framing. */
class WireRulesTest {

    @Test
    void onlyBareMarkersSplitTheTemplate() throws SQLException {
        // Markers inside a string, an escape string, a quoted name, dollar-quoted text, a line
        // comment and a nested block comment do not count; only the two after WHERE do.
        String sql = "SELECT '?', E'\\'?', \"a?\", $t$?$t$ -- ?\n /* ? /* ? */ ? */ FROM t WHERE a = ? AND b = ?";
        SqlTemplate template = SqlTemplate.parse(sql);
        assertEquals(2, template.parameterCount());
        // The text is bound with its quote doubled and the number is written bare; the rest of the
        // SQL stays unchanged.
        assertEquals(sql.replace("a = ? AND b = ?", "a = 'it''s' AND b = 2"),
                template.render(new Object[] {"it's", 2}, new boolean[] {true, true}));
        assertEquals("22023", assertThrows(SQLException.class, () -> SqlTemplate.literal(Double.NaN)).getSQLState());
        assertEquals("0A000", assertThrows(SQLException.class, () -> SqlTemplate.literal(new Time(0))).getSQLState());
    }

    @Test
    void streamEndingWithoutEndFrameIsALostConnection() throws SQLException {
        // The blank line between frames is tolerated, and the number 1 is read back as a Long.
        NdjsonCursor cursor = new NdjsonCursor(Transport.literal("{\"type\":\"schema\",\"columns\":[{\"name\":\"a\"}]}\n\n"
                + "{\"type\":\"rows\",\"data\":[[1]]}\n"), null);
        assertEquals(1L, cursor.nextRow().get(0));
        assertEquals("08006", assertThrows(SQLException.class, cursor::nextRow).getSQLState());
    }
}
