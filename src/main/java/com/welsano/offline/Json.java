/*
 * A small JSON reader and writer. parseMap runs a recursive-descent Parser over the whole text and
 * returns only a top-level object. write walks maps, lists, byte arrays and scalars recursively
 * into one StringBuilder. asLong and asStr read parsed values with a fallback default. asMap and
 * asList hand back the same instances, so edits made through them change the parsed tree.
 */
package com.welsano.offline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Minimal JSON: parses into Long/Double/Boolean/String/null and insertion-ordered maps and lists. */
public final class Json {

    private Json() {}

    public static Map<String, Object> parseMap(String text) {
        Parser p = new Parser(text);
        p.ws();
        Object v = p.value();
        p.ws();
        // Only whitespace may follow the value, so text such as {"a":1}x fails here with the
        // offset of the x instead of dropping the tail.
        if (p.pos != text.length()) throw p.fail("trailing text");
        Map<String, Object> m = asMap(v);
        // A top-level array, string, number or null parses fully and is then rejected, e.g. [1]
        // fails as object expected.
        if (m == null) throw p.fail("object expected");
        return m;
    }

    /** Writes any value as JSON; objects it does not know are written as strings. */
    public static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    public static long asLong(Object o, long def) {
        // Any Number, Double included, is truncated by longValue, so 2.9 gives 2; null, booleans,
        // maps and lists give def.
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof String) {
            try {
                // Surrounding spaces are trimmed, so " 42 " gives 42, while "4.2", "abc" or a
                // value past the long range gives def.
                return Long.parseLong(((String) o).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static String asStr(Object o, String def) {
        return o instanceof String ? (String) o : def;
    }

    /** The same map (not a copy), or null for a non-map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    /** The same list (not a copy), or null for a non-list. */
    @SuppressWarnings("unchecked")
    public static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : null;
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            str(sb, (String) v);
        } else if (v instanceof Number || v instanceof Boolean) {
            // Numbers and booleans use their own toString, so Long 5 writes 5, Double 2.0 writes
            // 2.0 and TRUE writes true.
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                // Keys go through String.valueOf, so a non-string key is written as its text and a
                // null key as the quoted word null.
                str(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) sb.append(',');
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else if (v instanceof byte[]) {
            // raw bytes as a list of numbers
            sb.append('[');
            byte[] b = (byte[]) v;
            // Masking with 0xFF writes each signed byte as 0 to 255, so bytes -1 and 16 write
            // [255,16], which parses back as a list of Longs.
            for (int i = 0; i < b.length; i++) sb.append(i > 0 ? "," : "").append(b[i] & 0xFF);
            sb.append(']');
        } else {
            // Any other object is written as its quoted toString, so parsing the output back
            // yields a String.
            str(sb, String.valueOf(v));
        }
    }

    private static void str(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    /**
     * Reads one string with pos as its only state; each method leaves pos just past what it
     * consumed.
     */
    private static final class Parser {
        final String s;
        int pos;

        Parser(String s) { this.s = s; }

        /**
         * Builds the error without throwing it, so callers write throw fail(...); the message
         * carries the current offset.
         */
        IllegalArgumentException fail(String what) {
            return new IllegalArgumentException("json: " + what + " at " + pos);
        }

        /**
         * Character.isWhitespace accepts more than JSON's four whitespace characters, so other
         * whitespace between tokens is skipped too.
         */
        void ws() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        Object value() {
            if (pos >= s.length()) throw fail("value expected");
            char c = s.charAt(pos);
            if (c == '{') {
                pos++;
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                ws();
                // An object that closes right after optional whitespace, such as { }, returns
                // empty without entering the member loop.
                if (peek('}')) return m;
                do {
                    ws();
                    // Each member must start with a quoted key; this also rejects a trailing
                    // comma, since {"a":1,} reaches the closing brace here.
                    if (pos >= s.length() || s.charAt(pos) != '"') throw fail("key expected");
                    String k = string();
                    ws();
                    expect(':');
                    ws();
                    // A repeated key keeps its first position in the LinkedHashMap but takes the
                    // later value, so {"a":1,"a":2} gives a=2.
                    m.put(k, value());
                    ws();
                } while (peek(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                pos++;
                List<Object> l = new ArrayList<Object>();
                ws();
                if (peek(']')) return l;
                do {
                    ws();
                    l.add(value());
                    ws();
                } while (peek(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            // Literals are matched by prefix only, so truex yields true and then fails on the x at
            // the next expected character or the trailing check.
            if (s.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
            if (s.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
            if (s.startsWith("null", pos)) { pos += 4; return null; }
            int start = pos;
            boolean real = false;
            // Collects any run of these characters and leaves validation to valueOf, so 1-2 is
            // scanned whole and then fails as a bad number.
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
                // A dot or exponent anywhere makes a Double, e.g. 1e3 gives 1000.0, while 12 stays
                // a Long; 9223372036854775808 is past the long range and fails as a bad number.
                if (".eE".indexOf(s.charAt(pos)) >= 0) real = true;
                pos++;
            }
            if (start == pos) throw fail("unexpected '" + c + "'");
            String num = s.substring(start, pos);
            try {
                return real ? (Object) Double.valueOf(num) : (Object) Long.valueOf(num);
            } catch (NumberFormatException e) {
                throw fail("bad number " + num);
            }
        }

        /**
         * Consumes the character only on a match, so a loop can test for a comma or closing
         * bracket and step past it in one call.
         */
        boolean peek(char c) {
            if (pos < s.length() && s.charAt(pos) == c) { pos++; return true; }
            return false;
        }

        void expect(char c) {
            if (!peek(c)) throw fail("'" + c + "' expected");
        }

        String string() {
            // Skips the opening quote, which both callers have already checked.
            pos++;
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= s.length()) throw fail("unterminated string");
                char c = s.charAt(pos++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (pos >= s.length()) throw fail("bad escape");
                char e = s.charAt(pos++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (pos + 4 > s.length()) throw fail("bad escape");
                        // Takes exactly four hex digits as one UTF-16 unit; a non-hex digit throws
                        // parseInt's NumberFormatException, an IllegalArgumentException without
                        // the offset.
                        sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    // Any other escaped character stands for itself, so an escaped quote,
                    // backslash or slash yields that character.
                    default: sb.append(e);
                }
            }
        }
    }
}
