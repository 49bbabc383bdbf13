// Stand-in for PdfStift's own server (the real one is not part of this repository):
// small helpers for JSON files, request parts, hashes and paths used by the other stand-in classes.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Io {
    static final Gson G = new GsonBuilder().disableHtmlEscaping().create();

    /** An error answered as {"error": msg} with the given HTTP status. */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    static Fail fail(int code, String msg) { return new Fail(code, msg); }

    static JsonObject read(File f) {
        try {
            JsonElement e = JsonParser.parseString(Files.readString(f.toPath()));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Exception e) { return new JsonObject(); }
    }

    static void write(File f, JsonElement j) throws IOException { write(f, G.toJson(j).getBytes(StandardCharsets.UTF_8)); }

    /** Writes through a temporary file so readers never see half a file. */
    static void write(File f, byte[] b) throws IOException {
        f.getParentFile().mkdirs();
        File t = new File(f.getPath() + ".tmp");
        Files.write(t.toPath(), b);
        Files.move(t.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static JsonElement parse(String s) {
        try { return JsonParser.parseString(s); } catch (Exception e) { return null; }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double dbl(JsonElement e, double d) {
        try { return e == null || e.isJsonNull() ? d : e.getAsDouble(); } catch (Exception x) { return d; }
    }

    static double dbl(JsonObject o, String k, double d) { return o == null ? d : dbl(o.get(k), d); }

    static long lng(JsonObject o, String k, long d) { return (long) dbl(o, k, d); }

    static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        JsonObject n = new JsonObject(); o.add(k, n); return n;
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e != null && e.isJsonArray()) return e.getAsJsonArray();
        if (e != null && e.isJsonPrimitive()) {           // multipart fields carry JSON as text
            JsonElement p = parse(e.getAsString());
            if (p != null && p.isJsonArray()) return p.getAsJsonArray();
        }
        return new JsonArray();
    }

    /** Builds an object from key/value pairs. */
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) j.add((String) kv[i], el(kv[i + 1]));
        return j;
    }

    static JsonElement el(Object v) {
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v == null) return com.google.gson.JsonNull.INSTANCE;
        return new JsonPrimitive(v.toString());
    }

    static JsonArray strings(List<String> l) { JsonArray a = new JsonArray(); l.forEach(a::add); return a; }

    static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static String sha1(byte[] b) {
        try { return hex(MessageDigest.getInstance("SHA-1").digest(b)); } catch (Exception e) { throw new RuntimeException(e); }
    }

    static String sha1(String s) { return sha1(s.getBytes(StandardCharsets.UTF_8)); }

    static String sha256(String s) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /** SHA-256 over the first ≤64 KiB and the last ≤1 MiB of the file, the form the app's Burn.fingerprint sends. */
    static String fingerprint(File f) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long len = raf.length();
            byte[] head = new byte[(int) Math.min(65536L, len)];
            raf.readFully(head); md.update(head);
            long ts = Math.max(0L, len - 1048576L);
            raf.seek(ts);
            byte[] tail = new byte[(int) (len - ts)];
            raf.readFully(tail); md.update(tail);
            return hex(md.digest());
        } catch (java.security.NoSuchAlgorithmException e) { throw new IOException(e); }
    }

    /** A relative path that stays inside its folder and has no hidden parts. */
    static String safeRel(String p) {
        String s = p == null ? "" : p.replace('\\', '/').trim();
        while (s.startsWith("/")) s = s.substring(1);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (s.isEmpty()) throw fail(400, "Ungültiger Pfad.");
        for (String part : s.split("/", -1))
            if (part.isEmpty() || part.startsWith(".")) throw fail(400, "Ungültiger Pfad.");
        return s;
    }

    /** A file or folder name: no separators or control characters, at most 80 characters, fb when empty. */
    static String clean(String s, String fb) {
        String t = (s == null ? "" : s).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        while (t.startsWith(".")) t = t.substring(1).trim();
        if (t.length() > 80) t = t.substring(0, 80).trim();
        return t.isEmpty() ? fb : t;
    }

    static String rel(File base, File f) { return base.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'); }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** One part of a multipart/form-data body; filename is null for text fields. */
    static final class Part {
        final String name, filename; final byte[] data;
        Part(String name, String filename, byte[] data) { this.name = name; this.filename = filename; this.data = data; }
        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\""), FILE = Pattern.compile("filename=\"([^\"]*)\"");

    static List<Part> multipart(byte[] body, String contentType) {
        List<Part> out = new ArrayList<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!bm.find()) return out;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int hend = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hend < 0) break;
            String headers = new String(body, start, hend - start, StandardCharsets.UTF_8);
            int end = indexOf(body, next, hend + 4);
            if (end < 0) break;
            Matcher n = NAME.matcher(headers), f = FILE.matcher(headers);
            out.add(new Part(n.find() ? n.group(1) : "", f.find() ? f.group(1) : null, Arrays.copyOfRange(body, hend + 4, end)));
            pos = end + 2;
        }
        return out;
    }

    static int indexOf(byte[] h, byte[] n, int from) {
        outer:
        for (int i = Math.max(0, from); i <= h.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
