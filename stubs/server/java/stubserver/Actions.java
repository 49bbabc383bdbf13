// Stand-in for PdfStift's own server (the real one is not part of this repository): the api.php actions,
// written from the app's callers (Api, Store, Burn, PageOps, MainActivity, Notebook pages, Settings, …).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

final class Actions {
    static final String NB = "@nb/";
    static final String[] COLORS = {"#1E2F6E", "#2F9E44", "#E8590C", "#7048E8", "#C2255C", "#1098AD", "#F08C00", "#5C940D"};

    static long now() { return System.currentTimeMillis() / 1000; }

    static void run(Server.Req r) throws Exception {
        String a = r.q.getOrDefault("a", "");
        if (a.equals("login")) { login(r); return; }
        if (a.equals("me")) { Server.json(r.x, 200, Io.o("loggedIn", r.user != null, "user", r.user == null ? "" : r.user)); return; }
        String u = r.need();
        switch (a) {   // answers that are files, or slow work, run outside the lock
            case "pdf": Server.file(r.x, libFile(u, r.p("path")), "application/pdf"); return;
            case "version": {
                String id = r.p("id").replaceAll("[^0-9]", "");
                Server.file(r.x, new File(verDir(u, Io.safeRel(r.p("path"))), id + ".pdf"), "application/pdf"); return;
            }
            case "img": Server.file(r.x, imgFile(u, r.p("src")), r.p("src").endsWith(".png") ? "image/png" : "image/jpeg"); return;
            case "audio": Server.file(r.x, new File(Server.dir("audio", u), cleanId(r.p("id")) + ".m4a"), "audio/mp4"); return;
            case "thumb": {
                String rel = Io.safeRel(r.p("path"));
                Server.send(r.x, 200, "image/jpeg", Pdfs.thumb(u, rel, libFile(u, rel))); return;
            }
            case "convert": {
                Io.Part f = r.file("file");
                if (f == null) throw Io.fail(400, "Keine Datei empfangen.");
                Server.send(r.x, 200, "application/pdf", soffice(f.data, f.filename)); return;
            }
            case "deckpdf": Server.send(r.x, 200, "application/pdf", Pdfs.deckPdf(u, Io.read(deckFile(u, r.p("path"))))); return;
            case "usagereport": Server.send(r.x, 200, "text/plain; charset=utf-8", usageReport(u, r.p("days")).getBytes(StandardCharsets.UTF_8)); return;
            default:
        }
        JsonElement out;
        synchronized (Server.LOCK) { out = act(r, u, a); }
        Server.json(r.x, 200, out);
    }

    private static void login(Server.Req r) throws Exception {
        String user = r.p("user"), pass = r.p("password");
        if (!Server.checkUser(user, pass)) throw Io.fail(403, "Benutzername oder Passwort stimmt nicht.");
        String sid;
        synchronized (Server.LOCK) { sid = Server.newSession(user); }
        r.x.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
        Server.json(r.x, 200, Io.o("ok", true, "user", user));
    }

    private static JsonElement act(Server.Req r, String u, String a) throws Exception {
        switch (a) {
            case "logout": Server.endSession(r.sid); r.x.getResponseHeaders().add("Set-Cookie", "sid=; Path=/; Max-Age=0"); return ok();
            case "list": return list(u);
            case "upload": return upload(r, u);
            case "pageop": case "burn": return replace(r, u, a);
            case "versions": return Io.o("versions", versions(u, Io.safeRel(r.p("path"))));
            case "purgebackup": {
                File d = verDir(u, Io.safeRel(r.p("path")));
                int n = Io.arr(Io.read(new File(d, "index.json")), "list").size();
                deleteTree(d);
                return Io.o("ok", true, "deleted", n);
            }
            case "notes": return notesDoc(u, Io.safeRel(r.p("path")));
            case "sync": {
                String rel = Io.safeRel(r.p("path"));
                if (!exists(u, rel)) throw Io.fail(404, "Datei nicht gefunden.");
                return sync(u, rel, Io.arr(r.json, "add"), Io.arr(r.json, "del"));
            }
            case "boards": return Io.o("books", books(u));
            case "nbnew": return nbNew(r, u);
            case "nbmeta": {
                File f = boardFile(u, r.p("path"));
                if (!f.isFile()) throw Io.fail(404, "Nicht gefunden.");
                JsonObject m = Io.read(f); m.addProperty("mtime", f.lastModified() / 1000); m.addProperty("path", r.p("path"));
                return m;
            }
            case "nbset": {
                File f = boardFile(u, r.p("path"));
                if (!f.isFile()) throw Io.fail(404, "Nicht gefunden.");
                JsonObject m = Io.read(f);
                if (Arrays.asList("dots", "grid", "lines", "plain").contains(r.p("bg"))) m.addProperty("bg", r.p("bg"));
                if (!r.p("title").isBlank()) m.addProperty("title", r.p("title").trim());
                if (r.json.has("level")) m.addProperty("level", (int) Io.dbl(r.json, "level", 0));
                Io.write(f, m);
                return Io.o("ok", true, "meta", m);
            }
            case "nborder": nbOrder(u, Io.arr(r.json, "paths")); return ok();
            case "nbmove": return nbMove(r, u);
            case "nbhist": return r.json.has("t") ? restore(u, Io.safeRel(r.p("path")), Io.lng(r.json, "t", 0)) : history(u, Io.safeRel(r.p("path")));
            case "backlinks": return Io.o("links", backlinks(u, r.p("path")));
            case "pgtext": return pgText(u, Io.arr(r.json, "refs"));
            case "search": return search(u, r.p("q"));
            case "meta": return r.x.getRequestMethod().equals("POST") ? meta(u, r.json) : metaDoc(u);
            case "prefs": {
                File f = new File(Server.dir("prefs", u), "prefs.json");
                JsonObject cur = Io.read(f);
                if (r.x.getRequestMethod().equals("POST")) { r.json.entrySet().forEach(e -> cur.add(e.getKey(), e.getValue())); Io.write(f, cur); }
                return cur;
            }
            case "decks": return Io.o("decks", decks(u));
            case "decknew": return deckNew(u, r.p("title"));
            case "deck": { JsonObject d = Io.read(deckFile(u, r.p("path"))); d.addProperty("path", r.p("path")); return d; }
            case "deckput": {
                File f = deckFile(u, r.p("path"));
                if (!f.isFile()) throw Io.fail(404, "Nicht gefunden.");
                JsonObject d = Io.read(f), n = r.json.has("deck") && r.json.get("deck").isJsonObject() ? r.json.getAsJsonObject("deck") : new JsonObject();
                if (n.has("title")) d.addProperty("title", Io.str(n, "title"));
                if (n.has("slides")) d.add("slides", Io.arr(n, "slides"));
                Io.write(f, d);
                return Io.o("ok", true, "mtime", f.lastModified() / 1000);
            }
            case "imgput": return imgPut(r, u);
            case "audioput": {
                String id = cleanId(r.p("id"));
                Io.Part f = r.file("file");
                if (id.isEmpty() || f == null) throw Io.fail(400, "Keine Aufnahme empfangen.");
                File dir = Server.dir("audio", u);
                Io.write(new File(dir, id + ".m4a"), f.data);
                File idx = new File(dir, "audio.json"); JsonObject m = Io.read(idx);
                m.add(id, Io.o("id", id, "path", r.p("path"), "t", parseLong(r.p("t"), now()), "dur", parseLong(r.p("dur"), 0)));
                Io.write(idx, m);
                return ok();
            }
            case "audiols": {
                File dir = Server.dir("audio", u); JsonArray recs = new JsonArray();
                for (Map.Entry<String, JsonElement> e : Io.read(new File(dir, "audio.json")).entrySet()) {
                    JsonObject rec = e.getValue().getAsJsonObject().deepCopy(); File f = new File(dir, e.getKey() + ".m4a");
                    if (Io.str(rec, "path").equals(r.p("path")) && f.isFile()) { rec.addProperty("size", f.length()); recs.add(rec); }
                }
                return Io.o("recs", recs);
            }
            case "audiodel": {
                String id = cleanId(r.p("id")); File dir = Server.dir("audio", u);
                new File(dir, id + ".m4a").delete();
                File idx = new File(dir, "audio.json"); JsonObject m = Io.read(idx); m.remove(id); Io.write(idx, m);
                return ok();
            }
            case "livestart": return Pages.liveStart(u, Io.safeRel(r.p("path")));
            case "livepush": return Pages.livePush(u, r.json);
            case "livestop": Pages.liveStop(u, r.p("code")); return ok();
            case "usage": {
                StringBuilder sb = new StringBuilder();
                for (JsonElement e : Io.arr(r.json, "ev")) if (e.isJsonObject()) {
                    JsonObject ev = e.getAsJsonObject(); ev.addProperty("dev", r.p("dev")); ev.addProperty("v", r.p("v"));
                    sb.append(Io.G.toJson(ev)).append('\n');
                }
                Files.writeString(new File(Server.dir("usage", u), "events.jsonl").toPath(), sb, StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                return ok();
            }
            case "appreport": {
                String id = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
                File dir = Server.dir("reports", u);
                Io.write(new File(dir, id + ".txt"), (r.p("info") + "\n\n" + r.p("text")).getBytes(StandardCharsets.UTF_8));
                Io.Part shot = r.file("shot");
                if (shot != null) Io.write(new File(dir, id + ".jpg"), shot.data);
                return ok();
            }
            case "applog": {
                String head = "--- " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n";
                Files.writeString(new File(Server.dir("reports", u), "applog.txt").toPath(), head + new String(r.body, StandardCharsets.UTF_8) + "\n",
                    StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                return ok();
            }
            default: throw Io.fail(400, "Unbekannte Aktion: " + a);
        }
    }

    static JsonObject ok() { return Io.o("ok", true); }

    static long parseLong(String s, long d) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return d; } }

    static String cleanId(String s) { return s.replaceAll("[^A-Za-z0-9_-]", ""); }

    static void deleteTree(File f) {
        File[] k = f.listFiles();
        if (k != null) for (File c : k) deleteTree(c);
        f.delete();
    }

    // ---- library ----

    static File lib(String u) { return Server.dir("files", u); }

    static File libFile(String u, String path) { return new File(lib(u), Io.safeRel(path)); }

    static boolean exists(String u, String rel) {
        return rel.startsWith(NB) ? boardFile(u, rel).isFile() : libFile(u, rel).isFile();
    }

    /** Library PDFs below [d], sorted by path. */
    static List<File> pdfs(File d, List<File> out, List<File> dirs) {
        File[] k = d.listFiles();
        if (k == null) return out;
        Arrays.sort(k, Comparator.comparing(f -> f.getName().toLowerCase(Locale.ROOT)));
        for (File f : k) {
            if (f.getName().startsWith(".") || f.getName().endsWith(".tmp")) continue;
            if (f.isDirectory()) { if (dirs != null) dirs.add(f); pdfs(f, out, dirs); }
            else if (f.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) out.add(f);
        }
        return out;
    }

    static JsonObject list(String u) {
        File base = lib(u); List<File> dirs = new ArrayList<>();
        JsonArray folders = new JsonArray(), files = new JsonArray();
        for (File f : pdfs(base, new ArrayList<>(), dirs)) {
            String rel = Io.rel(base, f); File nf = notesFile(u, rel);
            files.add(Io.o("path", rel, "folder", rel.contains("/") ? rel.substring(0, rel.lastIndexOf('/')) : "", "name", f.getName(),
                "size", f.length(), "mtime", f.lastModified() / 1000, "notesMtime", nf.isFile() ? nf.lastModified() / 1000 : 0, "thumb", true));
        }
        for (File d : dirs) folders.add(Io.rel(base, d));
        return Io.o("folders", folders, "files", files);
    }

    static boolean isPdf(byte[] b) { return b.length > 5 && new String(b, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"); }

    static JsonObject upload(Server.Req r, String u) throws Exception {
        String folder = r.p("folder").isBlank() ? "" : Io.safeRel(r.p("folder"));
        File dir = new File(lib(u), folder); dir.mkdirs();
        JsonArray saved = new JsonArray(), errors = new JsonArray();
        for (Io.Part p : r.parts) {
            if (p.filename == null || !(p.name.equals("files[]") || p.name.equals("file"))) continue;
            String fn = Io.clean(r.p("filename").isBlank() ? p.filename : r.p("filename"), "Dokument");
            if (!fn.toLowerCase(Locale.ROOT).endsWith(".pdf")) fn += ".pdf";
            if (!isPdf(p.data)) { errors.add(fn + ": keine PDF-Datei"); continue; }
            File dst = unique(dir, fn.substring(0, fn.length() - 4), ".pdf");
            Io.write(dst, p.data);
            saved.add(Io.rel(lib(u), dst));
        }
        return Io.o("saved", saved, "errors", errors);
    }

    static File unique(File dir, String base, String ext) {
        File f = new File(dir, base + ext);
        for (int i = 2; f.exists(); i++) f = new File(dir, base + " (" + i + ")" + ext);
        return f;
    }

    /** pageop / burn: the PDF replaced by the known base plus its new tail, or by a whole file. */
    static JsonObject replace(Server.Req r, String u, String action) throws Exception {
        String rel = Io.safeRel(r.p("path"));
        File f = libFile(u, rel);
        if (!f.isFile()) throw Io.fail(404, "Datei nicht gefunden.");
        Io.Part tail = r.file("tail"), whole = r.file("pdf");
        byte[] next;
        if (tail != null) {
            if (parseLong(r.p("baseSize"), -1) != f.length() || !r.p("baseFp").equalsIgnoreCase(Io.fingerprint(f)))
                throw Io.fail(409, "Die PDF hat sich auf dem Server geändert – bitte die ganze Datei schicken.");
            byte[] base = Server.readAll(f);
            next = Arrays.copyOf(base, base.length + tail.data.length);
            System.arraycopy(tail.data, 0, next, base.length, tail.data.length);
        } else if (whole != null) next = whole.data;
        else throw Io.fail(400, "Keine Datei empfangen.");
        int pages = Pdfs.pages(next);
        if (pages < 0) throw Io.fail(400, "Die neue Fassung ist keine lesbare PDF.");
        String kind = !r.p("label").isBlank() ? r.p("label") : action.equals("burn") ? "vor dem Einbrennen" : "vor der Änderung";
        keepVersion(u, rel, f, kind);
        Io.write(f, next);
        JsonObject notes = action.equals("burn") ? sync(u, rel, new JsonArray(), Io.arr(Io.o("i", r.p("ids")), "i"))
            : remap(u, rel, r.p("map"), r.p("rot"));
        return Io.o("ok", true, "path", rel, "mtime", f.lastModified() / 1000, "size", f.length(), "pages", pages, "notes", notes);
    }

    // ---- versions ----

    static File verDir(String u, String rel) { return new File(Server.dir("versions", u), Io.sha1(rel)); }

    static void keepVersion(String u, String rel, File cur, String kind) throws Exception {
        JsonObject settings = Io.obj(Io.read(new File(Server.dir("prefs", u), "prefs.json")), "settings");
        int keep = (int) Math.max(0, Math.min(10, Io.dbl(settings, "keepVersions", 5)));
        File d = verDir(u, rel), idxF = new File(d, "index.json");
        JsonObject idx = Io.read(idxF); JsonArray list = Io.arr(idx, "list");
        if (keep > 0) {
            long id = System.currentTimeMillis();
            for (JsonElement e : list) id = Math.max(id, Io.lng(e.getAsJsonObject(), "id", 0) + 1);
            Io.write(new File(d, id + ".pdf"), Server.readAll(cur));
            list.add(Io.o("id", String.valueOf(id), "time", now(), "kind", kind, "size", cur.length()));
        }
        while (list.size() > keep) new File(d, Io.str(list.remove(0).getAsJsonObject(), "id") + ".pdf").delete();
        idx.addProperty("path", rel); idx.add("list", list);
        Io.write(idxF, idx);
    }

    static JsonArray versions(String u, String rel) {
        JsonArray list = Io.arr(Io.read(new File(verDir(u, rel), "index.json")), "list"), out = new JsonArray();
        for (int i = list.size() - 1; i >= 0; i--) out.add(list.get(i));
        return out;
    }

    // ---- notes: one document per PDF or notebook page ----

    static File notesFile(String u, String rel) { return new File(Server.dir("notes", u), Io.sha1(rel) + ".json"); }

    static JsonObject notesDoc(String u, String rel) {
        JsonObject n = Io.read(notesFile(u, rel));
        Io.obj(n, "strokes"); Io.obj(n, "deleted");
        n.addProperty("path", rel);
        if (!n.has("rev")) n.addProperty("rev", 0);
        return n;
    }

    static void saveNotes(String u, String rel, JsonObject n, boolean snapshot) throws Exception {
        n.addProperty("rev", Io.lng(n, "rev", 0) + 1);
        Io.write(notesFile(u, rel), n);
        if (snapshot) snapshot(u, rel, n);
    }

    /** Adds and deletes strokes; a deleted id is not taken in again later. */
    static JsonObject sync(String u, String rel, JsonArray add, JsonArray del) throws Exception {
        JsonObject n = notesDoc(u, rel), st = n.getAsJsonObject("strokes"), dl = n.getAsJsonObject("deleted");
        boolean changed = false;
        for (JsonElement e : del) {
            String id = e.isJsonPrimitive() ? e.getAsString() : "";
            if (id.isEmpty()) continue;
            changed |= st.remove(id) != null;
            dl.addProperty(id, now());
        }
        for (JsonElement e : add) {
            if (!e.isJsonObject()) continue;
            String id = Io.str(e.getAsJsonObject(), "id");
            if (id.length() < 6 || id.length() > 40 || dl.has(id)) continue;
            st.add(id, e); changed = true;
        }
        if (changed || del.size() > 0) saveNotes(u, rel, n, changed);
        return n;
    }

    /** After a page operation: strokes follow their page (map old → new, -1 = removed) and turn with it (rot). */
    static JsonObject remap(String u, String rel, String mapTxt, String rotTxt) throws Exception {
        JsonObject n = notesDoc(u, rel);
        JsonElement me = Io.parse(mapTxt.isBlank() ? "[]" : mapTxt), re = Io.parse(rotTxt.isBlank() ? "{}" : rotTxt);
        Map<Integer, Integer> map = new TreeMap<>();
        if (me != null && me.isJsonArray()) for (int i = 0; i < me.getAsJsonArray().size(); i++) map.put(i, (int) Io.dbl(me.getAsJsonArray().get(i), i));
        if (me != null && me.isJsonObject()) for (Map.Entry<String, JsonElement> e : me.getAsJsonObject().entrySet())
            map.put(Integer.parseInt(e.getKey()), (int) Io.dbl(e.getValue(), 0));
        JsonObject rot = re != null && re.isJsonObject() ? re.getAsJsonObject() : new JsonObject();
        if (map.isEmpty() && rot.size() == 0) return n;
        JsonObject st = n.getAsJsonObject("strokes"), out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : st.entrySet()) {
            JsonObject s = e.getValue().getAsJsonObject();
            int old = (int) Io.dbl(s, "p", 0), np = map.getOrDefault(old, old);
            if (np < 0) { n.getAsJsonObject("deleted").addProperty(e.getKey(), now()); continue; }
            s.addProperty("p", np);
            JsonElement rv = rot.get(String.valueOf(np));
            if (rv != null) turn(s, rv);
            out.add(e.getKey(), s);
        }
        n.add("strokes", out);
        saveNotes(u, rel, n, true);
        return n;
    }

    /** Turns a stroke with its page. rv = {"deg": 90|180|270, "w": width, "h": height} of the page as shown
     *  after turning (a bare number is that width, with 90°). Coordinates are page points, y down. */
    static void turn(JsonObject s, JsonElement rv) {
        JsonObject o = rv.isJsonObject() ? rv.getAsJsonObject() : Io.o("w", rv);
        int deg = (((int) Io.dbl(o, "deg", 90)) % 360 + 360) % 360;
        double w = Io.dbl(o, "w", Io.dbl(o, "wd", 0)), h = Io.dbl(o, "h", 0);
        if (deg == 0) return;
        JsonArray a = Io.arr(s, "pts"); double[] p = new double[a.size()];
        for (int i = 0; i < p.length; i++) p[i] = Io.dbl(a.get(i), 0);
        String t = Io.str(s, "t");
        if (t.equals("txt") || t.equals("img") || t.equals("tx")) {
            boolean box = !t.equals("tx");
            for (int i = 0; box ? i == 0 && p.length >= 2 : i + 3 < p.length; i += 4) {
                double bw = box ? Io.dbl(s, "bw", 0) : p[i + 2], bh = box ? Io.dbl(s, "bh", 0) : p[i + 3];
                double[] c1 = pt(p[i], p[i + 1], deg, w, h), c2 = pt(p[i] + bw, p[i + 1] + bh, deg, w, h);
                p[i] = r2(Math.min(c1[0], c2[0])); p[i + 1] = r2(Math.min(c1[1], c2[1]));
                if (!box) { p[i + 2] = r2(Math.abs(c2[0] - c1[0])); p[i + 3] = r2(Math.abs(c2[1] - c1[1])); }
            }
        } else {
            int step = t.equals("pen") || t.equals("hl") ? 3 : 2;
            for (int i = 0; i + 1 < p.length; i += step) { double[] q = pt(p[i], p[i + 1], deg, w, h); p[i] = r2(q[0]); p[i + 1] = r2(q[1]); }
        }
        JsonArray na = new JsonArray(); for (double v : p) na.add(v);
        s.add("pts", na);
    }

    static double[] pt(double x, double y, int deg, double w, double h) {
        return deg == 90 ? new double[]{w - y, x} : deg == 180 ? new double[]{w - x, h - y} : new double[]{y, h - x};
    }

    static double r2(double v) { return Math.round(v * 100) / 100.0; }

    // ---- history of notes documents ----

    static File histDir(String u, String rel) { return new File(Server.dir("hist", u), Io.sha1(rel)); }

    static List<Long> histTimes(File d) {
        List<Long> out = new ArrayList<>();
        File[] k = d.listFiles((x, n) -> n.matches("\\d+\\.json"));
        if (k != null) for (File f : k) out.add(Long.parseLong(f.getName().replace(".json", "")));
        out.sort(null);
        return out;
    }

    static void snapshot(String u, String rel, JsonObject n) throws Exception {
        File d = histDir(u, rel); List<Long> ts = histTimes(d);
        long t = now();
        if (!ts.isEmpty() && t <= ts.get(ts.size() - 1)) t = ts.get(ts.size() - 1) + 1;
        Io.write(new File(d, t + ".json"), Io.o("t", t, "strokes", n.get("strokes").deepCopy()));
        while (ts.size() >= 50) new File(d, ts.remove(0) + ".json").delete();
    }

    static JsonObject history(String u, String rel) {
        File d = histDir(u, rel); List<Long> ts = histTimes(d); JsonArray list = new JsonArray();
        for (int i = ts.size() - 1; i >= 0; i--)
            list.add(Io.o("t", ts.get(i), "n", Io.obj(Io.read(new File(d, ts.get(i) + ".json")), "strokes").size()));
        return Io.o("list", list);
    }

    static JsonObject restore(String u, String rel, long t) throws Exception {
        File f = new File(histDir(u, rel), t + ".json");
        if (!f.isFile()) throw Io.fail(404, "Diesen Stand gibt es nicht.");
        JsonObject back = Io.obj(Io.read(f), "strokes"), n = notesDoc(u, rel), dl = n.getAsJsonObject("deleted");
        for (String id : n.getAsJsonObject("strokes").keySet()) if (!back.has(id)) dl.addProperty(id, now());
        for (String id : back.keySet()) dl.remove(id);
        n.add("strokes", back);
        saveNotes(u, rel, n, true);
        return n;
    }

    // ---- notebooks: DATA/boards/<user>/<book>/<section>/<page>.board, paths "@nb/book/section/page" ----

    static File nbRoot(String u) { return Server.dir("boards", u); }

    static File boardFile(String u, String rel) {
        String[] parts = rel.startsWith(NB) ? rel.substring(NB.length()).split("/", -1) : new String[0];
        if (parts.length != 3) throw Io.fail(400, "Ungültiger Pfad.");
        return new File(nbRoot(u), Io.safeRel(String.join("/", parts)) + ".board");
    }

    static File nbDir(String u, String rel) {
        if (!rel.startsWith(NB)) throw Io.fail(400, "Ungültiger Pfad.");
        return new File(nbRoot(u), Io.safeRel(rel.substring(NB.length())));
    }

    static JsonObject dirMeta(File d) { return Io.read(new File(d, ".meta.json")); }

    static File mkDir(File parent, String name) throws Exception {
        File d = new File(parent, name);
        if (!d.isDirectory()) {
            d.mkdirs();
            File[] k = parent.listFiles(File::isDirectory);
            Io.write(new File(d, ".meta.json"), Io.o("color", COLORS[(k == null ? 0 : k.length - 1) % COLORS.length], "order", now()));
        }
        return d;
    }

    static JsonObject nbNew(Server.Req r, String u) throws Exception {
        String kind = r.p("kind").isEmpty() ? "page" : r.p("kind");
        if (kind.equals("nb")) {
            String n = Io.clean(r.p("name"), "Notizbuch"); mkDir(nbRoot(u), n);
            return Io.o("path", NB + n);
        }
        if (kind.equals("sec")) {
            String n = Io.clean(r.p("nb"), "Notizbuch"), s = Io.clean(r.p("name"), "Allgemein");
            mkDir(mkDir(nbRoot(u), n), s);
            return Io.o("path", NB + n + "/" + s);
        }
        String nb = Io.clean(r.p("nb"), "Notizbuch"), sec = Io.clean(r.p("sec"), "Allgemein");
        File dir = mkDir(mkDir(nbRoot(u), nb), sec);
        String title = r.p("title").trim().isEmpty() ? "Unbenannte Seite" : r.p("title").trim();
        if (title.length() > 200) title = title.substring(0, 200);
        String req = r.p("file"), name;
        File f;
        if (!req.isEmpty() && Io.clean(req, "").equals(req)) { name = req; f = new File(dir, name + ".board"); }
        else { f = unique(dir, Io.clean(title, "Seite"), ".board"); name = f.getName().substring(0, f.getName().length() - 6); }
        if (!f.isFile()) {
            String bg = r.p("bg");
            Io.write(f, Io.o("title", title, "created", now(), "order", System.currentTimeMillis() / 1000.0,
                "bg", Arrays.asList("dots", "grid", "lines", "plain").contains(bg) ? bg : "dots", "level", (int) Io.dbl(r.json, "level", 0)));
        }
        return Io.o("path", NB + nb + "/" + sec + "/" + name);
    }

    static List<File> sub(File d, boolean dirs) {
        File[] k = d.listFiles(f -> !f.getName().startsWith(".") && (dirs ? f.isDirectory() : f.getName().endsWith(".board")));
        return k == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(k));
    }

    static Comparator<JsonObject> byOrder() {
        return Comparator.<JsonObject>comparingDouble(o -> Io.dbl(o, "order", 0)).thenComparing(o -> Io.str(o, "name") + Io.lng(o, "created", 0));
    }

    static JsonArray books(String u) {
        List<JsonObject> books = new ArrayList<>();
        for (File nb : sub(nbRoot(u), true)) {
            JsonObject bm = dirMeta(nb); List<JsonObject> secs = new ArrayList<>();
            for (File sec : sub(nb, true)) {
                JsonObject sm = dirMeta(sec); List<JsonObject> pages = new ArrayList<>();
                for (File f : sub(sec, false)) {
                    JsonObject m = Io.read(f);
                    String base = f.getName().substring(0, f.getName().length() - 6), rel = NB + nb.getName() + "/" + sec.getName() + "/" + base;
                    File nf = notesFile(u, rel);
                    pages.add(Io.o("path", rel, "title", m.has("title") ? Io.str(m, "title") : base, "order", Io.dbl(m, "order", Io.dbl(m, "created", 0)),
                        "created", Io.lng(m, "created", 0), "mtime", Math.max(f.lastModified(), nf.lastModified()) / 1000,
                        "notesMtime", nf.isFile() ? nf.lastModified() / 1000 : 0, "bg", m.has("bg") ? Io.str(m, "bg") : "dots", "level", Io.lng(m, "level", 0)));
                }
                pages.sort(byOrder());
                secs.add(Io.o("name", sec.getName(), "color", sm.has("color") ? Io.str(sm, "color") : COLORS[0], "order", Io.dbl(sm, "order", 0), "pages", arr(pages)));
            }
            secs.sort(byOrder());
            books.add(Io.o("name", nb.getName(), "color", bm.has("color") ? Io.str(bm, "color") : COLORS[0], "order", Io.dbl(bm, "order", 0), "sections", arr(secs)));
        }
        books.sort(byOrder());
        return arr(books);
    }

    static JsonArray arr(List<JsonObject> l) { JsonArray a = new JsonArray(); l.forEach(a::add); return a; }

    static void nbOrder(String u, JsonArray paths) throws Exception {
        for (int i = 0; i < paths.size(); i++) {
            String rel = paths.get(i).getAsString();
            if (!rel.startsWith(NB)) continue;
            if (rel.substring(NB.length()).split("/").length == 3) {
                File f = boardFile(u, rel);
                if (f.isFile()) { JsonObject m = Io.read(f); m.addProperty("order", i + 1); Io.write(f, m); }
            } else {
                File d = nbDir(u, rel);
                if (d.isDirectory()) { JsonObject m = dirMeta(d); m.addProperty("order", i + 1); Io.write(new File(d, ".meta.json"), m); }
            }
        }
    }

    static JsonObject nbMove(Server.Req r, String u) throws Exception {
        String src = r.p("path"), dest = r.p("to");
        File f = boardFile(u, src), destDir = nbDir(u, dest);
        if (dest.substring(NB.length()).split("/").length != 2) throw Io.fail(400, "Ungültiger Pfad.");
        if (!f.isFile() || !destDir.isDirectory()) throw Io.fail(404, "Nicht gefunden.");
        String rel = src;
        if (!f.getParentFile().getCanonicalPath().equals(destDir.getCanonicalPath())) {
            File to = unique(destDir, f.getName().substring(0, f.getName().length() - 6), ".board");
            Files.move(f.toPath(), to.toPath());
            rel = dest + "/" + to.getName().substring(0, to.getName().length() - 6);
            File on = notesFile(u, src);
            if (on.isFile()) { JsonObject n = Io.read(on); n.addProperty("path", rel); Io.write(notesFile(u, rel), n); on.delete(); }
            File oh = histDir(u, src);
            if (oh.isDirectory()) { File nh = histDir(u, rel); deleteTree(nh); nh.getParentFile().mkdirs(); oh.renameTo(nh); }
            relink(u, src, rel);
        }
        JsonArray order = Io.arr(r.json, "order");
        if (order.size() > 0) {
            JsonArray fixed = new JsonArray();
            for (JsonElement e : order) fixed.add(e.getAsString().equals(src) ? rel : e.getAsString());
            nbOrder(u, fixed);
        }
        return Io.o("path", rel);
    }

    /** Notes documents of the user, each with its "path". */
    static List<JsonObject> allNotes(String u) {
        List<JsonObject> out = new ArrayList<>();
        File[] k = Server.dir("notes", u).listFiles((d, n) -> n.endsWith(".json"));
        if (k != null) for (File f : k) { JsonObject n = Io.read(f); if (n.has("path")) out.add(n); }
        return out;
    }

    static void relink(String u, String from, String to) throws Exception {
        for (JsonObject n : allNotes(u)) {
            boolean changed = false;
            for (Map.Entry<String, JsonElement> e : Io.obj(n, "strokes").entrySet()) {
                JsonObject s = e.getValue().getAsJsonObject();
                if (s.has("ln") && s.get("ln").isJsonObject() && Io.str(s.getAsJsonObject("ln"), "path").equals(from)) {
                    s.getAsJsonObject("ln").addProperty("path", to); changed = true;
                }
            }
            if (changed) saveNotes(u, Io.str(n, "path"), n, false);
        }
    }

    static JsonArray backlinks(String u, String path) {
        JsonArray links = new JsonArray();
        for (JsonObject n : allNotes(u))
            for (Map.Entry<String, JsonElement> e : Io.obj(n, "strokes").entrySet()) {
                JsonObject s = e.getValue().getAsJsonObject();
                if (!s.has("ln") || !s.get("ln").isJsonObject()) continue;
                JsonObject ln = s.getAsJsonObject("ln");
                if (!Io.str(ln, "path").equals(path)) continue;
                links.add(Io.o("from", Io.str(n, "path"), "page", Io.lng(s, "p", 0), "text", Io.str(s, "text"),
                    "pg", Io.lng(ln, "pg", 0), "img", Io.str(s, "t").equals("img"), "id", e.getKey()));
            }
        return links;
    }

    // ---- text ----

    /** refs: [{path, pg}] (or "path#pg" / [path, pg]) → texts: the text of each PDF page, "" when unknown. */
    static JsonObject pgText(String u, JsonArray refs) {
        JsonArray texts = new JsonArray();
        for (JsonElement e : refs) {
            String path = ""; int pg = 0;
            if (e.isJsonObject()) {
                JsonObject o = e.getAsJsonObject(); path = Io.str(o, "path");
                pg = (int) Io.dbl(o, "pg", Io.dbl(o, "page", Io.dbl(o, "p", 0)));
            } else if (e.isJsonArray() && e.getAsJsonArray().size() >= 2) { path = e.getAsJsonArray().get(0).getAsString(); pg = e.getAsJsonArray().get(1).getAsInt(); }
            else if (e.isJsonPrimitive() && e.getAsString().contains("#")) {
                String s = e.getAsString(); path = s.substring(0, s.lastIndexOf('#')); pg = (int) parseLong(s.substring(s.lastIndexOf('#') + 1), 0);
            }
            String t = "";
            try {
                File f = libFile(u, path);
                if (f.isFile()) { List<String> pages = Pdfs.text(u, Io.safeRel(path), f); if (pg >= 0 && pg < pages.size()) t = pages.get(pg); }
            } catch (Exception ignored) {}
            texts.add(t);
        }
        return Io.o("texts", texts);
    }

    static String snip(String text, int at, int len) {
        int a = Math.max(0, at - 40), b = Math.min(text.length(), at + len + 60);
        return (a > 0 ? "…" : "") + text.substring(a, at) + "\u0001" + text.substring(at, at + len) + "\u0002" + text.substring(at + len, b) + (b < text.length() ? "…" : "");
    }

    /** Full text of the library PDFs (page hits with marked snippets) and of typed notes. */
    static JsonObject search(String u, String q0) {
        String q = q0.trim().toLowerCase(Locale.ROOT);
        JsonArray docs = new JsonArray(), notes = new JsonArray();
        if (q.length() < 2) return Io.o("docs", docs, "notes", notes);
        File base = lib(u);
        for (File f : pdfs(base, new ArrayList<>(), null)) {
            String rel = Io.rel(base, f); JsonArray hits = new JsonArray();
            int ni = f.getName().toLowerCase(Locale.ROOT).indexOf(q);
            if (ni >= 0) hits.add(Io.o("page", 0, "snip", snip(f.getName(), ni, q.length())));
            List<String> pages;
            try { pages = Pdfs.text(u, rel, f); } catch (Exception e) { pages = List.of(); }
            for (int p = 0; p < pages.size() && hits.size() < 10; p++) {
                String t = pages.get(p).replaceAll("\\s+", " "), lt = t.toLowerCase(Locale.ROOT);
                if (lt.length() != t.length()) lt = t;   // keep offsets valid
                for (int at = lt.indexOf(q), n = 0; at >= 0 && n < 3; at = lt.indexOf(q, at + q.length()), n++)
                    hits.add(Io.o("page", p, "snip", snip(t, at, q.length())));
            }
            if (hits.size() > 0 && docs.size() < 60) docs.add(Io.o("path", rel, "hits", hits));
        }
        for (JsonObject n : allNotes(u))
            for (JsonElement e : Io.obj(n, "strokes").asMap().values()) {
                JsonObject s = e.getAsJsonObject(); String t = Io.str(s, "text").replaceAll("\\s+", " ");
                int at = t.toLowerCase(Locale.ROOT).indexOf(q);
                if (at >= 0 && t.length() == t.toLowerCase(Locale.ROOT).length() && notes.size() < 60)
                    notes.add(Io.o("path", Io.str(n, "path"), "page", Io.lng(s, "p", 0), "snip", snip(t, at, q.length())));
            }
        return Io.o("docs", docs, "notes", notes);
    }

    // ---- tags and bookmarks ----

    static File metaFile(String u) { return new File(Server.dir("meta", u), "meta.json"); }

    static JsonObject metaDoc(String u) {
        JsonObject m = Io.read(metaFile(u)); Io.obj(m, "docs");
        if (!m.has("marks")) m.add("marks", new JsonArray());
        return m;
    }

    static JsonObject meta(String u, JsonObject b) throws Exception {
        JsonObject all = metaDoc(u), docs = all.getAsJsonObject("docs");
        if (b.has("tags")) Io.obj(docs, Io.str(b, "path")).add("tags", Io.arr(b, "tags"));
        if (b.has("mark") && b.get("mark").isJsonObject()) {
            JsonObject m = b.getAsJsonObject("mark"); JsonArray next = new JsonArray(); boolean hit = false;
            boolean remove = Io.dbl(m, "remove", 0) == 1 || Io.str(m, "remove").equals("true");
            for (JsonElement e : all.getAsJsonArray("marks")) {
                JsonObject x = e.getAsJsonObject();
                if (Io.str(x, "path").equals(Io.str(m, "path")) && Io.lng(x, "page", 0) == Io.lng(m, "page", 0)) {
                    hit = true;
                    if (!remove) { if (m.has("title")) x.addProperty("title", Io.str(m, "title")); next.add(x); }
                } else next.add(x);
            }
            if (!hit && !remove) next.add(Io.o("path", Io.str(m, "path"), "page", Io.lng(m, "page", 0), "title", Io.str(m, "title")));
            all.add("marks", next);
        }
        Io.write(metaFile(u), all);
        return all;
    }

    // ---- presentations: DATA/decks/<user>/<name>.deck ----

    static File deckFile(String u, String path) {
        String p = Io.safeRel(path);
        if (p.contains("/") || !p.endsWith(".deck")) throw Io.fail(400, "Ungültiger Pfad.");
        return new File(Server.dir("decks", u), p);
    }

    static JsonArray decks(String u) {
        List<JsonObject> out = new ArrayList<>();
        File[] k = Server.dir("decks", u).listFiles((d, n) -> n.endsWith(".deck"));
        if (k != null) for (File f : k) {
            JsonObject d = Io.read(f);
            out.add(Io.o("path", f.getName(), "title", Io.str(d, "title"), "slides", Io.arr(d, "slides").size(),
                "mtime", f.lastModified() / 1000, "tpl", Io.str(d, "tpl").equals("true")));
        }
        out.sort(Comparator.comparingLong((JsonObject o) -> -Io.lng(o, "mtime", 0)).thenComparing(o -> Io.str(o, "path")));
        return arr(out);
    }

    static JsonObject deckNew(String u, String title0) throws Exception {
        String title = title0.isBlank() ? "Neue Präsentation" : title0.trim();
        File f = unique(Server.dir("decks", u), Io.clean(title, "Präsentation"), ".deck");
        JsonArray slides = new JsonArray(); slides.add(Io.o("title", title, "text", ""));
        Io.write(f, Io.o("title", title, "created", now(), "tpl", false, "slides", slides));
        return Io.o("path", f.getName());
    }

    // ---- images ----

    static File imgFile(String u, String src) {
        if (!src.matches("[a-f0-9]{40}\\.(png|jpg|gif|webp)")) throw Io.fail(404, "Bild fehlt.");
        return new File(Server.dir("images", u), src);
    }

    static JsonObject imgPut(Server.Req r, String u) throws Exception {
        Io.Part f = r.file("file");
        if (f == null) throw Io.fail(400, "Kein Bild empfangen.");
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(f.data));
        String head = new String(f.data, 0, Math.min(12, f.data.length), StandardCharsets.ISO_8859_1);
        String ext = head.startsWith("\u0089PNG") ? "png" : head.startsWith("\u00ff\u00d8") ? "jpg" : head.startsWith("GIF8") ? "gif" : null;
        if (img == null || ext == null) throw Io.fail(400, "Das ist kein Bild (JPEG, PNG oder GIF).");
        String src = Io.sha1(f.data) + "." + ext;
        File dst = new File(Server.dir("images", u), src);
        if (!dst.isFile()) Io.write(dst, f.data);
        return Io.o("src", src, "w", img.getWidth(), "h", img.getHeight());
    }

    // ---- usage report ----

    static String usageReport(String u, String days0) throws Exception {
        long days = Math.max(1, parseLong(days0, 30)), from = now() - days * 86400;
        File f = new File(Server.dir("usage", u), "events.jsonl");
        List<String> lines = f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : List.of();
        Map<String, long[]> byName = new TreeMap<>();   // "kind · name" → count, sum ms, events with ms
        Map<String, Long> errs = new TreeMap<>();
        int n = 0;
        for (String line : lines) {
            JsonElement e = Io.parse(line);
            if (e == null || !e.isJsonObject()) continue;
            JsonObject ev = e.getAsJsonObject();
            if (Io.lng(ev, "t", 0) < from) continue;
            n++;
            long[] c = byName.computeIfAbsent(Io.str(ev, "k") + " · " + Io.str(ev, "n"), k -> new long[3]);
            c[0]++;
            if (ev.has("ms")) { c[1] += Io.lng(ev, "ms", 0); c[2]++; }
            if (!Io.str(ev, "x").isEmpty()) errs.merge(Io.str(ev, "n") + ": " + Io.str(ev, "x"), 1L, Long::sum);
        }
        StringBuilder sb = new StringBuilder("Nutzungsbericht der letzten " + days + " Tage\n");
        sb.append("Ereignisse: ").append(n).append("\n\nHäufigkeit (Art · Name: Anzahl, mittlere Dauer)\n");
        byName.entrySet().stream().sorted((x, y) -> Long.compare(y.getValue()[0], x.getValue()[0])).forEach(e -> {
            long[] c = e.getValue();
            sb.append("  ").append(e.getKey()).append(": ").append(c[0]).append(c[2] > 0 ? ", Ø " + (c[1] / c[2]) + " ms" : "").append('\n');
        });
        if (!errs.isEmpty()) {
            sb.append("\nFehler\n");
            errs.forEach((k, v) -> sb.append("  ").append(k).append(" (").append(v).append("×)\n"));
        }
        if (n == 0) sb.append("  (noch keine Ereignisse)\n");
        return sb.toString();
    }

    // ---- Office → PDF through LibreOffice ----

    static byte[] soffice(byte[] data, String filename) throws Exception {
        String name = Io.clean(filename, "Datei");
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        if (!Arrays.asList("doc", "docx", "odt", "rtf", "txt", "xls", "xlsx", "ods", "csv", "ppt", "pptx", "pps", "ppsx", "odp").contains(ext))
            throw Io.fail(415, "Dieses Format lässt sich nicht umwandeln.");
        File tmp = Files.createTempDirectory("convert").toFile();
        try {
            File in = new File(tmp, "eingang." + ext);
            Files.write(in.toPath(), data);
            Process p;
            try {
                p = new ProcessBuilder("soffice", "-env:UserInstallation=" + new File(tmp, "profil").toURI(), "--headless",
                    "--convert-to", "pdf", "--outdir", tmp.getPath(), in.getPath())
                    .redirectErrorStream(true).redirectOutput(new File(tmp, "log.txt")).start();
            } catch (java.io.IOException e) {
                throw Io.fail(501, "Umwandeln geht hier nicht: LibreOffice fehlt auf dem Server.");
            }
            if (!p.waitFor(180, TimeUnit.SECONDS)) { p.destroyForcibly(); throw Io.fail(504, "Umwandeln dauert zu lange."); }
            File out = new File(tmp, "eingang.pdf");
            if (!out.isFile()) throw Io.fail(422, "Umwandeln fehlgeschlagen.");
            return Server.readAll(out);
        } finally { deleteTree(tmp); }
    }
}
