/*
 * Loads the game entity tables from a JSON asset on first use and serves rows by table, by id and
 * by name. load parses every table once, builds a per-table id index and name index, and only then
 * publishes the table map; every public lookup calls load first. resolve and resolveAll turn
 * reference attributes shaped as ref, id and idx into rows, preferring the id and falling back to
 * the row position.
 */
package com.welsano.offline;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only game data loaded lazily from entities.json ({@link Json}), with
 * indexes by id and by name built once per table.
 */
public final class Data {

    private final Assets assets;
    /**
     * Per-table indexes, filled only inside the synchronized load.
     */
    private final Map<String, Map<Long, Map<String, Object>>> byId = new HashMap<String, Map<Long, Map<String, Object>>>();
    private final Map<String, Map<String, Map<String, Object>>> byName = new HashMap<String, Map<String, Map<String, Object>>>();

    /**
     * Null until loading completes; this field is the marker load checks to skip repeat work.
     */
    private Map<String, List<Map<String, Object>>> tables;

    public Data(Assets assets) { this.assets = assets; }

    @SuppressWarnings("unchecked")
    private synchronized void load() {
        if (tables != null) return;
        try {
            long t0 = Clock.now();
            Map<String, Object> root = Json.parseMap(assets.readText("entities.json"));
            Map<String, Object> raw = Json.asMap(root.get("tables"));
            Map<String, List<Map<String, Object>>> all =
                    new LinkedHashMap<String, List<Map<String, Object>>>();
            for (Map.Entry<String, Object> e : raw.entrySet()) {
                List<Object> list = Json.asList(e.getValue());
                List<Map<String, Object>> rows = (List<Map<String, Object>>) (List<?>) list;
                all.put(e.getKey(), rows);
                Map<Long, Map<String, Object>> byIdTbl = new HashMap<Long, Map<String, Object>>(rows.size() * 2);
                Map<String, Map<String, Object>> byNameTbl = new HashMap<String, Map<String, Object>>();
                for (Map<String, Object> row : rows) {
                    Object id = row.get("id");
                    // Only ids that parse as Long are indexed; rows with other id values are still
                    // in the table list but not found by id.
                    if (id instanceof Long) byIdTbl.put((Long) id, row);
                    Object name = row.get("name");
                    // When names repeat, the first row with that name is kept.
                    if (name instanceof String && !byNameTbl.containsKey(name)) {
                        byNameTbl.put((String) name, row);
                    }
                }
                byId.put(e.getKey(), byIdTbl);
                byName.put(e.getKey(), byNameTbl);
            }
            tables = all; // publish only after every index is built
            Log.i("entities loaded: " + all.size() + " tables in " + (Clock.now() - t0) + " ms");
        } catch (IOException e) {
            // Wrapped as unchecked; tables stays null so the next call retries, and its put calls
            // replace index entries left by the failed attempt.
            throw new IllegalStateException("entities.json missing: " + e);
        }
    }

    public List<String> tableNames() {
        load();
        return new ArrayList<String>(tables.keySet());
    }

    public List<Map<String, Object>> table(String name) {
        load();
        List<Map<String, Object>> t = tables.get(name);
        // Unknown tables give an empty list rather than null, which resolve relies on for its
        // index fallback.
        return t == null ? Collections.<Map<String, Object>>emptyList() : t;
    }

    public Map<String, Object> byId(String table, long id) {
        load();
        Map<Long, Map<String, Object>> t = byId.get(table);
        return t == null ? null : t.get(id);
    }

    public Map<String, Object> byName(String table, String name) {
        load();
        Map<String, Map<String, Object>> t = byName.get(table);
        return t == null ? null : t.get(name);
    }

    /** Entity lookup by id across every table; the first match wins. */
    public Map<String, Object> byId(long id) {
        load();
        // Tables sit in a HashMap, so when an id appears in more than one table which row is
        // returned is not fixed.
        for (Map<Long, Map<String, Object>> t : byId.values()) {
            Map<String, Object> e = t.get(id);
            if (e != null) return e;
        }
        return null;
    }

    public static boolean isRef(Object attr) {
        return attr instanceof Map && ((Map<?, ?>) attr).containsKey("ref")
                && ((Map<?, ?>) attr).containsKey("id");
    }

    /** Resolve a {ref, id, idx} attribute to its entity, or null. */
    public Map<String, Object> resolve(Object attr) {
        if (!isRef(attr)) return null;
        Map<String, Object> ref = Json.asMap(attr);
        String table = (String) ref.get("ref");
        // The id is tried first, with -1 as the fallback; only when no row has that id is idx used
        // as a position, e.g. ref items, id 99, idx 3 with no id 99 gives the fourth row.
        Map<String, Object> out = byId(table, Json.asLong(ref.get("id"), -1));
        if (out == null) {
            List<Map<String, Object>> t = table(table);
            long idx = Json.asLong(ref.get("idx"), -1);
            if (idx >= 0 && idx < t.size()) out = t.get((int) idx);
        }
        return out;
    }

    /** Resolve every ref in a list attribute. */
    public List<Map<String, Object>> resolveAll(Object listAttr) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        List<Object> list = Json.asList(listAttr);
        if (list != null) {
            for (Object o : list) {
                Map<String, Object> e = resolve(o);
                // References that resolve to nothing are dropped, so the result can be shorter
                // than the input list.
                if (e != null) out.add(e);
            }
        }
        return out;
    }
}
