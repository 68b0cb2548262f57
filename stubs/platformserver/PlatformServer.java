// Stand-in for the platform server the SDK talks to over HTTP: a small loopback server that
// answers the SDK's requests in the protocol's own envelopes, computing each answer from the
// request. Every area installs its endpoints through a class of this package (see start()).
package platformserver;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PlatformServer {

    /**
     * Answers one request. Returns null when the request is not this endpoint's own (another
     * area's `api` posted to the same path): the endpoint routed before it for the path is tried.
     */
    public interface Endpoint {
        Reply handle(Call c) throws Exception;
    }

    /** The classes whose `public static void install(PlatformServer s)` start() calls, where present. */
    private static final String[] AREAS = {
            "platformserver.ProvisionEndpoints", "platformserver.AuthV4Endpoints",
            "platformserver.AuthEndpoints", "platformserver.IapEndpoints",
            "platformserver.PromotionEndpoints", "platformserver.SocialEndpoints",
    };

    private final ServerSocket socket;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "platform-server");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, List<Endpoint>> routes = new LinkedHashMap<>();

    private PlatformServer(ServerSocket socket) {
        this.socket = socket;
    }

    private static ServerSocket bind(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    /** Starts on 127.0.0.1 (port 0 = a free port) with every area's endpoints installed. */
    public static PlatformServer start(int port) throws IOException {
        PlatformServer s = new PlatformServer(bind(port));
        s.reset();
        s.workers.execute(s::acceptLoop);
        return s;
    }

    /** Drops every route and installs each area's endpoints afresh: the state of a new server. */
    public synchronized void reset() {
        routes.clear();
        for (String area : AREAS) {
            Class<?> c;
            try {
                c = Class.forName(area);
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                c.getMethod("install", PlatformServer.class).invoke(null, this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("install of " + area + " failed", e);
            }
        }
    }

    /** e.g. http://127.0.0.1:PORT, the value for the system property hive.platform.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        workers.shutdownNow();
    }

    /**
     * Routes a path as the SDK posts it (without the base URL, e.g. "/api/call"; "/a/*" for any
     * "/a/N", "/a/N/M"...). The endpoint routed last for a path answers first.
     */
    public synchronized void route(String path, Endpoint e) {
        routes.computeIfAbsent(path, k -> new ArrayList<>()).add(0, e);
    }

    private synchronized List<Endpoint> endpoints(String path) {
        List<Endpoint> list = routes.get(path);
        // a route ending in "/*" answers any rest of the path (a page with ids in its address)
        for (int i = path.lastIndexOf('/'); list == null && i > 0; i = path.lastIndexOf('/', i - 1)) list = routes.get(path.substring(0, i) + "/*");
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                workers.execute(() -> serve(client));
            } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                return;
            }
        }
    }

    /**
     * One HTTP/1.1 exchange per connection (the SDK sends "Connection: close"). Header names go
     * out exactly as the endpoints set them: the SDK reads TIMESTAMP, SIGNATURE... case-sensitively.
     */
    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            Map<String, String> lookup = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            lookup.putAll(headers);
            int length = lookup.containsKey("Content-Length") ? Integer.parseInt(lookup.get("Content-Length")) : 0;
            byte[] body = in.readNBytes(length);
            URI uri = URI.create(parts[1]);

            Reply reply;
            try {
                Call call = new Call(parts[0], uri.getPath(), uri.getRawQuery(), body, headers);
                reply = null;
                for (Endpoint e : endpoints(call.path)) {
                    reply = e.handle(call);
                    if (reply != null) break;
                }
                if (reply == null) reply = Reply.status(404, "no endpoint for " + call.method + " " + call.path);
            } catch (Exception e) {
                reply = Reply.status(500, String.valueOf(e));
            }

            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(reply.status).append(reply.status == 200 ? " OK" : " Error").append("\r\n");
            head.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))).append("\r\n");
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(reply.body.length).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            OutputStream out = c.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (IOException | RuntimeException ignored) {
            // a broken connection ends this exchange only
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') break;
            if (b != '\r') line.write(b);
        }
        if (b == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /** How a body is wrapped on the wire (gaps/core.md "Transport"). */
    public enum Envelope {
        /** AuthV4/provision/membership/profile: TIMESTAMP, SIGNATURE = hex SHA-256, ISCRYPT, AES body. */
        SIGNED("TIMESTAMP", "SIGNATURE", "SHA-256"),
        /** Md5SignedRequest (gateway): REQ-TIMESTAMP, REQ-AUTHKEY = hex MD5, AES body. */
        MD5_SIGNED("REQ-TIMESTAMP", "REQ-AUTHKEY", "MD5"),
        /** Sha1SignedRequest (logincenter): Timestamp, Hash = hex SHA-1, AES body. */
        HASHED("Timestamp", "Hash", "SHA-1"),
        /** Plain JSON (or form fields). */
        PLAIN(null, null, null);

        final String timeHeader;
        final String signHeader;
        final String digest;

        Envelope(String timeHeader, String signHeader, String digest) {
            this.timeHeader = timeHeader;
            this.signHeader = signHeader;
            this.digest = digest;
        }

        /**
         * The body's key: the first 16 hex characters of the digest of the timestamp, AES-128-CBC
         * with a zero IV.
         */
        byte[] crypt(int mode, String timestamp, byte[] data) throws Exception {
            byte[] key = hex(digest(digest, timestamp.getBytes(StandardCharsets.UTF_8))).substring(0, 16)
                    .getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        }

        String sign(byte[] plain) throws Exception {
            return hex(digest(digest, plain));
        }
    }

    /** One request as it came in. */
    public static final class Call {
        public final String method;
        public final String path;
        /** Header names in any case. */
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final Map<String, String> query;
        public final byte[] body;
        public final Envelope envelope;
        private JSONObject json;

        private Call(String method, String path, String rawQuery, byte[] body, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.headers.putAll(headers);
            this.query = decodeForm(rawQuery);
            this.body = body;
            Envelope found = Envelope.PLAIN;
            for (Envelope e : Envelope.values()) {
                if (e.timeHeader != null && this.headers.containsKey(e.timeHeader)
                        && this.headers.containsKey(e.signHeader)) {
                    found = e;
                    break;
                }
            }
            this.envelope = found;
        }

        public String header(String name) {
            return headers.get(name);
        }

        /**
         * The body as plain bytes: decrypted and its signature checked for the signed envelopes,
         * unzipped for a gzip body.
         */
        public byte[] plainBody() throws Exception {
            if (envelope == Envelope.PLAIN) {
                // the analytics log upload (app.net.gzip.GzipJsonRequest) sends its JSON gzipped
                if ("gzip".equalsIgnoreCase(header("Content-Type"))) {
                    try (InputStream in = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body))) {
                        return in.readAllBytes();
                    }
                }
                return body;
            }
            byte[] plain = envelope.crypt(Cipher.DECRYPT_MODE, header(envelope.timeHeader),
                    Base64.getMimeDecoder().decode(body));
            if (!envelope.sign(plain).equals(header(envelope.signHeader))) {
                throw new SecurityException("request " + envelope.signHeader + " does not match its body");
            }
            return plain;
        }

        /** The body decoded from its envelope as JSON; form fields become string members. */
        public synchronized JSONObject json() throws Exception {
            if (json == null) {
                String text = new String(plainBody(), StandardCharsets.UTF_8).trim();
                if (text.startsWith("{")) {
                    json = new JSONObject(text);
                } else {
                    json = new JSONObject();
                    for (Map.Entry<String, String> e : decodeForm(text).entrySet()) {
                        json.put(e.getKey(), e.getValue());
                    }
                }
            }
            return json;
        }

        /** Form fields of an url-encoded body. */
        public Map<String, String> form() throws Exception {
            return decodeForm(new String(plainBody(), StandardCharsets.UTF_8));
        }

        /** The request's `api` (JSON member, form field or query), for api-routed hosts. */
        public String api() throws Exception {
            String api = query.get("api");
            if (api != null) return api;
            return json().optString("api", null);
        }
    }

    /** One answer. */
    public static final class Reply {
        public final int status;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        private Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        public static Reply status(int status, String text) {
            Reply r = new Reply(status, text.getBytes(StandardCharsets.UTF_8));
            r.headers.put("Content-Type", "text/plain; charset=utf-8");
            return r;
        }

        /** Raw bytes of the given content type (e.g. an image a page or banner names). */
        public static Reply bytes(String contentType, byte[] body) {
            Reply r = new Reply(200, body);
            r.headers.put("Content-Type", contentType);
            return r;
        }

        /** Plain JSON. */
        public static Reply json(JSONObject json) {
            Reply r = new Reply(200, json.toString().getBytes(StandardCharsets.UTF_8));
            r.headers.put("Content-Type", "application/json; charset=utf-8");
            return r;
        }

        /** The JSON in the given envelope, signed and encrypted with the current time. */
        public static Reply in(Envelope envelope, JSONObject json) throws Exception {
            if (envelope == Envelope.PLAIN) return json(json);
            byte[] plain = json.toString().getBytes(StandardCharsets.UTF_8);
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            byte[] sealed = Base64.getMimeEncoder().encode(envelope.crypt(Cipher.ENCRYPT_MODE, timestamp, plain));
            Reply r = new Reply(200, sealed);
            r.headers.put("Content-Type", "text/html; charset=utf-8");
            r.headers.put(envelope.timeHeader, timestamp);
            r.headers.put(envelope.signHeader, envelope.sign(plain));
            if (envelope == Envelope.SIGNED) r.headers.put("ISCRYPT", "1");
            return r;
        }

        /** AuthV4/provision/membership/profile envelope. */
        public static Reply signed(JSONObject json) throws Exception {
            return in(Envelope.SIGNED, json);
        }

        /** Md5SignedRequest (gateway) envelope; the SDK reads `errno`. */
        public static Reply md5Signed(JSONObject json) throws Exception {
            return in(Envelope.MD5_SIGNED, json);
        }

        /** Sha1SignedRequest (logincenter) envelope; the SDK reads `errno`. */
        public static Reply hashed(JSONObject json) throws Exception {
            return in(Envelope.HASHED, json);
        }

        /** The JSON in the same envelope as the call came in. */
        public static Reply to(Call call, JSONObject json) throws Exception {
            return in(call.envelope, json);
        }
    }

    static Map<String, String> decodeForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static byte[] digest(String algorithm, byte[] data) throws Exception {
        return MessageDigest.getInstance(algorithm).digest(data);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
