// Stand-in for PdfStift's own server (the real one is not part of this repository): the web pages the
// app opens — the deck page (DeckActivity), live.php for live viewers (Live), cloud.php (CloudActivity) —
// and the help page written into a fresh data folder.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class Pages {
    static final String HELP = "<!doctype html><html lang=\"de\"><head><meta charset=\"utf-8\"><title>PDF-Stift – Kurzanleitung</title></head><body>"
        + "<h1>PDF-Stift – Kurzanleitung</h1><ul>"
        + "<li><b>Bibliothek:</b> Ordner antippen, „‹“ geht zurück; nach unten ziehen lädt neu; Suche ab drei Zeichen durchsucht auch den Text.</li>"
        + "<li><b>Schreiben:</b> PDF öffnen, Stift, Marker oder Text wählen; Notizen werden von selbst gespeichert und beim Verlassen eingebrannt.</li>"
        + "<li><b>Seiten:</b> In der Seitenleiste ziehen zum Umsortieren; unter „Werkzeuge“ drehen, löschen, herauslösen.</li>"
        + "<li><b>Notizbuch:</b> Notizbücher › Abschnitte › Seiten; lange drücken zum Ordnen oder Verschieben.</li>"
        + "<li><b>Offline:</b> Im Menü „Alle PDFs auf dem Tablet halten“; Änderungen gehen hoch, sobald wieder Internet da ist.</li>"
        + "</ul></body></html>";

    static String js(Object o) { return Io.G.toJson(Io.el(o)).replace("</", "<\\/"); }

    // ---- deck page: "?android=1&open=<path>" ----

    static void deck(Server.Req r) throws Exception {
        if (r.user == null) { Server.html(r.x, 401, "Anmelden", "<p>Bitte zuerst in der App anmelden.</p>"); return; }
        String path = r.q.get("open");
        File f = Actions.deckFile(r.user, path);
        if (!f.isFile()) throw Io.fail(404, "Präsentation nicht gefunden.");
        JsonObject d = Io.read(f);
        Server.html(r.x, 200, Io.str(d, "title"), "<input id=\"title\" style=\"font-size:22px;font-weight:bold\">"
            + "<div id=\"slides\"></div><p><button onclick=\"add()\">+ Folie</button> <button onclick=\"pdf()\">Als PDF speichern</button>"
            + " <span id=\"st\"></span></p><script>\n"
            + "var P=" + js(path) + ",D=" + js(d) + ",tm=0;\n"
            + "function el(t,a){var e=document.createElement(t);for(var k in a)e[k]=a[k];return e}\n"
            + "function render(){var t=document.getElementById('title');t.value=D.title||'';t.oninput=function(){D.title=t.value;changed()};"
            + "var box=document.getElementById('slides');box.innerHTML='';(D.slides||[]).forEach(function(s,i){"
            + "var f=el('fieldset',{});f.appendChild(el('legend',{textContent:'Folie '+(i+1)}));"
            + "var a=el('input',{value:s.title||''});a.oninput=function(){s.title=a.value;changed()};"
            + "var b=el('textarea',{value:s.text||'',rows:5});b.oninput=function(){s.text=b.value;changed()};"
            + "var pic=el('input',{type:'file',accept:'image/*'});pic.onchange=function(){var fd=new FormData();fd.append('file',pic.files[0]);"
            + "fetch('api.php?a=imgput',{method:'POST',body:fd}).then(function(r){return r.json()}).then(function(j){if(j.src){s.img=j.src;changed();render()}})};"
            + "var del=el('button',{textContent:'Folie entfernen'});del.onclick=function(){D.slides.splice(i,1);changed();render()};"
            + "f.appendChild(a);f.appendChild(b);if(s.img)f.appendChild(el('img',{src:'api.php?a=img&src='+s.img,style:'max-width:40%;display:block'}));"
            + "f.appendChild(el('div',{textContent:'Bild: '}));f.lastChild.appendChild(pic);f.appendChild(del);box.appendChild(f)})}\n"
            + "function changed(){document.getElementById('st').textContent='…';clearTimeout(tm);tm=setTimeout(function(){window.PDFSTIFT_DECK.flush()},1500)}\n"
            + "function add(){D.slides=D.slides||[];D.slides.push({title:'',text:''});changed();render()}\n"
            + "window.PDFSTIFT_DECK={flush:function(){clearTimeout(tm);var x=new XMLHttpRequest();x.open('POST','api.php?a=deckput',false);"
            + "x.setRequestHeader('Content-Type','application/json');x.send(JSON.stringify({path:P,deck:D}));"
            + "document.getElementById('st').textContent=x.status==200?'Gespeichert':'Nicht gespeichert';return x.status==200}};\n"
            + "function pdf(){window.PDFSTIFT_DECK.flush();var u='api.php?a=deckpdf&path='+encodeURIComponent(P);"
            + "if(!window.PdfstiftAndroid){location.href=u;return}fetch(u).then(function(r){return r.arrayBuffer()}).then(function(b){"
            + "var s='',a=new Uint8Array(b);for(var i=0;i<a.length;i++)s+=String.fromCharCode(a[i]);"
            + "window.PdfstiftAndroid.save((D.title||'Präsentation')+'.pdf','application/pdf',btoa(s))})}\n"
            + "render();</script>");
    }

    // ---- live viewing: livestart/livepush/livestop and live.php?c=<code> ----

    static final class Live {
        final String user; String path; int page; long ver; boolean ended;
        JsonArray strokes = new JsonArray(), laser = new JsonArray(); float[] size = {595, 842};
        final Map<String, Long> viewers = new HashMap<>();
        Live(String user, String path) { this.user = user; this.path = path; }
        int viewers() { long t = System.currentTimeMillis(); viewers.values().removeIf(v -> t - v > 15000); return viewers.size(); }
    }

    static final Map<String, Live> LIVE = new HashMap<>();

    static JsonObject liveStart(String u, String path) {
        if (!Actions.libFile(u, path).isFile()) throw Io.fail(404, "Datei nicht gefunden.");
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(abc.charAt(Server.RND.nextInt(abc.length())));
            code = sb.toString();
        } while (LIVE.containsKey(code));
        Live l = new Live(u, path);
        l.size = Pdfs.size(Actions.libFile(u, path), 0);
        LIVE.put(code, l);
        return Io.o("code", code);
    }

    static JsonObject livePush(String u, JsonObject b) {
        Live l = LIVE.get(Io.str(b, "code"));
        if (l == null || l.ended || !l.user.equals(u)) return Io.o("ended", true, "viewers", 0);
        String path = Io.str(b, "path"); int page = (int) Io.dbl(b, "page", 0);
        if (!path.isEmpty() && (!path.equals(l.path) || page != l.page)) {
            l.path = Io.safeRel(path); l.page = page;
            l.size = Pdfs.size(Actions.libFile(u, l.path), page);
        }
        if (b.has("strokes")) l.strokes = Io.arr(b, "strokes");
        if (b.has("laser")) l.laser = Io.arr(b, "laser");
        l.ver++;
        return Io.o("ok", true, "ended", false, "viewers", l.viewers());
    }

    static void liveStop(String u, String code) {
        Live l = LIVE.get(code);
        if (l != null && l.user.equals(u)) l.ended = true;
    }

    static void live(Server.Req r) throws Exception {
        String code = r.q.getOrDefault("c", "").toUpperCase(Locale.ROOT);
        Live l;
        JsonObject state = null;
        synchronized (Server.LOCK) {
            l = LIVE.get(code);
            if (l != null && r.q.containsKey("s")) {
                if (!l.ended) l.viewers.put(r.q.getOrDefault("v", "?"), System.currentTimeMillis());
                File f = Actions.libFile(l.user, l.path);
                state = Io.o("ended", l.ended, "name", f.getName().replaceAll("(?i)\\.pdf$", ""), "page", l.page, "ver", l.ver,
                    "k", l.path + "|" + l.page + "|" + f.lastModified(), "w", l.size[0], "h", l.size[1], "strokes", l.strokes, "laser", l.laser);
            }
        }
        if (l == null) { Server.html(r.x, 404, "Live", "<p>Diese Live-Mitschau gibt es nicht (mehr).</p>"); return; }
        if (state != null) { Server.json(r.x, 200, state); return; }
        if (r.q.containsKey("img")) { Server.send(r.x, 200, "image/png", Pdfs.image(Actions.libFile(l.user, l.path), l.page, 1200, "png")); return; }
        Server.html(r.x, 200, "Live", "<div id=\"info\">Verbinde …</div><canvas id=\"c\" style=\"width:100%;border:1px solid #ccc\"></canvas><script>\n"
            + "var C=" + js(code) + ",V=Math.random().toString(36).slice(2),key='',img=new Image(),S=null,cv=document.getElementById('c'),g=cv.getContext('2d');\n"
            + "function poll(){fetch('live.php?s=1&c='+C+'&v='+V).then(function(r){return r.json()}).then(function(s){S=s;"
            + "if(s.ended){document.getElementById('info').textContent='Die Live-Mitschau ist beendet.';return}"
            + "document.getElementById('info').textContent=s.name+' – Seite '+(s.page+1);"
            + "if(s.k!=key){key=s.k;img.onload=draw;img.src='live.php?img=1&c='+C+'&k='+encodeURIComponent(s.k)}else draw();setTimeout(poll,1000)})"
            + ".catch(function(){setTimeout(poll,3000)})}\n"
            + "function draw(){if(!S||!img.complete)return;cv.width=img.naturalWidth;cv.height=img.naturalHeight;g.drawImage(img,0,0);"
            + "var k=cv.width/S.w;g.save();g.scale(k,k);g.lineCap='round';g.lineJoin='round';S.strokes.forEach(function(s){var p=s.pts||[],t=s.t||'pen',i;"
            + "g.strokeStyle=g.fillStyle=s.c||'#1A1A1A';g.globalAlpha=t=='hl'?0.4:t=='tx'?0.35:1;"
            + "if(t=='pen'||t=='hl'){g.lineWidth=s.w||(t=='hl'?13:1.6);g.beginPath();for(i=0;i+1<p.length;i+=3)i?g.lineTo(p[i],p[i+1]):g.moveTo(p[i],p[i+1]);g.stroke()}"
            + "else if(t=='tx'){for(i=0;i+3<p.length;i+=4)g.fillRect(p[i],p[i+1],p[i+2],p[i+3])}"
            + "else if(t=='sh'&&p.length>3){g.lineWidth=s.w||1.5;g.beginPath();if(s.k=='rect')g.rect(p[0],p[1],p[2]-p[0],p[3]-p[1]);"
            + "else if(s.k=='oval')g.ellipse((p[0]+p[2])/2,(p[1]+p[3])/2,Math.abs(p[2]-p[0])/2,Math.abs(p[3]-p[1])/2,0,0,7);else{g.moveTo(p[0],p[1]);g.lineTo(p[2],p[3])}g.stroke()}"
            + "else if(t=='txt'&&p.length>1){var fs=s.fs||14;g.font=fs+'px sans-serif';(s.text||'').split('\\n').forEach(function(l,n){g.fillText(l,p[0],p[1]+fs*0.8+n*fs*1.25)})}});"
            + "g.globalAlpha=1;g.strokeStyle='#e03131';g.lineWidth=4;(S.laser||[]).forEach(function(l){g.beginPath();l.forEach(function(q,i){i?g.lineTo(q[0],q[1]):g.moveTo(q[0],q[1])});g.stroke()});g.restore()}\n"
            + "poll();</script>");
    }

    // ---- cloud page: cloud.php?pv=nc|od, take=<name> copies the file into the library folder "Cloud" ----

    static void cloud(Server.Req r) throws Exception {
        String pv = r.q.getOrDefault("pv", ""), label = pv.equals("nc") ? "Nextcloud" : pv.equals("od") ? "OneDrive" : null;
        if (label == null) throw Io.fail(400, "Unbekannter Speicher.");
        if (r.user == null) { Server.html(r.x, 401, label, "<p>Bitte zuerst in der App anmelden.</p>"); return; }
        File dir = new File(Server.data, "cloud/" + pv);
        String take = r.q.get("take");
        if (take == null) {
            StringBuilder sb = new StringBuilder("<h2>" + label + "</h2><ul>");
            File[] k = dir.listFiles(f -> f.isFile() && !f.getName().startsWith("."));
            if (k != null) { java.util.Arrays.sort(k); for (File f : k)
                sb.append("<li><a href=\"cloud.php?pv=").append(pv).append("&take=").append(java.net.URLEncoder.encode(f.getName(), StandardCharsets.UTF_8))
                    .append("\">").append(Io.html(f.getName())).append("</a> (").append((f.length() + 1023) / 1024).append(" KB)</li>"); }
            if (k == null || k.length == 0) sb.append("<li>Hier liegen keine Dateien.</li>");
            Server.html(r.x, 200, label, sb.append("</ul>").toString());
            return;
        }
        File src = new File(dir, Io.safeRel(take));
        if (take.contains("/") || !src.isFile()) throw Io.fail(404, "Datei nicht gefunden.");
        boolean pdf = src.getName().toLowerCase(Locale.ROOT).endsWith(".pdf");
        byte[] bytes = pdf ? Server.readAll(src) : Actions.soffice(Server.readAll(src), src.getName());
        String base = src.getName().replaceAll("\\.[^.]*$", "");
        String rel;
        synchronized (Server.LOCK) {
            File folder = new File(Actions.lib(r.user), "Cloud"), dst = new File(folder, base + ".pdf");
            if (dst.isFile() && !java.util.Arrays.equals(Server.readAll(dst), bytes)) dst = Actions.unique(folder, base, ".pdf");
            Io.write(dst, bytes);
            rel = Io.rel(Actions.lib(r.user), dst);
        }
        Server.html(r.x, 200, label, "<p>„" + Io.html(rel.substring(6)) + "“ liegt jetzt im Ordner „Cloud“.</p><script>"
            + "if(window.PdfstiftAndroid)window.PdfstiftAndroid.open(" + js(rel) + ");</script>");
    }
}
