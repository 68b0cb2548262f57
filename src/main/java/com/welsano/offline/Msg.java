/*
 * A mutable protocol message with public header fields and an insertion-ordered attribute map. The
 * typed getters read attrs through Json's coercions and return their default when attrs is null or
 * the value has the wrong type; set recreates a nulled map. toString prints the class, request id
 * and attributes as JSON.
 */
package com.welsano.offline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One protocol message: its class, routing header and attributes. */
public final class Msg {

    public String cls;
    public String svc;
    public String type;
    public String cat;
    public String val;
    /** Set when the message could not be decoded. */
    public String error;
    /** u32 on the wire. */
    public long reqId;
    public Long extra;
    public long[] ids;
    public Map<String, Object> attrs = new LinkedHashMap<String, Object>();

    public Msg() {}

    public Msg(String cls) { this.cls = cls; }

    /** Sets an attribute (null allowed) and returns this message. */
    public Msg set(String key, Object value) {
        if (attrs == null) attrs = new LinkedHashMap<String, Object>();
        attrs.put(key, value);
        return this;
    }

    public Object get(String key) {
        return attrs == null ? null : attrs.get(key);
    }

    public boolean has(String key) {
        return attrs != null && attrs.containsKey(key);
    }

    public long getLong(String key, long def) {
        return Json.asLong(get(key), def);
    }

    public String getStr(String key, String def) {
        return Json.asStr(get(key), def);
    }

    public boolean getBool(String key, boolean def) {
        Object v = get(key);
        if (v instanceof Boolean) return (Boolean) v;
        // Numbers count as true when nonzero after truncation, so 0.5 is false; strings such as
        // "true" give def.
        if (v instanceof Number) return ((Number) v).longValue() != 0;
        return def;
    }

    /** The map under key, or null. */
    public Map<String, Object> getMap(String key) {
        return Json.asMap(get(key));
    }

    /** The list under key; an empty list when absent. */
    public List<Object> getList(String key) {
        List<Object> l = Json.asList(get(key));
        // The fallback list is new on every call and never stored, so adding to it leaves the
        // message unchanged.
        return l != null ? l : new ArrayList<Object>();
    }

    @Override public String toString() {
        return cls + " #" + reqId + " " + Json.write(attrs);
    }
}
