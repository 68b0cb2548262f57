/*
 * Keeps the player profile as a map tree in memory and persists it as JSON. The constructor reads
 * profile.json, falls back to profile.json.bak, and otherwise builds a new tree, then brings the
 * schema version up to date. Callers change the tree through root() and map(), then call save() or
 * saveIfChanged(). Both funnel into write(), and lastSaved holds the last JSON text that reached
 * disk.
 */
package com.welsano.offline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The player's save file, {@code profile.json} in the given directory.
 *
 * <p>Writes go through a temp file and a rename, keeping the previous copy as
 * {@code profile.json.bak}. {@link #saveIfChanged()} skips the write when the content is
 * unchanged.
 */
public final class Store {

    /** Bump when the shape changes; older files get migrated in {@link #migrate()}. */
    public static final int SCHEMA_VERSION = 1;

    /** Account values written into a new profile. */
    private static final long PLACEHOLDER_USER_ID = 1001L;
    /**
     * These also serve as the fallback values passed to Json.asLong in accountUserId and
     * backendUserId.
     */
    private static final long PLACEHOLDER_BACKEND_USER_ID = 1000001L;
    private static final long PLACEHOLDER_COOKIE = 1346586447L;

    private final File file;
    private final File bak;
    private final File tmp;

    private Map<String, Object> root;
    private String lastSaved = "";

    public Store(File dir) {
        dir.mkdirs();
        this.file = new File(dir, "profile.json");
        this.bak = new File(dir, "profile.json.bak");
        this.tmp = new File(dir, "profile.json.tmp");

        // load returns null both for a missing file and for one that cannot be read or parsed, so
        // either case moves on to the backup and then to a new profile.
        Map<String, Object> loaded = load(file);
        if (loaded == null) {
            loaded = load(bak);
        }
        root = loaded != null ? loaded : fresh();
        migrate();

        // lastSaved is captured after migrate, so a migration alone does not make saveIfChanged
        // write; only a later change to the tree does.
        lastSaved = Json.write(root);
        // A profile that does not exist on disk yet is written out at once.
        if (!file.exists()) {
            // This also rewrites profile.json when the data was recovered from the backup.
            save();
        }
    }

    private static Map<String, Object> load(File f) {
        if (!f.exists()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(f);
            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = in.read(b)) > 0) {
                    bo.write(b, 0, n);
                }
                return Json.parseMap(new String(bo.toByteArray(), "UTF-8"));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Parse failures land here too, and the null return lets the caller try the next
            // source.
            Log.w("cannot read " + f.getName() + ": " + e);
            return null;
        }
    }

    private Map<String, Object> fresh() {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("schemaVersion", (long) SCHEMA_VERSION);
        r.put("created", Clock.now());

        Map<String, Object> account = new LinkedHashMap<String, Object>();
        account.put("userId", PLACEHOLDER_USER_ID);
        account.put("backendUserId", PLACEHOLDER_BACKEND_USER_ID);
        account.put("cookie", PLACEHOLDER_COOKIE);
        r.put("account", account);

        r.put("player", new LinkedHashMap<String, Object>());
        return r;
    }

    private void migrate() {
        // A profile without schemaVersion reads as 0 through the default, so it is stamped with
        // version 1.
        long v = Json.asLong(root.get("schemaVersion"), 0L);
        if (v >= SCHEMA_VERSION) {
            return;
        }
        Log.i("profile schema " + v + " -> " + SCHEMA_VERSION);
        root.put("schemaVersion", (long) SCHEMA_VERSION);
    }

    public Map<String, Object> root() {
        return root;
    }

    /** A child map, created on demand. */
    public Map<String, Object> map(String key) {
        return map(root, key);
    }

    /**
     * A key holding a non-map value, such as a string, is overwritten by a new empty map that is
     * stored in the parent, so later writes into it are kept.
     */
    public static Map<String, Object> map(Map<String, Object> parent, String key) {
        Object v = parent.get(key);
        if (v instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) v;
            return m;
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        parent.put(key, m);
        return m;
    }

    public long accountUserId() {
        return Json.asLong(map("account").get("userId"), PLACEHOLDER_USER_ID);
    }

    public long backendUserId() {
        return Json.asLong(map("account").get("backendUserId"), PLACEHOLDER_BACKEND_USER_ID);
    }

    /** Persist only if something actually changed. Returns true when a write happened. */
    public synchronized boolean saveIfChanged() {
        // The full serialized text is compared, so any change anywhere in the tree triggers a
        // write.
        String now = Json.write(root);
        if (now.equals(lastSaved)) {
            return false;
        }
        write(now);
        return true;
    }

    public synchronized void save() {
        write(Json.write(root));
    }

    private void write(String now) {
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(now.getBytes("UTF-8"));
                // The bytes are synced to disk before the rename, so profile.json never points at
                // a partly written file.
                out.getFD().sync();
            } finally {
                out.close();
            }
            // The current file is moved to the backup before the temp file takes its place, so a
            // failed rename still leaves the previous copy as profile.json.bak.
            if (file.exists()) {
                bak.delete();
                if (!file.renameTo(bak)) {
                    Log.w("cannot make profile.json.bak");
                }
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("rename failed");
            }
            // lastSaved is only updated on success, so after a failure a later saveIfChanged
            // writes again.
            lastSaved = now;
        } catch (IOException e) {
            // Failures are logged and not thrown, so save() and saveIfChanged() return normally.
            Log.e("profile save failed", e);
        }
    }
}
