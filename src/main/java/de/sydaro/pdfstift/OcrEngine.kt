/*
 * Runs on-device ML Kit text recognition on a bitmap and returns each recognized word with its box
 * in unscaled page coordinates. The client is created on first use and then reused. recognize
 * blocks its thread until ML Kit delivers a result or throws.
 */
package de.sydaro.pdfstift

import android.graphics.Bitmap
import android.graphics.RectF
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.ExecutionException

object OcrEngine {
    /** Texterkennung per ML Kit ist eingebunden. */
    const val AVAILABLE = true

    private val client by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    /** Synchron (auf einem Hintergrund-Thread aufrufen). Die Koordinaten
     *  werden durch den Render-Faktor sc geteilt. */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun recognize(bmp: Bitmap, sc: Float): List<Ocr.Word> {
        // Rotation 0 treats the bitmap as already upright.
        val res = Tasks.await(client.process(InputImage.fromBitmap(bmp, 0)))
        val out = ArrayList<Ocr.Word>()
        for (b in res.textBlocks) for (ln in b.lines) for (el in ln.elements) {
            // Elements that have no bounding box or only blank text are skipped.
            val r = el.boundingBox ?: continue
            if (el.text.isBlank()) continue
            // Dividing by sc undoes the render scale. With sc 2, a pixel box left of 300 becomes
            // 150.
            out += Ocr.Word(el.text, RectF(r.left / sc, r.top / sc, r.right / sc, r.bottom / sc))
        }
        return out
    }
}
