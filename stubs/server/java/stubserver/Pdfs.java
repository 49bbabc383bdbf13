// Stand-in for PdfStift's own server (the real one is not part of this repository): PDF work with
// Apache PDFBox — page text (cached per file state), thumbnails, page images for live viewers, deck export.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

final class Pdfs {
    static PDDocument load(File f) throws Exception { return PDDocument.load(f, MemoryUsageSetting.setupTempFileOnly()); }

    /** Page count as PDFBox reads it: 0 for a password-protected PDF, -1 when it does not open. */
    static int pages(byte[] b) {
        try (PDDocument d = PDDocument.load(b, "", null, null, MemoryUsageSetting.setupTempFileOnly())) { return d.getNumberOfPages() > 0 ? d.getNumberOfPages() : -1; }
        catch (InvalidPasswordException e) { return 0; }
        catch (Exception e) { return -1; }
    }

    /** Text of each page, cached under DATA/cache/<user>/text while size and mtime stay the same. */
    static List<String> text(String u, String rel, File f) throws Exception {
        File c = new File(Server.dir("cache", u), "text/" + Io.sha1(rel) + ".json");
        JsonObject j = Io.read(c);
        List<String> pages = new ArrayList<>();
        if (Io.lng(j, "size", -1) == f.length() && Io.lng(j, "mtime", -1) == f.lastModified()) {
            for (JsonElement e : Io.arr(j, "pages")) pages.add(e.getAsString());
            return pages;
        }
        try (PDDocument d = load(f)) {
            PDFTextStripper s = new PDFTextStripper();
            for (int i = 1; i <= d.getNumberOfPages(); i++) { s.setStartPage(i); s.setEndPage(i); pages.add(s.getText(d)); }
        } catch (InvalidPasswordException e) { /* protected: no text */ }
        Io.write(c, Io.o("size", f.length(), "mtime", f.lastModified(), "pages", Io.strings(pages)));
        return pages;
    }

    /** First page as a JPEG 360 px wide, cached per file state. */
    static byte[] thumb(String u, String rel, File f) throws Exception {
        if (!f.isFile()) throw Io.fail(404, "Datei nicht gefunden.");
        File c = new File(Server.dir("cache", u), "thumbs/" + Io.sha1(rel) + "-" + f.length() + "-" + f.lastModified() + ".jpg");
        if (c.isFile()) return Server.readAll(c);
        byte[] b = image(f, 0, 360, "jpg");
        Io.write(c, b);
        return b;
    }

    /** Page [page] rendered [width] pixels wide as "jpg" or "png". */
    static byte[] image(File f, int page, int width, String fmt) throws Exception {
        try (PDDocument d = load(f)) {
            if (page < 0 || page >= d.getNumberOfPages()) throw Io.fail(404, "Seite fehlt.");
            float[] s = size(d.getPage(page));
            BufferedImage img = new PDFRenderer(d).renderImage(page, Math.max(0.05f, Math.min(4f, width / s[0])));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, fmt, out);
            return out.toByteArray();
        } catch (InvalidPasswordException e) { throw Io.fail(404, "Geschützte PDF."); }
    }

    /** Width and height of a page as shown (turned pages swapped), in points. */
    static float[] size(PDPage p) {
        PDRectangle b = p.getCropBox();
        int r = ((p.getRotation() % 360) + 360) % 360;
        return r % 180 == 90 ? new float[]{b.getHeight(), b.getWidth()} : new float[]{b.getWidth(), b.getHeight()};
    }

    static float[] size(File f, int page) {
        try (PDDocument d = load(f)) { return size(d.getPage(Math.max(0, Math.min(page, d.getNumberOfPages() - 1)))); }
        catch (Exception e) { return new float[]{595, 842}; }
    }

    /** A deck as PDF: one landscape A4 page per slide with its title, text and image. */
    static byte[] deckPdf(String u, JsonObject deck) throws Exception {
        try (PDDocument d = new PDDocument()) {
            for (JsonElement e : Io.arr(deck, "slides")) {
                JsonObject s = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                PDPage page = new PDPage(new PDRectangle(842, 595));
                d.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(d, page)) {
                    line(cs, PDType1Font.HELVETICA_BOLD, 28, 50, 530, Io.str(s, "title"));
                    float y = 480;
                    for (String para : Io.str(s, "text").split("\n"))
                        for (String l : wrap(para, 70)) { if (y < 40) break; line(cs, PDType1Font.HELVETICA, 16, 50, y, l); y -= 22; }
                    String src = Io.str(s, "img");
                    if (!src.isEmpty()) {
                        File f = Actions.imgFile(u, src);
                        if (f.isFile()) {
                            PDImageXObject img = PDImageXObject.createFromFileByContent(f, d);
                            float k = Math.min(320f / img.getWidth(), 300f / img.getHeight());
                            cs.drawImage(img, 792 - img.getWidth() * k, 60, img.getWidth() * k, img.getHeight() * k);
                        }
                    }
                }
            }
            if (d.getNumberOfPages() == 0) d.addPage(new PDPage(new PDRectangle(842, 595)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            d.save(out);
            return out.toByteArray();
        }
    }

    private static void line(PDPageContentStream cs, PDFont font, float size, float x, float y, String t) throws Exception {
        StringBuilder ok = new StringBuilder();
        for (char c : t.toCharArray()) {
            try { font.encode(String.valueOf(c)); ok.append(c); } catch (Exception e) { ok.append('?'); }
        }
        cs.beginText(); cs.setFont(font, size); cs.newLineAtOffset(x, y); cs.showText(ok.toString()); cs.endText();
    }

    private static List<String> wrap(String s, int n) {
        List<String> out = new ArrayList<>(); StringBuilder cur = new StringBuilder();
        for (String w : s.split(" ")) {
            if (cur.length() > 0 && cur.length() + w.length() + 1 > n) { out.add(cur.toString()); cur.setLength(0); }
            if (cur.length() > 0) cur.append(' ');
            cur.append(w);
        }
        out.add(cur.toString());
        return out;
    }
}
