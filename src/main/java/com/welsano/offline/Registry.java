package com.welsano.offline;

import java.util.HashMap;
import java.util.Map;

/** Request dispatcher: handlers keyed by SV/TY tag or by class name;
 * the class name wins. */
public final class Registry {
    private final Map<String, Handler> byTag = new HashMap<String, Handler>();
    private final Map<String, Handler> byClass = new HashMap<String, Handler>();

    /** key is "SV/TY" (each part padded to two chars) or a class name
     * containing "::". */
    public Registry register(String key, Handler handler) {
        // Any key containing "::" is a class name. Everything else must be SV/TY.
        if (key.indexOf("::") >= 0) {
            byClass.put(key, handler);
        } else {
            int slash = key.indexOf('/');
            if (slash < 0) throw new IllegalArgumentException("key must be SV/TY or a class name: " + key);
            // For example, "A/B" is stored as "A /B ". Parts longer than two chars are kept as
            // they are.
            byTag.put(pad(key.substring(0, slash)) + "/" + pad(key.substring(slash + 1)), handler);
        }
        return this;
    }

    private static String pad(String s) {
        while (s.length() < 2) s += ' ';
        return s;
    }

    public Handler find(Msg request) {
        // A class-name handler wins over a tag handler.
        Handler h = byClass.get(request.cls);
        if (h != null) return h;
        // The lookup key is not padded, so a match needs svc and type already two chars wide.
        return byTag.get(request.svc + "/" + request.type);
    }

    /** Builds the full handler set: the builtins, plus Handlers.install
     * if that class is present. */
    public static Registry installAll() {
        Registry registry = new Registry();
        Builtin.install(registry);
        try {
            // Loaded by reflection, so the build works without it. It runs after the builtins, so
            // its keys replace theirs.
            Class<?> gen = Class.forName("com.welsano.offline.Handlers");
            gen.getMethod("install", Registry.class).invoke(null, registry);
            Log.i("Handlers.install ran");
        } catch (ClassNotFoundException none) {
            // no Handlers class: builtins only
        } catch (Exception e) {
            // Handlers registered before the failure stay in place.
            Log.e("Handlers.install failed", e);
        }
        return registry;
    }
}
