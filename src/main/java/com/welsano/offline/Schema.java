/*
 * Turns a parsed schema.json map into lookup tables for the message codec and the server. Class
 * rows become Cls objects with their Attr rows. Each class is then filed by name, into a dispatch
 * table keyed by service, type and kind (plus cat and val for responses), into a generic table for
 * responses with no service, and under the request it answers. Enums, result strings and config
 * items are kept as read, and per-class default values are loaded separately by loadDefaults.
 */
package com.welsano.offline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** NYNP-skeema schema.json-tiedostosta: luokat, enumit, tulokset ja
 * dispatch-taulut. */
public final class Schema {
    /**
     * These kind codes match the integer at position 1 of each class row.
     */
    public static final int REQUEST = 0;
    public static final int RESPONSE = 1;
    public static final int NOTIFICATION = 2;
    public static final int STRUCT = 3;

    public static final class Attr {
        public final String tag;
        public final String name;
        public final String type;
        public final String elem;
        public final String ref;
        public final boolean required;
        public final boolean nullable;

        /**
         * Positional row: tag, name, type, elem, ref, flags.
         */
        Attr(List<Object> row) {
            tag = (String) row.get(0);
            name = (String) row.get(1);
            type = (String) row.get(2);
            elem = (String) row.get(3);
            ref = (String) row.get(4);
            // Bit 1 marks required and bit 2 nullable, so flags 3 sets both and 0 sets neither.
            int flags = (int) Json.asLong(row.get(5), 0);
            required = (flags & 1) != 0;
            nullable = (flags & 2) != 0;
        }
    }

    public static final class Cls {
        public final String name;
        public final int kind;
        public final String svc;
        public final String type;
        public final String cat;
        public final String val;
        public final String request;
        public final Attr[] attrs;
        final Map<String, Attr> byName = new HashMap<String, Attr>();
        final Map<String, Attr> byTag = new HashMap<String, Attr>();

        /**
         * Positional row: name, kind, svc, type, cat, val, request, attribute rows.
         */
        Cls(List<Object> row) {
            name = (String) row.get(0);
            kind = (int) Json.asLong(row.get(1), 0);
            svc = (String) row.get(2);
            type = (String) row.get(3);
            cat = (String) row.get(4);
            val = (String) row.get(5);
            request = (String) row.get(6);
            List<Object> attrRows = Json.asList(row.get(7));
            attrs = new Attr[attrRows.size()];
            for (int i = 0; i < attrs.length; i++) {
                attrs[i] = new Attr(Json.asList(attrRows.get(i)));
                // If two attributes share a name or tag, the later one wins in that index.
                byName.put(attrs[i].name, attrs[i]);
                byTag.put(attrs[i].tag, attrs[i]);
            }
        }

        public Attr attr(String attrName) {
            return byName.get(attrName);
        }

        /**
         * Uses the same test the constructor uses to put a class into the generic table.
         */
        public boolean isGeneric() {
            return kind == RESPONSE && svc.length() == 0;
        }
    }

    /**
     * Keeps schema.json order.
     */
    public final Map<String, Cls> classes = new LinkedHashMap<String, Cls>();
    public final Map<String, Map<String, Integer>> enums = new HashMap<String, Map<String, Integer>>();
    public final Map<String, String> results = new HashMap<String, String>();
    public final List<Map<String, Object>> configItems = new ArrayList<Map<String, Object>>();

    /**
     * Keys come from key(); STRUCT classes are never entered.
     */
    private final Map<String, Cls> dispatch = new HashMap<String, Cls>();
    private final Map<String, Cls> generic = new HashMap<String, Cls>();
    private final Map<String, Map<String, Cls>> responses = new HashMap<String, Map<String, Cls>>();
    private final Map<String, Map<String, Object>> defaults = new HashMap<String, Map<String, Object>>();

    public Schema(Map<String, Object> root) {
        for (Object row : Json.asList(root.get("classes"))) {
            Cls cls = new Cls(Json.asList(row));
            classes.put(cls.name, cls);
            // Generic responses go only into the generic table, keyed by cat+val, and not into
            // dispatch.
            if (cls.kind == RESPONSE && cls.svc.length() == 0) {
                generic.put(cls.cat + cls.val, cls);
            } else if (cls.kind == RESPONSE) {
                dispatch.put(key(cls.svc, cls.type, RESPONSE, cls.cat + cls.val), cls);
            } else if (cls.kind == REQUEST || cls.kind == NOTIFICATION) {
                dispatch.put(key(cls.svc, cls.type, cls.kind, null), cls);
            }
            // Links a response to its request by name; a later class with the same cat+val for
            // that request replaces the earlier one.
            if (cls.kind == RESPONSE && cls.request.length() > 0) {
                Map<String, Cls> perRequest = responses.get(cls.request);
                if (perRequest == null) {
                    perRequest = new HashMap<String, Cls>();
                    responses.put(cls.request, perRequest);
                }
                perRequest.put(cls.cat + cls.val, cls);
            }
        }
        for (Map.Entry<String, Object> e : Json.asMap(root.get("enums")).entrySet()) {
            Map<String, Integer> values = new HashMap<String, Integer>();
            for (Map.Entry<String, Object> v : Json.asMap(e.getValue()).entrySet()) {
                values.put(v.getKey(), (int) Json.asLong(v.getValue(), 0));
            }
            enums.put(e.getKey(), values);
        }
        for (Map.Entry<String, Object> e : Json.asMap(root.get("results")).entrySet()) {
            results.put(e.getKey(), String.valueOf(e.getValue()));
        }
        for (Object it : Json.asList(root.get("config"))) {
            configItems.add(Json.asMap(it));
        }
    }

    /** defaults.json: oletusarvot luokittain; null-arvot ohitetaan. */
    public void loadDefaults(Map<String, Object> root) {
        // Replaces any earlier defaults; a class whose values are all null is left out, so
        // defaultsOf returns null rather than an empty map.
        defaults.clear();
        for (Map.Entry<String, Object> e : root.entrySet()) {
            Map<String, Object> attrs = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> a : Json.asMap(e.getValue()).entrySet()) {
                if (a.getValue() != null) attrs.put(a.getKey(), a.getValue());
            }
            if (!attrs.isEmpty()) defaults.put(e.getKey(), attrs);
        }
    }

    /** Luokan oletusarvot, null jos niita ei ole. */
    public Map<String, Object> defaultsOf(String cls) {
        return defaults.get(cls);
    }

    static String key(String svc, String type, int kind, String catVal) {
        // Plain concatenation with no separators: svc "AB", type "CD", kind 0 gives "ABCD0".
        return svc + type + kind + (catVal == null ? "" : catVal);
    }

    public Cls cls(String name) {
        return classes.get(name);
    }

    Cls lookup(String svc, String type, int kind, String catVal) {
        // catVal is ignored for non-response kinds, matching how requests and notifications were
        // filed.
        Cls cls = dispatch.get(key(svc, type, kind, kind == RESPONSE ? catVal : null));
        // A response with no service-specific entry falls back to the generic class for the same
        // cat+val.
        if (cls == null && kind == RESPONSE) cls = generic.get(catVal);
        return cls;
    }

    /** Vastausluokka tietylle requestille ja cat/val-parille. */
    public Cls response(String request, String cat, String val) {
        Map<String, Cls> perRequest = responses.get(request);
        return perRequest == null ? null : perRequest.get(cat + val);
    }

    /** Geneerinen vastausluokka tietylle cat/val-parille. */
    public Cls genericError(String cat, String val) {
        return generic.get(cat + val);
    }

    public Map<String, Cls> responsesOf(String request) {
        return responses.get(request);
    }

    /** Tuntematon enum hyvaksyy minka tahansa tagin. */
    public boolean validEnumTag(String enumName, String tag) {
        Map<String, Integer> values = enums.get(enumName);
        // An enum missing from the schema accepts any tag; a known enum accepts only its own keys.
        return values == null || values.containsKey(tag);
    }
}
