/*
 * Runs a loopback HTTP/1.1 server that carries NYNP message batches. start builds the schema,
 * store, handler registry and shared Ctx, binds the socket, and starts a daemon accept thread,
 * which starts one daemon thread per connection. Each connection thread parses requests and routes
 * them: /cds/ paths get fixed JSON, POSTs become NYNP batches, discovery GETs get a 302, and
 * anything else gets a 404. A POST body goes through process, which, under one lock, decodes the
 * messages, dispatches each one to a handler with the shared Ctx and encodes the replies. It then
 * saves the store and appends any queued notifications the client asked for.
 */
package com.welsano.offline;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loopback NYNP-over-HTTP1.1 server. It speaks the wire protocol only;
 * what the game does with the answers is {@link Ctx} and the registered
 * handlers. All decoded-request processing runs under one lock.
 */
public final class NynpServer {

    /**
     * Used by PcMain when no port argument is given.
     */
    public static final int DEFAULT_PORT = 7712;

    /**
     * Singleton; start and stop both guard it with the class lock.
     */
    private static NynpServer instance;

    private final Codec codec;
    private final Store store;
    private final Registry registry;
    private final Ctx ctx;
    private final int port;
    /**
     * Serializes every batch (decode, dispatch, save, notification drain) across all connection
     * threads, so handlers and Ctx never run concurrently.
     */
    private final Object lock = new Object();
    /**
     * Class names already warned about as unhandled; only touched from dispatch, which runs inside
     * the lock.
     */
    private final Set<String> unhandledSeen = new HashSet<String>();
    /**
     * Counts requests across all connections since start; only the first 20 are passed to
     * logRequest.
     */
    private final AtomicInteger reqCount = new AtomicInteger();

    /**
     * Does not bind the socket; start calls listen after setting ctx.assets.
     */
    NynpServer(Schema schema, Store store, Data data, int port, Registry registry) {
        this.codec = new Codec(schema);
        this.registry = registry;
        this.store = store;
        this.port = port;
        // Each server gets a fresh Session, which holds the notification queue that process
        // drains.
        this.ctx = new Ctx(schema, store, data, new Session(), port);
    }

    /** Shared instance; a second call returns the running server. Null if start fails. */
    public static synchronized NynpServer start(Assets assets, File dataDir, int port) {
        // A second call returns the existing server and ignores its assets, dataDir and port
        // arguments.
        if (instance != null) return instance;
        try {
            Schema schema = new Schema(Json.parseMap(assets.readText("schema.json")));
            // A defaults.json failure is only logged, whereas a schema.json failure falls through
            // to the outer catch and aborts the start.
            try {
                schema.loadDefaults(Json.parseMap(assets.readText("defaults.json")));
            } catch (Exception de) {
                Log.e("defaults.json not loaded: omitted attrs stay absent", de);
            }
            NynpServer server = new NynpServer(schema, new Store(dataDir), new Data(assets),
                    port, Registry.installAll());
            // Set before listen, so no request can reach a handler before assets is available.
            server.ctx.assets = assets;
            server.listen();
            // Assigned only after a successful bind, so a failed start leaves instance null and a
            // later call tries again.
            instance = server;
            return server;
        } catch (Exception e) {
            Log.e("server start failed", e);
            return null;
        }
    }

    public Ctx ctx() {
        return ctx;
    }

    public Codec codec() {
        return codec;
    }

    void listen() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "pcgo-nynp-accept");
        // Daemon threads do not keep the JVM alive; PcMain blocks its main thread instead.
        acceptor.setDaemon(true);
        acceptor.start();
        Log.i("nynp server on 127.0.0.1:" + port);
    }

    private ServerSocket serverSocket;
    /**
     * Volatile because stop writes it on the caller's thread while the accept and connection
     * threads read it.
     */
    private volatile boolean stopped;

    public synchronized void stop() {
        // Set before the socket is closed, so the exception the blocked accept then throws is not
        // logged and the loop exits; open connections are left running.
        stopped = true;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        // Takes the class lock as well, because start is a static synchronized method and the stop
        // method itself only locks this instance.
        synchronized (NynpServer.class) {
            if (instance == this) instance = null;
        }
    }

    private void acceptLoop() {
        // One new thread per accepted connection, with no pool or limit.
        while (!stopped) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "pcgo-nynp-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (!stopped) Log.e("accept: " + e);
            }
        }
    }

    /* --- tiny HTTP/1.1 framing (no third-party server deps) ------------ */

    private static String readLine(InputStream in) throws IOException {
        // Reads byte by byte from the buffered stream and maps each byte straight to a char, so
        // header text is effectively ISO-8859-1.
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            // Drops CR wherever it appears; only LF ends the line.
            if (c != '\r') line.append((char) c);
            // Caps a line at 16384 chars so a client cannot make the buffer grow without end.
            if (line.length() > 16384) throw new IOException("line too long");
        }
        // Returns null only at EOF with nothing read; a final line without LF, such as "abc" then
        // EOF, still comes back as "abc".
        if (c < 0 && line.length() == 0) return null;
        return line.toString();
    }

    private static void readFully(InputStream in, byte[] buf, int n) throws IOException {
        int off = 0;
        while (off < n) {
            // A read can return fewer bytes than asked for, so the loop continues until exactly n
            // bytes are in buf.
            int got = in.read(buf, off, n - off);
            if (got < 0) throw new IOException("eof in body");
            off += got;
        }
    }

    private void serve(Socket socket) {
        try {
            // A 5-minute read timeout; an idle keep-alive connection then ends through the catch
            // below.
            socket.setSoTimeout(300000);
            // Disables Nagle so small replies go out at once.
            socket.setTcpNoDelay(true);
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream(), 8192);
            OutputStream out = socket.getOutputStream();
            while (true) {
                String requestLine = readLine(in);
                if (requestLine == null) break;
                if (requestLine.length() == 0) continue;  // tolerate stray CRLF
                // "POST /x HTTP/1.1" splits into 3 parts; fewer parts get a 400 and the connection
                // closes.
                String[] parts = requestLine.split(" ");
                if (parts.length < 3) {
                    write(out, 400, "Bad Request", new HashMap<String, String>(), new byte[0], false);
                    break;
                }
                Map<String, String> headers = new HashMap<String, String>();
                String line;
                // Header names are lowercased for lookup; a repeated header keeps its last value,
                // and lines with no colon or a leading colon are dropped.
                while ((line = readLine(in)) != null && line.length() > 0) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim().toLowerCase(),
                                line.substring(colon + 1).trim());
                    }
                }
                // Keep-alive is the default; only an HTTP/1.0 request line or "Connection: close"
                // ends the connection after the reply, even when HTTP/1.0 sends a keep-alive
                // header.
                boolean keepAlive = !parts[2].equals("HTTP/1.0")
                        && !"close".equalsIgnoreCase(headers.get("connection"));

                // Sent before the body is read, because a client waiting for this interim reply
                // would otherwise never send the body.
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("ISO-8859-1"));
                    out.flush();
                }

                byte[] body = new byte[0];
                String te = headers.get("transfer-encoding");
                // Chunked framing takes precedence over content-length when both are present.
                if (te != null && te.toLowerCase().indexOf("chunked") >= 0) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    while (true) {
                        String sizeLine = readLine(in);
                        // EOF inside a chunked body returns without a reply; the finally block
                        // still closes the socket.
                        if (sizeLine == null) return;
                        int semi = sizeLine.indexOf(';');
                        if (semi >= 0) sizeLine = sizeLine.substring(0, semi);
                        // The size is hex with any ";extension" removed, so "1a;x=y" gives 26; a
                        // non-hex size throws and ends the connection.
                        int chunk = Integer.parseInt(sizeLine.trim(), 16);
                        if (chunk == 0) {
                            while ((line = readLine(in)) != null && line.length() > 0) {
                                // trailers ignored
                            }
                            break;
                        }
                        // 32 << 20 is 33554432 bytes, checked against the running total of all
                        // chunks.
                        if (buf.size() + chunk > 32 << 20) throw new IOException("body too large");
                        byte[] data = new byte[chunk];
                        readFully(in, data, chunk);
                        buf.write(data, 0, chunk);
                        // Consumes the CRLF that follows each chunk's data so the next readLine
                        // gets the next size line.
                        readLine(in);  // CRLF after chunk data
                    }
                    body = buf.toByteArray();
                } else {
                    String clen = headers.get("content-length");
                    if (clen != null) {
                        // With neither chunked encoding nor content-length, the body stays empty.
                        int n = Integer.parseInt(clen.trim());
                        if (n < 0 || n > 32 << 20) throw new IOException("bad content-length");
                        body = new byte[n];
                        readFully(in, body, n);
                    }
                }

                // The query string is removed only for routing; logs still show parts[1] in full.
                String path = parts[1];
                int q = path.indexOf('?');
                if (q >= 0) path = path.substring(0, q);

                int rn = reqCount.incrementAndGet();
                if (rn <= 20) logRequest(rn, parts, headers, body.length);

                // /cds/ is checked first, so it wins for any method.
                if (path.startsWith("/cds/")) {
                    handleCds(out, path, keepAlive);
                } else if (parts[0].equals("POST")) {
                    handlePost(out, headers, body, keepAlive);
                } else if ((parts[0].equals("GET") || parts[0].equals("HEAD"))
                        && path.endsWith("/stream/discovery")) {
                    handleDiscoveryGet(out, headers, keepAlive);
                } else {
                    Log.i("GET " + parts[1] + " -> 404");
                    write(out, 404, "Not Found", new HashMap<String, String>(), new byte[0], keepAlive);
                }
                if (!keepAlive) break;
            }
        } catch (Exception e) {
            // Timeouts, parse errors and IO failures all end the connection here; they are only
            // logged while the server is running.
            if (!stopped) Log.d("connection ended: " + e);
        } finally {
            try {
                // Runs on every exit path, including the early return inside chunked parsing.
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /* --- CDS (Cloud Delivery Service): tells the client which
     * "stream discovery" server to use. Every address in these bodies
     * points at this loopback server. */

    static final String CDS_COUNTRY =
            "{\"result_code\":0,\"result_message\":\"\","
            + "\"timezone\":{\"country_code\":\"US\"}}";

    static final String CDS_MANIFEST =
            "{\"version\":1,\"created_unix\":0,\"created\":\"\","
            + "\"serverMap\":[{\"kind\":\"game\",\"name\":\"Offline\","
            + "\"server_url\":\"http://127.0.0.1:%1$s/nynp/http/stream/discovery\","
            + "\"cdn_url\":\"http://127.0.0.1:%1$s/cdn/\","
            + "\"common_cdn_url\":\"http://127.0.0.1:%1$s/cdn/\","
            + "\"build_type\":\"*\",\"dev_only\":false,\"hive_id\":\"offline\","
            + "\"version\":0,\"data_version\":0,\"country\":[\"*\"],\"os\":[\"*\"]}]}";

    /**
     * Paths starting with /cds/country get the country body; every other /cds/ path gets the
     * manifest.
     */
    private void handleCds(OutputStream out, String path, boolean keepAlive) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        String body = path.startsWith("/cds/country") ? CDS_COUNTRY : String.format(CDS_MANIFEST, port);
        Log.i("CDS " + path);
        write(out, 200, "OK", headers, body.getBytes("UTF-8"), keepAlive);
    }

    /** Diagnostic: request line + headers of the first requests, to see
     * what the client actually sends. */
    private void logRequest(int n, String[] parts, Map<String, String> headers, int bodyLen) {
        // Example line: "req#3 POST /nynp/http/stream/frontend HTTP/1.1 body=120 hdr{host=...; }".
        StringBuilder sb = new StringBuilder();
        sb.append("req#").append(n).append(' ').append(parts[0]).append(' ').append(parts[1])
                .append(' ').append(parts[2]).append(" body=").append(bodyLen).append(" hdr{");
        for (Map.Entry<String, String> e : headers.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append("; ");
        }
        sb.append('}');
        Log.i(sb.toString());
    }

    /* --- http transport ------------------------------------------------ */

    private void handleDiscoveryGet(OutputStream out, Map<String, String> headers, boolean keepAlive)
            throws IOException {
        // 302 to the front-end stream on the same host, empty body.
        String host = headers.get("host");
        // Reuses the client's Host header so the redirect keeps the host name it connected with;
        // falls back to the loopback address and port.
        if (host == null || host.length() == 0) host = "127.0.0.1:" + port;
        String location = "http://" + host + "/nynp/http/stream/frontend";
        Map<String, String> reply = new HashMap<String, String>();
        reply.put("Location", location);
        Log.i("discovery GET -> 302 " + location);
        write(out, 302, "Found", reply, new byte[0], keepAlive);
    }

    private void handlePost(OutputStream out, Map<String, String> headers, byte[] body, boolean keepAlive)
            throws IOException {
        // A missing or non-integer header (parseInt rejects null too) leaves 0, so no
        // notifications are appended.
        int want = 0;
        try {
            want = Integer.parseInt(headers.get("x-nynp-request-notifications"));
        } catch (Exception ignored) {
        }
        Result result = process(body, want);
        Map<String, String> reply = new HashMap<String, String>();
        reply.put("Content-Type", "application/x-nynp");
        // NYNP headers: format 7, API 9
        reply.put("X-Nynp-Format-Version", "7");
        reply.put("X-Nynp-Api-Version", "9");
        // Counts every encoded message in the body: handler replies, generic errors and
        // notifications.
        reply.put("X-Nynp-Message-Count", String.valueOf(result.count));
        // Sent only when notifications are still queued after the drain.
        if (result.pending > 0) {
            reply.put("X-Nynp-Pending-Notifications", String.valueOf(result.pending));
        }
        write(out, 200, "OK", reply, result.body, keepAlive);
    }

    private static void write(OutputStream out, int code, String reason,
                              Map<String, String> headers, byte[] body, boolean keepAlive) throws IOException {
        StringBuilder head = new StringBuilder();
        // Every reply declares HTTP/1.1, whatever version the request used.
        head.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n");
        for (Map.Entry<String, String> e : headers.entrySet()) {
            head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        // Content-Length is always written from the body, so every reply, including 302, 404 and
        // HEAD, is framed for keep-alive.
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    /* --- request processing -------------------------------------------- */

    /** One processed batch: encoded reply body plus NYNP-level headers. */
    public static final class Result {
        /**
         * Concatenated encoded messages, filled in after the lock is released.
         */
        byte[] body;
        /**
         * Number of messages in body.
         */
        int count;
        /**
         * Notifications left in the session queue after this batch.
         */
        int pending;
    }

    /**
     * Public entry point for a raw NYNP body; the HTTP path and any direct caller share the same
     * lock.
     */
    public Result process(byte[] requestBody, int wantedNotifications) {
        Result result = new Result();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        synchronized (lock) {
            List<Msg> requests;
            try {
                // An undecodable body becomes an empty batch, so the store is still saved and
                // notifications can still be returned.
                requests = codec.decode(requestBody);
            } catch (RuntimeException e) {
                Log.e("undecodable request body (" + requestBody.length + " bytes): " + e.getMessage());
                requests = new ArrayList<Msg>();
            }
            for (Msg request : requests) {
                Msg response = dispatch(request);
                // A null response (a client message that is not a request) adds nothing to the
                // body or the count.
                if (response == null) continue;
                try {
                    byte[] wire = codec.encode(response);
                    reply.write(wire, 0, wire.length);
                    result.count++;
                } catch (RuntimeException e) {
                    // reply could not be encoded: send a generic error instead
                    Msg generic = ctx.genericError(request, "server error: " + e.getMessage());
                    byte[] wire = codec.encode(generic);
                    reply.write(wire, 0, wire.length);
                    result.count++;
                }
            }
            // Saved once per batch, after all requests and before notifications are drained.
            store.saveIfChanged();
            if (wantedNotifications > 0) {
                // Passes the client's requested count to drain.
                for (Msg notification : ctx.session.drain(wantedNotifications)) {
                    try {
                        byte[] wire = codec.encode(notification);
                        reply.write(wire, 0, wire.length);
                        result.count++;
                    } catch (RuntimeException e) {
                        // A notification that cannot be encoded is dropped and not counted.
                        Log.e("dropping notification " + notification.cls);
                    }
                }
            }
            // Read after the drain, so it counts only what is still queued.
            result.pending = ctx.session.pending();
        }
        result.body = reply.toByteArray();
        return result;
    }

    private Msg dispatch(Msg request) {
        // A message the codec could not resolve to a class, or one that carries a decode error,
        // gets a generic "bad request" reply.
        if (request.cls == null || request.error != null) {
            Log.w("bad request: " + request.error);
            return genericFor(request, "bad request");
        }
        // Client messages of any non-REQUEST kind are ignored and get no reply.
        if (ctx.schema.cls(request.cls).kind != Schema.REQUEST) {
            Log.d("ignoring client message " + request.cls);
            return null;
        }
        // Registry.find tries the class name first, then the "svc/type" tag.
        Handler handler = registry.find(request);
        if (handler == null) {
            // HashSet.add returns false for a class already seen, so each unhandled class is
            // warned about once.
            if (unhandledSeen.add(request.cls)) {
                Log.w("unhandled request " + request.cls
                        + " (" + request.svc + "/" + request.type + ")");
            }
            return genericFor(request, "not implemented");
        }
        try {
            Msg reply = handler.handle(request, ctx);
            // A null reply from a handler is replaced, so every request still gets an answer.
            if (reply == null) {
                Log.e("handler for " + request.cls + " returned null");
                reply = genericFor(request, "no reply");
            } else if (!"NynpGlobal::HeartbeatRequest".equals(request.cls)) {
                // heartbeats are not logged; non-OK replies also log the request attrs
                boolean plain = reply.val == null || "OK".equals(reply.val);
                Log.i(request.cls + " -> " + reply.cat + reply.val
                        + (plain ? "" : "  req=" + Json.write(request.attrs)));
            }
            return reply;
        } catch (Throwable t) {
            Log.e("handler for " + request.cls + " threw", t);
            return genericFor(request, "internal error");
        }
    }

    /**
     * Copies svc, type and reqId from the request so the client can match the error to it; cat "
     * " with val "SE" marks a system error.
     */
    private Msg genericFor(Msg request, String message) {
        Msg error = new Msg("NynpGlobal::GenericErrorResponseSystemError");
        error.svc = request.svc;
        error.type = request.type;
        error.reqId = request.reqId;
        error.cat = "  ";
        error.val = "SE";
        error.set("message", message);
        return error;
    }
}
