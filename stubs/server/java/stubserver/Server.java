// Stand-in for PdfStift's own server (the real one is not part of this repository), written from the
// app's callers: api.php actions, android/version.json with its APK, hilfe.html, the deck page
// ("?android=1&open=<path>"), live.php and cloud.php. State is kept as files and JSON in the data folder.
// Start: java -cp <test class path> stubserver.Server --port N --data DIR --user name:pass (repeatable);
// prints "LISTENING <port>" once it accepts requests on 127.0.0.1.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Server {
    static File data;
    /** Guards every change of the data folder. */
    static final Object LOCK = new Object();
    static final SecureRandom RND = new SecureRandom();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = 8080;
        JsonObject users = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--data": data = new File(args[i + 1]).getAbsoluteFile(); break;
                case "--user": {
                    if (data == null) data = new File("stub-data").getAbsoluteFile();
                    if (users == null) users = Io.read(new File(data, "users.json"));
                    String u = args[i + 1]; int c = u.indexOf(':');
                    if (c <= 0) throw new IllegalArgumentException("--user name:pass");
                    users.addProperty(u.substring(0, c), Io.sha256(u.substring(c + 1)));
                    break;
                }
                default: throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        if (data == null) data = new File("stub-data").getAbsoluteFile();
        data.mkdirs();
        if (users != null) Io.write(new File(data, "users.json"), users);
        seed();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        s.createContext("/", Server::handle);
        s.setExecutor(Executors.newFixedThreadPool(8));
        s.start();
        System.out.println("LISTENING " + s.getAddress().getPort());
        System.out.flush();
    }

    /** Files the app fetches that a fresh data folder lacks: the help page, the update note, the cloud folders. */
    private static void seed() throws Exception {
        File help = new File(data, "hilfe.html");
        if (!help.isFile()) Io.write(help, Pages.HELP.getBytes(StandardCharsets.UTF_8));
        File ver = new File(data, "android/version.json");
        if (!ver.isFile()) Io.write(ver, Io.o("versionCode", 235, "versionName", "1.0.235", "notes", "", "apk", "android/pdfstift.apk"));
        new File(data, "cloud/nc").mkdirs();
        new File(data, "cloud/od").mkdirs();
    }

    /** One request: query, body, JSON body or multipart parts, and the logged-in user (or null). */
    static final class Req {
        final HttpExchange x; final Map<String, String> q; final byte[] body;
        JsonObject json = new JsonObject(); List<Io.Part> parts = List.of(); String user, sid;

        Req(HttpExchange x) throws Exception {
            this.x = x;
            q = Io.query(x.getRequestURI().getRawQuery());
            try (InputStream in = x.getRequestBody()) { body = in.readAllBytes(); }
            String ct = x.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/")) parts = Io.multipart(body, ct);
            else if (body.length > 0 && ct != null && ct.contains("json")) {
                JsonElement e = Io.parse(new String(body, StandardCharsets.UTF_8));
                if (e != null && e.isJsonObject()) json = e.getAsJsonObject();
            }
            String ck = x.getRequestHeaders().getFirst("Cookie");
            if (ck != null) for (String c : ck.split(";")) {
                String t = c.trim();
                if (t.startsWith("sid=")) {
                    String s = t.substring(4);
                    String u = Io.str(Io.read(new File(data, "sessions.json")), s);
                    if (!u.isEmpty()) { sid = s; user = u; }
                }
            }
        }

        /** A field from the query, the JSON body or a text part. */
        String p(String k) {
            if (q.containsKey(k)) return q.get(k);
            if (json.has(k)) return Io.str(json, k);
            for (Io.Part pt : parts) if (pt.name.equals(k) && pt.filename == null) return pt.text();
            return "";
        }

        Io.Part file(String k) {
            for (Io.Part pt : parts) if (pt.name.equals(k) && pt.filename != null) return pt;
            return null;
        }

        String need() {
            if (user == null) throw Io.fail(401, "Bitte anmelden.");
            return user;
        }
    }

    static void handle(HttpExchange x) {
        try {
            Req r = new Req(x);
            String path = x.getRequestURI().getPath();
            if (path.equals("/api.php")) Actions.run(r);
            else if (path.equals("/") && r.q.containsKey("open")) Pages.deck(r);
            else if (path.equals("/hilfe.html")) file(x, new File(data, "hilfe.html"), "text/html; charset=utf-8");
            else if (path.startsWith("/android/")) file(x, new File(data, Io.safeRel(path)), path.endsWith(".json")
                ? "application/json" : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
            else if (path.equals("/live.php")) Pages.live(r);
            else if (path.equals("/cloud.php")) Pages.cloud(r);
            else send(x, 404, "text/plain; charset=utf-8", "Nicht gefunden.".getBytes(StandardCharsets.UTF_8));
        } catch (Io.Fail f) {
            trySend(x, f.code, f.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
            trySend(x, 500, "Serverfehler: " + t);
        } finally { x.close(); }
    }

    private static void trySend(HttpExchange x, int code, String msg) {
        try { json(x, code, Io.o("error", msg)); } catch (Exception ignored) {}
    }

    static void json(HttpExchange x, int code, JsonElement j) throws Exception {
        send(x, code, "application/json; charset=utf-8", Io.G.toJson(j).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Cache-Control", "no-store");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    /** Streams a file with its length (the app shows download progress from it); 404 when missing. */
    static void file(HttpExchange x, File f, String type) throws Exception {
        if (!f.isFile()) throw Io.fail(404, "Datei nicht gefunden.");
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Cache-Control", "no-store");
        // Read whole first: a pageop may replace the file while it is sent.
        byte[] b = Files.readAllBytes(f.toPath());
        x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    static String html(HttpExchange x, int code, String title, String body) throws Exception {
        String page = "<!doctype html><html lang=\"de\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
            + "<title>" + Io.html(title) + "</title><style>body{font-family:sans-serif;margin:16px;color:#1B1F29}a{color:#1E2F6E}"
            + "li{margin:8px 0}textarea,input{width:100%;box-sizing:border-box;font-size:16px}button{font-size:16px;margin:4px}</style></head><body>"
            + body + "</body></html>";
        send(x, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        return page;
    }

    // ---- users and sessions ----

    static boolean checkUser(String user, String pass) {
        String h = Io.str(Io.read(new File(data, "users.json")), user);
        return !h.isEmpty() && h.equals(Io.sha256(pass));
    }

    static String newSession(String user) throws Exception {
        byte[] b = new byte[20]; RND.nextBytes(b);
        String sid = Io.hex(b);
        File f = new File(data, "sessions.json");
        JsonObject s = Io.read(f); s.addProperty(sid, user); Io.write(f, s);
        return sid;
    }

    static void endSession(String sid) throws Exception {
        if (sid == null) return;
        File f = new File(data, "sessions.json");
        JsonObject s = Io.read(f); s.remove(sid); Io.write(f, s);
    }

    /** A per-user folder of one kind, e.g. dir("files", "anna") = DATA/files/anna. */
    static File dir(String kind, String user) {
        File d = new File(data, kind + "/" + user); d.mkdirs(); return d;
    }

    static byte[] readAll(File f) throws Exception { return Files.readAllBytes(f.toPath()); }
}
