/*
 * Starts an offline server of its own, or wraps one already running, and sends it messages built
 * with that server's codec over plain HTTP on loopback. req numbers each message, call posts it to
 * the frontend stream and insists on exactly one matching reply, and http does the raw exchange,
 * keeping status, connection and body.
 */
package com.welsano.offline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;

/** Test helper: runs the offline server on a free loopback port and posts Codec-built messages. */
final class OfflineClient {

    static final File ASSETS = new File("src/main/assets/pcgo_offline");

    final File dataDir;
    final int port;
    final NynpServer server;
    private long reqId;

    OfflineClient(File dataDir) throws IOException {
        this.dataDir = dataDir;
        // Binding port 0 lets the system pick a free port; the socket is closed so the server can
        // bind that port.
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        server = NynpServer.start(Assets.dir(ASSETS), dataDir, port);
        // A null from start means the server did not come up.
        if (server == null) throw new IOException("server did not start");
    }

    /** A client of a server that is already running. */
    OfflineClient(NynpServer server, int port) {
        this.dataDir = null;
        this.server = server;
        this.port = port;
    }

    void stop() { server.stop(); }

    /** A request of the given class with attributes as key/value pairs. */
    Msg req(String cls, Object... kv) {
        Msg m = new Msg(cls);
        // Request IDs count up per client from 1, and call uses them to match the reply.
        m.reqId = ++reqId;
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException and a non-String key a ClassCastException.
        for (int i = 0; i < kv.length; i += 2) m.set((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Posts one request and returns its reply. */
    Msg call(String cls, Object... kv) throws IOException {
        Msg q = req(cls, kv);
        List<Msg> replies = server.codec().decode(http("POST", "/nynp/http/stream/frontend", server.codec().encode(q)).body);
        // Anything other than exactly one reply carrying the request's ID counts as a failure.
        if (replies.size() != 1 || replies.get(0).reqId != q.reqId) throw new IOException("bad reply " + replies);
        return replies.get(0);
    }

    static final class Reply {
        int code;
        HttpURLConnection conn;
        byte[] body;
    }

    Reply http(String method, String path, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        // Redirects are not followed, so a 3xx status and its headers reach the caller.
        c.setInstanceFollowRedirects(false);
        if (body != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
        }
        Reply r = new Reply();
        r.conn = c;
        r.code = c.getResponseCode();
        // Bodies of status 400 and above come from the error stream, which may be null; the body
        // is then empty.
        InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[8192];
            // Reading stops when read returns -1 at the end of the stream.
            for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
            in.close();
        }
        r.body = bo.toByteArray();
        return r;
    }
}
