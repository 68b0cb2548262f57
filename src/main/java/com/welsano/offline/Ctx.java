package com.welsano.offline;

/**
 * Shared services plus builders for replies, errors and notifications.
 */
public final class Ctx {

    public final Schema schema;
    public final Store store;
    public final Data data;
    public final Session session;
    public final int port;

    public Assets assets;

    Ctx(Schema schema, Store store, Data data, Session session, int port) {
        this.schema = schema;
        this.store = store;
        this.data = data;
        this.session = session;
        this.port = port;
    }

    public long now() { return Clock.now(); }

    /** Response builder: echoes the request route id. */
    public Msg reply(Msg req, String responseClass) {
        Schema.Cls cls = schema.cls(responseClass);
        // Only kind 1 classes are responses, the kind that carries cat/val on the wire.
        if (cls == null || cls.kind != Schema.RESPONSE) {
            throw new IllegalArgumentException("not a response class: " + responseClass);
        }
        // A mismatched request class is only logged; the reply is still built.
        if (cls.request.length() > 0 && !cls.request.equals(req.cls)) {
            Log.w("reply " + responseClass + " does not belong to " + req.cls);
        }
        Msg r = new Msg(responseClass);
        // reqId, svc and type are copied from the request so the client can pair the reply with
        // it.
        r.reqId = req.reqId;
        r.svc = req.svc;
        r.type = req.type;
        r.cat = cls.cat;
        r.val = cls.val;
        return r;
    }

    public Msg ok(Msg req) {
        // The OK variant has a blank "  " category.
        Schema.Cls cls = schema.response(req.cls, "  ", "OK");
        if (cls == null) {
            throw new IllegalArgumentException("no OK response for " + req.cls);
        }
        return reply(req, cls.name);
    }

    /** Error response by name, optionally prefixed with a category and a dot.
     *  Falls back to {@link #genericError} when the request has no such
     *  error variant. */
    public Msg error(Msg req, String code) {
        String cat;
        String name;
        int dot = code.indexOf('.');
        if (dot >= 0) { cat = code.substring(0, dot); name = code.substring(dot + 1); }
        else { cat = "  "; name = code; }
        while (cat.length() < 2) cat += " ";
        Schema.Cls cls = schema.response(req.cls, cat, name);
        if (cls == null) {
            Log.w(req.cls + " has no error variant " + code + ", sending SystemError");
            return genericError(req, "error " + code);
        }
        return reply(req, cls.name);
    }

    /** Generic system error reply, with an optional message. */
    public Msg genericError(Msg req, String message) {
        Msg m = reply(req, "NynpGlobal::GenericErrorResponseSystemError");
        if (message != null) m.set("message", message);
        return m;
    }

    /** Server-push notification builder (no request pairing). */
    public Msg notification(String fqClass) {
        Schema.Cls cls = schema.cls(fqClass);
        // Only kind 2 classes qualify; they carry no reqId on the wire.
        if (cls == null || cls.kind != Schema.NOTIFICATION) {
            throw new IllegalArgumentException("not a notification class: " + fqClass);
        }
        Msg m = new Msg(fqClass);
        m.svc = cls.svc;
        m.type = cls.type;
        return m;
    }

    /** Shortcut for {@code session.push(msg)}. */
    public void push(Msg msg) { session.push(msg); }

    public void save() { store.save(); }
}
