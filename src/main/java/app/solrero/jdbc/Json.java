/*
 * Reads and quotes JSON. parseObject walks the text once with a single position, building maps in
 * member order as well as lists, strings, booleans and null. A number of up to 18 digits with an
 * optional minus becomes a Long, and every other number a Double. quote wraps a string in double
 * quotes, escaping quotes, backslashes and control characters.
 */
package app.solrero.jdbc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON as it travels: string literals out; objects in, integers as Long and other numbers as Double. */
final class Json {

    private final String text;
    /**
     * The offset of the next unread character; every helper advances it, and fault reports it.
     */
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder(s.length() + 2).append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else {
                // Control characters are written as a backslash, a u and four hex digits, so a tab
                // (code 9) becomes u0009 after the backslash. Every other character, non-ASCII
                // included, passes through unchanged.
                out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return out.append('"').toString();
    }

    /** @throws IllegalArgumentException naming the fault, on malformed text or text that is no object */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(String text) {
        Json json = new Json(text);
        json.skipSpace();
        // Peeks without consuming, so that value() below takes the brace itself.
        if (json.peek() != '{') {
            throw json.fault("expected a JSON object");
        }
        Object value = json.value();
        json.skipSpace();
        // Rejects any non-space text that follows the object, such as a second object.
        if (json.pos < text.length()) {
            throw json.fault("unexpected text after the object");
        }
        return (Map<String, Object>) value;
    }

    private Object value() {
        if (next('{')) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            if (!next('}')) {
                do {
                    if (!next('"')) {
                        throw fault("expected a member name");
                    }
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (next(','));
                expect('}');
            }
            return map;
        }
        if (next('[')) {
            List<Object> list = new ArrayList<Object>();
            if (!next(']')) {
                do {
                    list.add(value());
                } while (next(','));
                expect(']');
            }
            return list;
        }
        if (next('"')) {
            return string();
        }
        // String.valueOf turns the entries into true, false and null, so the null entry matches
        // the literal null and returns it.
        for (Object word : new Object[] {Boolean.TRUE, Boolean.FALSE, null}) {
            if (text.startsWith(String.valueOf(word), pos)) {
                pos += String.valueOf(word).length();
                return word;
            }
        }
        int start = pos;
        // Collects the longest run of number characters without checking their order. Long or
        // Double parsing then rejects a bad run. An empty run, which any unexpected character
        // yields, becomes the expected-a-value fault.
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        String number = text.substring(start, pos);
        try {
            // The 18-digit limit keeps every match within the long range. For example, 123 and -5
            // give Longs, while 1.5, 1e3 and a 19-digit integer give Doubles.
            return number.matches("-?\\d{1,18}") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        } catch (NumberFormatException e) {
            throw fault("expected a value");
        }
    }

    /** The rest of a string whose opening quote has been read. */
    private String string() {
        StringBuilder out = new StringBuilder();
        // A raw control character is refused. The NUL that peek returns past the end also lands
        // there, which is how an unterminated string is caught.
        for (char c = peek(); c != '"'; c = peek()) {
            pos++;
            if (c < 0x20) {
                throw fault("unterminated string or control character in a string");
            }
            if (c == '\\') {
                char e = peek();
                int simple = "\"\\/bfnrt".indexOf(e);
                if (simple >= 0) {
                    c = "\"\\/\b\f\n\r\t".charAt(simple);
                } else if (e == 'u' && text.substring(pos + 1, Math.min(pos + 5, text.length())).matches("[0-9a-fA-F]{4}")) {
                    c = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16);
                    pos += 4;
                } else {
                    throw fault("bad escape");
                }
                pos++;
            }
            out.append(c);
        }
        pos++;
        return out.toString();
    }

    /** The character at the position, NUL past the end (which no rule accepts). */
    private char peek() {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void skipSpace() {
        while (Character.isWhitespace(peek())) {
            pos++;
        }
    }

    /** Skips white space, then takes the character if it is the one given. */
    private boolean next(char c) {
        skipSpace();
        if (peek() == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!next(c)) {
            throw fault("expected '" + c + "'");
        }
    }

    private IllegalArgumentException fault(String what) {
        return new IllegalArgumentException("Malformed JSON at offset " + pos + ": " + what);
    }
}
