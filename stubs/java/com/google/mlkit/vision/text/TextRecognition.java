// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition (com.google.mlkit:text-recognition),
// which needs Google Play services: hands out a TextRecognizer backed by Debian's tesseract.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptions options) { return new TextRecognizer(); }
}
