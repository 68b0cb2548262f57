/*
 * Reads and writes a length-prefixed binary message format whose layout comes from a Schema.
 * decode walks a buffer message by message: decodeOne parses the header (service and type tags, a
 * flag word, size, optional fields, request id, result tags, id list), finds the class and hands
 * the body to readStruct, which reads tagged attributes until a two-space terminator and fills in
 * schema defaults. encode0 goes the other way, writing the body first with writeStruct and then
 * wrapping it in a header from build, whose size field is patched in last. All integers are
 * little-endian.
 */
package com.welsano.offline;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Binary message codec driven by {@link Schema}.
 */
public final class Codec {

    private final Schema schema;
    /**
     * Records "Class.attr" keys already warned about by warnOmit; synchronized because one Codec
     * may encode on several threads.
     */
    private final Set<String> omitSeen = Collections.synchronizedSet(new HashSet<String>());

    public Codec(Schema schema) { this.schema = schema; }

    public Schema schema() { return schema; }

    // ------------------------------------------------------------------
    // Decode
    // ------------------------------------------------------------------

    /** Decode one or more length-delimited messages. Messages with no known
     *  class are returned with {@code error} set. */
    public List<Msg> decode(byte[] buf) {
        List<Msg> out = new ArrayList<Msg>();
        int pos = 0;
        // Each call returns the end of the message it read, which is at least the seven header
        // bytes already read, so the loop always advances.
        while (pos < buf.length) {
            pos = decodeOne(buf, pos, out);
        }
        return out;
    }

    private int decodeOne(byte[] buf, int start, List<Msg> out) {
        ByteReader r = new ByteReader(buf, start);
        Msg m = new Msg();
        m.svc = r.tag();
        m.type = r.tag();
        int flags = r.u16();
        // The low two bits give the kind; bit 4 selects a 4-byte size, bits 8 and 128 mark skipped
        // fields, bit 16 an extra u32, bit 64 a 4-byte id count.
        int kind = flags & 3;
        if (kind == 3) throw new CodecException("invalid kind at " + start);
        long size = (flags & 4) != 0 ? r.u32() : r.u8();
        // The declared size covers the whole message, so it cannot be smaller than the header
        // bytes read so far or run past the buffer.
        if (size < r.pos - start || start + size > buf.length) {
            throw new CodecException("bad message size " + size + " at " + start);
        }
        int end = (int) (start + size);
        if ((flags & 8) != 0) { r.need(4); r.pos += 4; } // skipped field
        if ((flags & 16) != 0) m.extra = r.u32();
        if ((flags & 128) != 0) { r.need(10); r.pos += 10; } // skipped field
        // Kinds 0 and 1 carry a 32-bit request id.
        if (kind < 2) m.reqId = r.u32();
        String cat = "", val = "";
        if (kind == Schema.RESPONSE) { cat = r.tag(); val = r.tag(); }
        long nids = (flags & 64) != 0 ? r.u32() : r.u8();
        // Each id takes four bytes, so a count whose ids could not fit in the buffer is rejected
        // before the array is allocated.
        if (nids * 4 > buf.length) throw new CodecException("bad id count");
        m.ids = new long[(int) nids];
        for (int i = 0; i < nids; i++) m.ids[i] = r.u32();

        // The class is chosen by service, type, kind and the two result tags joined together.
        Schema.Cls cls = schema.lookup(m.svc, m.type, kind, cat + val);
        if (cls == null) {
            m.error = "unknown message " + m.svc + "/" + m.type + " kind " + kind + " result " + cat + val;
            m.cat = cat; m.val = val;
            out.add(m);
            // The body is skipped by resuming at the declared end, so later messages in the buffer
            // still decode.
            return end;
        }
        m.cls = cls.name;
        m.cat = cat; m.val = val;
        try {
            m.attrs = readStruct(r, cls);
            // The reader is bounded by the whole buffer rather than by this message, so a body
            // that ends early or overruns into the next message shows up here.
            if (r.pos != end) {
                throw new CodecException("size mismatch " + (r.pos - start) + " != " + size);
            }
        } catch (RuntimeException e) {
            // Keep the message with an error and empty attributes.
            m.error = cls.name + ": " + e.getMessage();
            m.attrs = new LinkedHashMap<String, Object>();
        }
        out.add(m);
        return end;
    }

    private Map<String, Object> readStruct(ByteReader r, Schema.Cls cls) {
        Map<String, Object> attrs = new LinkedHashMap<String, Object>();
        for (;;) {
            String tag = r.tag();
            // A two-space tag ends the struct; every other tag must belong to this class and
            // appear at most once.
            if (tag.equals("  ")) break;
            Schema.Attr a = cls.byTag.get(tag);
            if (a == null) throw new CodecException(cls.name + " unknown tag '" + tag + "'");
            if (attrs.containsKey(a.name)) throw new CodecException("duplicate " + a.name);
            // Each attribute carries a null byte before its value; any nonzero byte means null.
            if (r.u8() != 0) {
                if (!a.nullable) throw new CodecException("null on non-nullable " + a.name);
                attrs.put(a.name, null);
            } else if (a.type.equals("list")) {
                // Lists carry a 16-bit element count, so they hold at most 65535 elements.
                int n = r.u16();
                List<Object> list = new ArrayList<Object>(n);
                for (int i = 0; i < n; i++) {
                    if (a.elem.equals("struct")) {
                        list.add(readStruct(r, schema.classes.get(a.ref)));
                    } else {
                        list.add(readScalar(r, a.elem));
                    }
                }
                attrs.put(a.name, list);
            } else if (a.type.equals("struct")) {
                attrs.put(a.name, readStruct(r, schema.classes.get(a.ref)));
            } else {
                attrs.put(a.name, readScalar(r, a.type));
            }
        }
        // Substitute client-side defaults for attributes that were omitted;
        // a present null is left untouched.
        for (Schema.Attr a : cls.attrs) {
            // Required attributes are checked before defaults are merged, so a default never
            // satisfies a required attribute.
            if (a.required && !attrs.containsKey(a.name)) {
                throw new CodecException(cls.name + " missing required " + a.name);
            }
        }
        Map<String, Object> defaults = schema.defaultsOf(cls.name);
        if (defaults != null) {
            for (Map.Entry<String, Object> d : defaults.entrySet()) {
                if (!attrs.containsKey(d.getKey())) {
                    attrs.put(d.getKey(), d.getValue());
                }
            }
        }
        return attrs;
    }

    private static Object readScalar(ByteReader r, String type) {
        // Integer types are all returned as Long, so callers need not care about the wire width.
        if (type.equals("u8")) return (long) r.u8();
        if (type.equals("bool")) return r.u8() != 0;
        if (type.equals("u16")) return (long) r.u16();
        if (type.equals("u32")) return r.u32();
        if (type.equals("u64")) return r.u64();
        if (type.equals("string")) {
            int n = r.u8();
            // Strings up to 127 bytes use one length byte; with the high bit set, two bytes form a
            // 15-bit length, e.g. 0x81 0x2C gives 1 << 8 | 44 = 300.
            if ((n & 0x80) != 0) n = (n & 0x7F) << 8 | r.u8();
            r.need(n);
            try {
                String s = new String(r.bytes, r.pos, n, "UTF-8");
                r.pos += n;
                return s;
            } catch (UnsupportedEncodingException e) {
                throw new CodecException(e.toString());
            }
        }
        if (type.equals("blob")) {
            // A leading byte must be zero before the u32 length; blobs above 1 << 20 bytes are
            // refused.
            if (r.u8() != 0) throw new CodecException("compressed blob unsupported");
            long n = r.u32();
            if (n > 1 << 20) throw new CodecException("blob too big");
            r.need((int) n);
            byte[] b = Arrays.copyOfRange(r.bytes, r.pos, r.pos + (int) n);
            r.pos += (int) n;
            return b;
        }
        if (type.equals("ipv4")) {
            if (r.u8() != 4) throw new CodecException("ipv4 len");
            // The octets are read left to right, so the string concatenation yields them in wire
            // order.
            return r.u8() + "." + r.u8() + "." + r.u8() + "." + r.u8();
        }
        if (type.equals("ipv4port")) {
            String ip = (String) readScalar(r, "ipv4");
            List<Object> pair = new ArrayList<Object>(2);
            pair.add(ip);
            // Returned as a two-element list of dotted address and Long port, the same shape
            // writeScalar expects.
            pair.add((long) r.u16());
            return pair;
        }
        if (type.equals("enum")) return r.tag();
        throw new CodecException("bad type " + type);
    }

    // ------------------------------------------------------------------
    // Encode
    // ------------------------------------------------------------------

    /** Encode one message; failures are logged and rethrown. Attributes the
     *  class does not declare are an error. */
    public byte[] encode(Msg m) {
        try {
            return encode0(m);
        } catch (RuntimeException e) {
            // Logged with the class name here because the exception alone may not say which
            // message failed.
            Log.e("encode " + m.cls + ": " + e.getMessage());
            throw e;
        }
    }

    private byte[] encode0(Msg m) {
        Schema.Cls cls = schema.cls(m.cls);
        if (cls == null) throw new CodecException("unknown class " + m.cls);
        if (cls.kind == Schema.STRUCT) throw new CodecException("struct is not a message: " + m.cls);
        ByteWriter body = new ByteWriter();
        writeStruct(body, cls, m.attrs);
        // The body is encoded first so its length is known before the header is sized.
        byte[] bodyBytes = Arrays.copyOf(body.buf, body.len);

        long[] ids = m.ids == null ? new long[0] : m.ids;
        boolean extra = m.extra != null && m.extra != 0;
        byte[] msg = build(cls, m, bodyBytes, ids, extra, false);
        // The one-byte size field only covers 255 bytes; above that the message is rebuilt with a
        // 4-byte field, which adds three bytes, e.g. 256 bytes becomes 259.
        if (msg.length > 255) msg = build(cls, m, bodyBytes, ids, extra, true);
        if (msg.length > 255) {
            long len = msg.length;
            // The size sits at offset 6, after the two tags and the flag word, and is written
            // little-endian over the placeholder that build left.
            msg[6] = (byte) len; msg[7] = (byte) (len >> 8);
            msg[8] = (byte) (len >> 16); msg[9] = (byte) (len >> 24);
        } else {
            msg[6] = (byte) msg.length;
        }
        return msg;
    }

    private byte[] build(Schema.Cls cls, Msg m, byte[] body, long[] ids, boolean extra, boolean longSize) {
        ByteWriter w = new ByteWriter();
        // The class's own service and type tags take precedence; the message's are used only when
        // the class leaves them empty.
        w.tag(cls.svc.length() > 0 ? cls.svc : m.svc);
        w.tag(cls.type.length() > 0 ? cls.type : m.type);
        // Bits 8 and 128 are never set, so encoded messages never contain the fields decodeOne
        // skips.
        int flags = cls.kind | (longSize ? 4 : 0) | (extra ? 16 : 0)
                | (ids.length > 255 ? 64 : 0);
        w.u16(flags);
        if (longSize) w.u32(0); else w.u8(0);
        if (extra) w.u32(m.extra);
        if (cls.kind < 2) w.u32(m.reqId);
        if (cls.kind == Schema.RESPONSE) { w.tag(cls.cat); w.tag(cls.val); }
        if (ids.length > 255) w.u32(ids.length); else w.u8(ids.length);
        for (long id : ids) w.u32(id);
        w.bytes(body);
        return Arrays.copyOf(w.buf, w.len);
    }

    private void writeStruct(ByteWriter w, Schema.Cls cls, Map<String, Object> attrs) {
        if (attrs == null) attrs = new LinkedHashMap<String, Object>();
        for (String k : attrs.keySet()) {
            // Undeclared keys are rejected before anything is written, so a bad map fails
            // regardless of its key order.
            if (!cls.byName.containsKey(k)) throw new CodecException(cls.name + " has no attr " + k);
        }
        // Attributes are written in schema order, not map order, so the byte layout does not
        // depend on how the caller filled the map.
        for (Schema.Attr a : cls.attrs) {
            if (!attrs.containsKey(a.name)) {
                if (a.required) throw new CodecException(cls.name + " missing required " + a.name);
                // An omitted optional attribute writes nothing; the decoder later fills its client
                // default, which warnOmit flags when that default is meaningful.
                warnOmit(cls, a);
                continue;
            }
            Object v = attrs.get(a.name);
            w.tag(a.tag);
            if (v == null) {
                if (!a.nullable) throw new CodecException(cls.name + "." + a.name + " not nullable");
                w.u8(1);
                continue;
            }
            w.u8(0);
            try {
                if (a.type.equals("list")) {
                    if (!(v instanceof List)) throw new CodecException("list expected");
                    List<?> list = (List<?>) v;
                    if (list.size() > 0xFFFF) throw new CodecException("list too long");
                    w.u16(list.size());
                    for (Object o : list) {
                        if (a.elem.equals("struct")) writeStruct(w, structOf(a), asMap(o));
                        else writeScalar(w, a.elem, o, a);
                    }
                } else if (a.type.equals("struct")) {
                    writeStruct(w, structOf(a), asMap(v));
                } else {
                    writeScalar(w, a.type, v, a);
                }
            } catch (CodecException e) {
                // Each nesting level prepends its own class and attribute, so a deep failure reads
                // like "Outer.inner: Inner.x: u16 range 70000".
                throw new CodecException(cls.name + "." + a.name + ": " + e.getMessage());
            } catch (ClassCastException e) {
                throw new CodecException(cls.name + "." + a.name + ": wrong value type "
                        + v.getClass().getSimpleName());
            }
        }
        w.tag("  ");
    }

    /** An optional attribute was left out although its client default is
     *  neither null, zero nor false. Warn once per (class, attribute) so a
     *  stream of identical messages does not flood the log. */
    private void warnOmit(Schema.Cls cls, Schema.Attr a) {
        Map<String, Object> d = schema.defaultsOf(cls.name);
        if (d == null) return;
        Object def = d.get(a.name);
        if (def == null) return;
        // Comparing via doubleValue treats 0, 0L and 0.0 alike as zero defaults.
        if (def instanceof Number && ((Number) def).doubleValue() == 0) return;
        if (def instanceof Boolean && ((Boolean) def).booleanValue() == false) return;
        // Set.add returns true only for the first caller, so each class and attribute pair is
        // logged once per Codec.
        if (omitSeen.add(cls.name + "." + a.name)) {
            Log.w("reply omits " + cls.name + "." + a.name + " (client default " + def + ")");
        }
    }

    private Schema.Cls structOf(Schema.Attr a) {
        Schema.Cls c = schema.classes.get(a.ref);
        if (c == null) throw new CodecException("no struct " + a.ref);
        return c;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object v) {
        if (!(v instanceof Map)) throw new CodecException("struct expected");
        return (Map<String, Object>) v;
    }

    private static long num(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        // Booleans count as 1 and 0 so bool-valued attributes can be written to integer fields.
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        throw new CodecException("number expected, got " + v.getClass().getSimpleName());
    }

    private void writeScalar(ByteWriter w, String type, Object v, Schema.Attr a) {
        // Values outside 0..255 keep only their low byte, e.g. 300 writes 44; u16 and u32 are
        // range-checked instead.
        if (type.equals("u8")) w.u8((int) (num(v) & 0xFF));
        else if (type.equals("bool")) w.u8(v instanceof Boolean
                ? (((Boolean) v) ? 1 : 0) : (num(v) != 0 ? 1 : 0));
        else if (type.equals("u16")) { long n = num(v); if (n < 0 || n > 0xFFFF) throw new CodecException("u16 range " + n); w.u16((int) n); }
        else if (type.equals("u32")) { long n = num(v); if (n < 0 || n > 0xFFFFFFFFL) throw new CodecException("u32 range " + n); w.u32(n); }
        else if (type.equals("u64")) w.u64(num(v));
        else if (type.equals("string")) {
            byte[] b;
            try { b = ((String) v).getBytes("UTF-8"); }
            catch (UnsupportedEncodingException e) { throw new CodecException(e.toString()); }
            if (b.length > 0x7FFF) throw new CodecException("string too long");
            // Mirrors readScalar's length prefix: below 128 one byte, otherwise the high bit plus
            // a 15-bit big-endian length, e.g. 300 writes 0x81 0x2C.
            if (b.length < 128) w.u8(b.length); else { w.u8(0x80 | (b.length >> 8)); w.u8(b.length & 0xFF); }
            w.bytes(b);
        } else if (type.equals("blob")) {
            byte[] b = (byte[]) v;
            // The leading zero is the byte readScalar requires before the length.
            w.u8(0); w.u32(b.length); w.bytes(b);
        } else if (type.equals("ipv4")) {
            w.u8(4);
            writeIp(w, (String) v);
        } else if (type.equals("ipv4port")) {
            List<?> p = (List<?>) v;
            if (p.size() != 2) throw new CodecException("ipv4port needs [ip, port]");
            w.u8(4);
            writeIp(w, (String) p.get(0));
            long port = num(p.get(1));
            if (port < 0 || port > 0xFFFF) throw new CodecException("port range");
            w.u16((int) port);
        } else if (type.equals("enum")) {
            String tag = (String) v;
            // An unknown enum tag is only logged and still written; w.tag still rejects anything
            // that is not two ASCII characters.
            if (!schema.validEnumTag(a.ref, tag)) {
                Log.w("enum " + a.ref + " has no tag '" + tag + "'");
            }
            w.tag(tag);
        } else throw new CodecException("bad type " + type);
    }

    private static void writeIp(ByteWriter w, String ip) {
        String[] parts = ip.split("\\.");
        // Exactly four dot-separated parts are required, each parsed as decimal and limited to
        // 0..255.
        if (parts.length != 4) throw new CodecException("bad ipv4 " + ip);
        for (String p : parts) {
            int o = Integer.parseInt(p);
            if (o < 0 || o > 255) throw new CodecException("bad ipv4 " + ip);
            w.u8(o);
        }
    }

    /** Encode several messages back to back. */
    public byte[] encodeAll(List<Msg> msgs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Msg m : msgs) {
            // Messages are concatenated with no separator, which matches decode's loop over
            // self-sized messages; the first failure aborts the whole batch.
            byte[] b = encode(m);
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------
    // Byte helpers
    // ------------------------------------------------------------------

    private static final class ByteReader {
        final byte[] bytes;
        int pos;

        ByteReader(byte[] bytes, int pos) { this.bytes = bytes; this.pos = pos; }

        int u8() { need(1); return bytes[pos++] & 0xFF; }
        /**
         * Little-endian: the first byte is the low byte.
         */
        int u16() { need(2); int v = (bytes[pos] & 0xFF) | ((bytes[pos + 1] & 0xFF) << 8); pos += 2; return v; }
        long u32() { need(4); long v = (bytes[pos] & 0xFFL) | ((bytes[pos + 1] & 0xFFL) << 8)
                | ((bytes[pos + 2] & 0xFFL) << 16) | ((bytes[pos + 3] & 0xFFL) << 24); pos += 4; return v; }
        /**
         * Low word first, then high word shifted up 32 bits.
         */
        long u64() { long lo = u32(); long hi = u32(); return lo | (hi << 32); }
        /**
         * Each byte becomes one char in 0..255, which ByteWriter.tag reverses for ASCII tags.
         */
        String tag() { need(2); char c1 = (char) (bytes[pos] & 0xFF),
                c2 = (char) (bytes[pos + 1] & 0xFF); pos += 2; return "" + c1 + c2; }

        void need(int n) {
            // Bounds are checked against the whole array, not the current message's end.
            if (pos < 0 || pos + n > bytes.length) throw new CodecException("truncated at " + pos);
        }
    }

    private static final class ByteWriter {
        byte[] buf = new byte[256];
        int len;

        void ensure(int n) {
            // Grows by doubling, or to the exact size if one write needs more, so appends stay
            // amortised constant time.
            if (len + n > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + n));
        }

        /**
         * The cast keeps only the low 8 bits, which u16, u32 and u64 rely on when they split a
         * value.
         */
        void u8(int v) { ensure(1); buf[len++] = (byte) v; }
        void u16(int v) { u8(v); u8(v >> 8); }
        void u32(long v) { u16((int) v); u16((int) (v >> 16)); }
        /**
         * The unsigned shift keeps the high word free of sign bits.
         */
        void u64(long v) { u32(v); u32(v >>> 32); }
        void bytes(byte[] b) { ensure(b.length); System.arraycopy(b, 0, buf, len, b.length); len += b.length; }

        void tag(String s) {
            // Tags must be exactly two ASCII characters so each fits one byte and decodes back
            // unchanged.
            if (s == null || s.length() != 2 || s.charAt(0) > 127 || s.charAt(1) > 127) {
                throw new CodecException("bad 2-char tag '" + s + "'");
            }
            u8(s.charAt(0)); u8(s.charAt(1));
        }
    }

    /**
     * Unchecked, so decodeOne's RuntimeException handler turns it into a message error.
     */
    public static final class CodecException extends RuntimeException {
        CodecException(String m) { super(m); }
    }
}
