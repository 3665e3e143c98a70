// Stand-in HTTP server for tests and local runs, JDK only: it answers on loopback in place of the file host's
// REST API (OAuth 1.0a signed), the app's config backend, the web search (custom search element) and the promote
// list, computing every answer from the data files in the data folder (system property server.data, else
// stubs/server/data relative to the working directory).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StandInServer {

    private static final Pattern HEADER_PARAM = Pattern.compile("([A-Za-z0-9_]+)\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern FOLDER = Pattern.compile("/v1_2/folders/([^/]+)");
    private static final Pattern FOLDER_FILES = Pattern.compile("/v1_1/folders/([^/]+)/files");
    private static final Pattern FILE_INFO = Pattern.compile("/v1_1/files/([^/]+)");
    private static final Pattern PREVIEW = Pattern.compile("/v1_2/files/([^/]+)/preview");
    private static final Pattern THUMB = Pattern.compile("/v1_2/files/([^/]+)/thumbnails/[^/]+");

    private final Catalog data;
    private final HttpServer server;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    /** Issued OAuth tokens → their secrets. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> cseTokens = ConcurrentHashMap.newKeySet();

    private StandInServer(int port) throws IOException {
        data = new Catalog(Paths.get(System.getProperty("server.data", "stubs/server/data")));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server on " + s.url());
        Thread.currentThread().join();
    }

    /** Starts serving on 127.0.0.1:port (0 = a free port). */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, error("method not allowed", 405));
                return;
            }
            String path = ex.getRequestURI().getPath();
            List<String[]> query = params(ex.getRequestURI().getRawQuery());
            Map<String, String> q = new HashMap<>();
            for (String[] p : query) {
                q.putIfAbsent(p[0], p[1]);
            }
            Matcher m;
            if (path.equals("/dev/ping.jsp")) {
                send(ex, 200, "text/plain", "PONG");
            } else if (path.equals("/4shared/4shared_1.4.php")) {
                config(ex, q);
            } else if (path.equals("/oauth/token")) {
                token(ex, query, q);
            } else if (path.equals("/web/rest/v1_2/files")) {
                webFiles(ex, q);
            } else if (path.equals("/cse.js")) {
                cseJs(ex, q);
            } else if (path.equals("/customsearch/v1element")) {
                cseSearch(ex, q);
            } else if (path.equals("/promote.php")) {
                List<Object> out = new ArrayList<>();
                for (Catalog.Promote p : data.promotes) {
                    out.add(obj("name", p.name, "link", p.link, "icon", fileUrl(p.icon)));
                }
                send(ex, 200, out);
            } else if (path.startsWith("/files/")) {
                rawFile(ex, path.substring("/files/".length()));
            } else if ((m = FOLDER.matcher(path)).matches()) {
                if (signed(ex, query, false)) {
                    Catalog.Folder d = data.folder(m.group(1));
                    if (d == null) {
                        send(ex, 404, error("folder not found", 404));
                    } else {
                        send(ex, 200, obj("id", d.id, "name", d.name, "numFiles", data.inFolder(d.id).size()));
                    }
                }
            } else if ((m = FOLDER_FILES.matcher(path)).matches()) {
                if (signed(ex, query, false)) {
                    Catalog.Folder d = data.folder(m.group(1));
                    if (d == null) {
                        send(ex, 404, error("folder not found", 404));
                    } else {
                        boolean id3 = q.getOrDefault("addFields", "").contains("id3");
                        List<Object> out = new ArrayList<>();
                        for (Catalog.Entry e : page(data.inFolder(d.id), q, "offset", 0, "limit", 20)) {
                            out.add(fileInfo(e, id3));
                        }
                        send(ex, 200, obj("files", out));
                    }
                }
            } else if ((m = FILE_INFO.matcher(path)).matches()) {
                if (signed(ex, query, false)) {
                    Catalog.Entry e = data.file(m.group(1));
                    if (e == null) {
                        send(ex, 404, error("file not found", 404));
                    } else {
                        send(ex, 200, fileInfo(e, q.getOrDefault("addFields", "").contains("id3")));
                    }
                }
            } else if ((m = PREVIEW.matcher(path)).matches() || (m = THUMB.matcher(path)).matches()) {
                if (signed(ex, query, false)) {
                    Catalog.Entry e = data.file(m.group(1));
                    if (e == null) {
                        send(ex, 404, error("file not found", 404));
                    } else {
                        ex.getResponseHeaders().set("Location", fileUrl(path.endsWith("/preview") ? e.content : e.thumbnail));
                        ex.sendResponseHeaders(302, -1);
                    }
                }
            } else {
                send(ex, 404, error("not found: " + path, 404));
            }
        } catch (IllegalArgumentException e) {
            send(ex, 400, error("bad request: " + e.getMessage(), 400));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, error("server error: " + e, 500));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- endpoints

    private void config(HttpExchange ex, Map<String, String> q) throws IOException {
        if (q.getOrDefault("signature", "").isEmpty() || q.getOrDefault("time", "").isEmpty()) {
            send(ex, 400, error("signature and time are required", 400));
            return;
        }
        send(ex, 200, obj(
                "admob", obj("app_id", c("admob.app_id"), "banner_id", c("admob.banner_id"),
                        "interstitial_id", c("admob.interstitial_id"), "native_id", c("admob.native_id"),
                        "video_id", c("admob.video_id")),
                "facebook", obj("banner_id", c("facebook.banner_id"), "interstitial_id", c("facebook.interstitial_id"),
                        "native_id", c("facebook.native_id")),
                "ad_active", Integer.parseInt(c("ad_active")),
                "random_start", Integer.parseInt(c("random_start")),
                "random_finish", Integer.parseInt(c("random_finish")),
                "random_selected", Integer.parseInt(c("random_selected")),
                "oauth_consumer_key", c("oauth_consumer_key"),
                "oauth_consumer_screet", c("oauth_consumer_screet"),
                "xclient", c("xclient"),
                "cse", obj("cx", c("cse.cx"), "key", c("cse.key"), "sig", c("cse.sig"), "xclient", c("cse.xclient")),
                "keyword", c("keyword"),
                "isGhost", Boolean.parseBoolean(c("isGhost")),
                "email", c("email"),
                "pwd", c("pwd")));
    }

    private void token(HttpExchange ex, List<String[]> query, Map<String, String> q) throws IOException {
        if (!signed(ex, query, true)) {
            return;
        }
        if (!c("email").equals(q.get("sauth_login")) || !c("pwd").equals(q.get("sauth_password"))) {
            send(ex, 401, error("invalid login or password", 401));
            return;
        }
        String token = hex(16);
        String secret = hex(20);
        tokens.put(token, secret);
        // The body holds form-encoded pairs like an RFC 5849 token response but is labelled
        // text/plain, where the RFC names application/x-www-form-urlencoded.
        send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret);
    }

    private void webFiles(HttpExchange ex, Map<String, String> q) throws IOException {
        List<Catalog.Entry> found = data.search(q.get("type"), q.get("query"), q.get("sort"));
        List<Object> items = new ArrayList<>();
        for (Catalog.Entry e : page(found, q, "offset", 0, "limit", 20)) {
            Map<String, Object> item = obj("fileId", e.id, "fileName", e.name, "fileSize", e.size,
                    "thumbnailUrl", fileUrl(e.thumbnail));
            if (e.isAudio()) {
                Map<String, Object> meta = obj("bitRate", e.bitrate);
                if (!e.length.isEmpty()) {
                    long s = Math.round(Long.parseLong(e.length) / 1000.0);
                    meta.put("duration", String.format("%d:%02d", s / 60, s % 60));
                }
                if (!e.year.isEmpty()) {
                    meta.put("year", e.year);
                }
                item.put("metaInfo", meta);
            }
            items.add(item);
        }
        send(ex, 200, obj("items", items, "totalCount", found.size()));
    }

    private void cseJs(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!c("cse.cx").equals(q.get("cx"))) {
            send(ex, 403, obj("error", obj("code", 403, "message", "unknown cx")));
            return;
        }
        String tok = hex(12);
        cseTokens.add(tok);
        send(ex, 200, "text/javascript", "/* stand-in search element loader */\n"
                + "(function(opts){window.__standInCse=opts;})({\"cse_token\":\"" + tok + "\"});\n");
    }

    private void cseSearch(HttpExchange ex, Map<String, String> q) throws IOException {
        String tok = q.get("cse_tok");
        if (tok == null || !cseTokens.contains(tok)) {
            send(ex, 403, obj("error", obj("code", 403, "message", "invalid cse_tok")));
            return;
        }
        String query = q.getOrDefault("q", "");
        String corrected = data.corrected(query);
        List<String> words = Catalog.queryWords(corrected != null ? corrected : query);
        List<Object> all = new ArrayList<>();
        if (!words.isEmpty()) {
            for (Catalog.Folder d : data.folders) {
                if (Catalog.matches(d.name, words)) {
                    all.add(obj("unescapedUrl", "http://www.4shared.com/folder/" + d.id + "/" + form(d.name) + ".html",
                            "titleNoFormatting", d.name));
                }
            }
            for (Catalog.Entry e : data.files) {
                if (Catalog.matches(e.name, words)) {
                    all.add(obj("unescapedUrl", "http://www.4shared.com/" + (e.isAudio() ? "mp3/" : "photo/") + e.id
                                    + "/" + form(e.baseName()) + ".html",
                            "titleNoFormatting", e.name,
                            "richSnippet", obj("cseImage", obj("src", fileUrl(e.thumbnail)))));
                }
            }
        }
        Map<String, Object> out = obj("results", page(all, q, "start", 0, "num", 10));
        if (corrected != null) {
            out.put("spelling", obj("type", "SPELL_CORRECTED_RESULTS", "correctedQuery", corrected));
        }
        send(ex, 200, out);
    }

    private void rawFile(HttpExchange ex, String name) throws IOException {
        Path p = data.filesDir.resolve(name);
        if (!name.matches("[A-Za-z0-9][A-Za-z0-9._-]*") || !Files.isRegularFile(p)) {
            send(ex, 404, error("no such file: " + name, 404));
            return;
        }
        String lower = name.toLowerCase();
        String type = lower.endsWith(".mp3") ? "audio/mpeg" : lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(p));
    }

    private Map<String, Object> fileInfo(Catalog.Entry e, boolean withId3) {
        Map<String, Object> o = obj("id", e.id, "name", e.name, "size", e.size, "mimeType", e.mimeType,
                "modified", e.modified, "thumbnailUrl", fileUrl(e.thumbnail));
        if (e.preview) {
            o.put("previewUrl", fileUrl(e.content));
        }
        Map<String, Object> id3 = new LinkedHashMap<>();
        String[][] fields = {{"artist", e.artist}, {"title", e.title}, {"album", e.album}, {"year", e.year},
                {"bitrate", e.bitrate}, {"samplerate", e.samplerate}, {"length", e.length}};
        for (String[] f : fields) {
            if (!f[1].isEmpty()) {
                id3.put(f[0], f[1]);
            }
        }
        if (withId3 && !id3.isEmpty()) {
            o.put("id3", id3);
        }
        return o;
    }

    // ---------------------------------------------------------------- OAuth 1.0a (RFC 5849, HMAC-SHA1)

    /**
     * Checks the Authorization header; on failure answers 401 and returns false. The base-string URI is
     * "http://" + Host without its port + the decoded path, as the app signs it. A sign-in may carry no token.
     */
    private boolean signed(HttpExchange ex, List<String[]> query, boolean signIn) throws IOException {
        String problem = oauthProblem(ex, query, signIn);
        if (problem != null) {
            // Every problem answers 401 here, while RFC 5849 recommends 400 for a missing
            // parameter or an unsupported signature method and keeps 401 for bad client
            // credentials, token, signature or nonce.
            send(ex, 401, error(problem, 401));
            return false;
        }
        return true;
    }

    private String oauthProblem(HttpExchange ex, List<String[]> query, boolean signIn) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "OAuth ", 0, 6)) {
            return "missing OAuth Authorization header";
        }
        Map<String, String> hp = new LinkedHashMap<>();
        Matcher m = HEADER_PARAM.matcher(h.substring(6));
        while (m.find()) {
            hp.put(m.group(1), URLDecoder.decode(m.group(2).replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        String signature = hp.get("oauth_signature");
        if (signature == null) {
            return "missing oauth_signature";
        }
        // Only HMAC-SHA1 passes here; RFC 5849 also defines RSA-SHA1 and PLAINTEXT.
        if (!"HMAC-SHA1".equals(hp.get("oauth_signature_method"))) {
            return "oauth_signature_method must be HMAC-SHA1";
        }
        if (!c("oauth_consumer_key").equals(hp.get("oauth_consumer_key"))) {
            return "unknown oauth_consumer_key";
        }
        String token = hp.getOrDefault("oauth_token", "");
        String tokenSecret = token.isEmpty() && signIn ? "" : tokens.get(token);
        if (tokenSecret == null) {
            return token.isEmpty() ? "missing oauth_token" : "unknown oauth_token";
        }
        // oauth_timestamp, oauth_nonce and oauth_version are signed over but never checked here,
        // where RFC 5849 has the server refuse a nonce, timestamp and token combination used
        // before and an oauth_version other than 1.0.
        List<String[]> ps = new ArrayList<>();
        for (String[] p : query) {
            ps.add(new String[]{enc(p[0]), enc(p[1])});
        }
        for (Map.Entry<String, String> p : hp.entrySet()) {
            if (p.getKey().startsWith("oauth_") && !p.getKey().equals("oauth_signature")) {
                ps.add(new String[]{enc(p.getKey()), enc(p.getValue())});
            }
        }
        ps.sort(Comparator.<String[], String>comparing(p -> p[0]).thenComparing(p -> p[1]));
        StringBuilder norm = new StringBuilder();
        for (String[] p : ps) {
            norm.append(norm.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1";
        } else if (host.startsWith("[")) {
            host = host.substring(0, host.indexOf(']') + 1);
        } else if (host.contains(":")) {
            host = host.substring(0, host.lastIndexOf(':'));
        }
        // RFC 5849 builds this URI from the request's own scheme, a lower-cased host and the port
        // unless it is the scheme's default; here the scheme is always http, the host keeps its
        // case and every port is dropped, so a client signing per the RFC against port 8080 gets
        // invalid oauth_signature.
        String base = "GET&" + enc("http://" + host + ex.getRequestURI().getPath()) + "&" + enc(norm.toString());
        String key = enc(c("oauth_consumer_screet")) + "&" + enc(tokenSecret);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
                return "invalid oauth_signature";
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** RFC 3986 percent-encoding: unreserved A-Za-z0-9-._~ kept, the rest %XX upper-case. */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    // ---------------------------------------------------------------- helpers

    /** The decoded query parameters in order (name, value); a malformed escape throws IllegalArgumentException. */
    private static List<String[]> params(String rawQuery) {
        List<String[]> out = new ArrayList<>();
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                if (!part.isEmpty()) {
                    int eq = part.indexOf('=');
                    String n = eq < 0 ? part : part.substring(0, eq);
                    String v = eq < 0 ? "" : part.substring(eq + 1);
                    out.add(new String[]{URLDecoder.decode(n, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8)});
                }
            }
        }
        return out;
    }

    /** The slice [from, from+count) of the list, from and count read from the query (with defaults). */
    private static <T> List<T> page(List<T> all, Map<String, String> q, String fromName, int fromDefault,
                                    String countName, int countDefault) {
        int from = q.containsKey(fromName) ? Integer.parseInt(q.get(fromName).trim()) : fromDefault;
        int count = q.containsKey(countName) ? Integer.parseInt(q.get(countName).trim()) : countDefault;
        from = Math.max(0, Math.min(from, all.size()));
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(0, count))));
    }

    private String c(String key) {
        return data.conf(key);
    }

    private String fileUrl(String name) {
        return url() + "/files/" + name;
    }

    private static String form(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static Map<String, Object> error(String message, int code) {
        return obj("message", message, "code", code);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        StringBuilder sb = new StringBuilder();
        json(sb, json);
        send(ex, code, "application/json; charset=utf-8", sb.toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** A tiny JSON writer: maps, collections, strings, numbers, booleans and null. */
    static void json(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(first ? "" : ",");
                first = false;
                json(sb, String.valueOf(e.getKey()));
                sb.append(':');
                json(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object x : (Collection<?>) o) {
                sb.append(first ? "" : ",");
                first = false;
                json(sb, x);
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char ch : o.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') {
                    sb.append('\\').append(ch);
                } else if (ch < 0x20) {
                    sb.append(String.format("\\u%04x", (int) ch));
                } else {
                    sb.append(ch);
                }
            }
            sb.append('"');
        }
    }
}
