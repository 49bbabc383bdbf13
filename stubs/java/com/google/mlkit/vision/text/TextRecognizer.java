// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizer (com.google.mlkit:text-recognition),
// which runs only with Google Play services. Recognition is handed on to Debian's tesseract
// (package tesseract-ocr): the bitmap goes to it as a PPM file, its TSV word boxes come back as
// blocks, lines and elements. The Task comes from play-services-tasks.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls share one daemon thread, so recognitions run one at a time in call order, each through a
 * tesseract child process.
 */
public class TextRecognizer {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tesseract"); t.setDaemon(true); return t;
    });

    TextRecognizer() {}

    public Task<Text> process(InputImage image) {
        Bitmap bmp = image.getBitmapInternal();
        return Tasks.call(WORKER, () -> recognize(bmp));
    }

    private static Text recognize(Bitmap bmp) throws IOException, InterruptedException {
        File img = File.createTempFile("ocr", ".ppm");
        try {
            writePpm(bmp, img);
            Process p = new ProcessBuilder("tesseract", img.getPath(), "-", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().close();
            // block -> line -> words, in tesseract's reading order
            Map<String, Map<String, List<Text.Element>>> blocks = new LinkedHashMap<>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String row;
                while ((row = r.readLine()) != null) {
                    String[] c = row.split("\t", -1);
                    // level 5 = word: level page block par line word left top width height conf text
                    if (c.length < 12 || !c[0].equals("5") || c[11].trim().isEmpty()) continue;
                    int x = Integer.parseInt(c[6]), y = Integer.parseInt(c[7]);
                    Rect box = new Rect(x, y, x + Integer.parseInt(c[8]), y + Integer.parseInt(c[9]));
                    // Lines are keyed by paragraph and line number within a tesseract block, so a
                    // block's paragraphs merge into one flat list of lines.
                    blocks.computeIfAbsent(c[2], k -> new LinkedHashMap<>())
                        .computeIfAbsent(c[3] + "/" + c[4], k -> new ArrayList<>())
                        .add(new Text.Element(c[11].trim(), box));
                }
            }
            // Unlike ML Kit, which needs no outside program, the Task here fails if tesseract is
            // not installed or exits with an error.
            if (p.waitFor() != 0) throw new IOException("tesseract ended with " + p.exitValue());
            List<Text.TextBlock> out = new ArrayList<>();
            for (Map<String, List<Text.Element>> lines : blocks.values()) {
                List<Text.Line> ls = new ArrayList<>();
                for (List<Text.Element> words : lines.values()) ls.add(new Text.Line(words));
                out.add(new Text.TextBlock(ls));
            }
            return new Text(out);
        } finally {
            img.delete();
        }
    }

    /** The bitmap as binary PPM (P6) on a white background. */
    private static void writePpm(Bitmap bmp, File f) throws IOException {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] row = new int[w];
        byte[] rgb = new byte[w * 3];
        try (OutputStream o = new BufferedOutputStream(new FileOutputStream(f))) {
            o.write(("P6\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            for (int y = 0; y < h; y++) {
                bmp.getPixels(row, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) {
                    int px = row[x], a = px >>> 24;
                    for (int k = 0; k < 3; k++) {
                        int v = (px >> (16 - 8 * k)) & 0xff;
                        rgb[x * 3 + k] = (byte) ((v * a + 255 * (255 - a)) / 255);
                    }
                }
                o.write(rgb);
            }
        }
    }
}
