/*
 * Collects a user's error report in a dialog and posts it, optionally with a screenshot of the
 * current window. show first captures the window, then dialog builds the form around that bitmap,
 * and the Send button passes the text, the context string and the bitmap (only if ticked) on to
 * send. send shrinks and JPEG-encodes the screenshot off the main thread, posts a multipart form,
 * falls back to Crash.send when posting throws, and shows a toast with the outcome.
 */
package de.sydaro.pdfstift

import android.app.Activity
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.PixelCopy
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream

// Leichte Fehlermeldung "an den Entwickler": Nutzer beschreibt, was passiert ist,
// ein Bildschirmfoto wird optional mitgeschickt.
object Report {

    /**
     * The screenshot is taken before the dialog is built, so the dialog itself is not in the
     * picture; the dialog opens only once shot has called back.
     */
    fun show(a: Activity, context: String = "") {
        shot(a) { bmp -> dialog(a, bmp, context) }
    }

    // Zweck: Bildschirmfoto vom aktuellen Fenster –
    // scheitert das, gibt's callback(null) und die Meldung geht eben ohne Foto raus.
    private fun shot(a: Activity, callback: (Bitmap?) -> Unit) {
        val v = a.window.decorView
        // A window that has not been laid out has zero size, and createBitmap would throw for it.
        if (v.width == 0 || v.height == 0) { callback(null); return }
        try {
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            // The callback runs on the main looper, so dialog can build views directly; any result
            // other than SUCCESS gives null.
            PixelCopy.request(a.window, bmp, { res -> callback(if (res == PixelCopy.SUCCESS) bmp else null) },
                Handler(Looper.getMainLooper()))
        } catch (_: Throwable) {
            callback(null)
        }
    }

    private fun dialog(a: Activity, bmp: Bitmap?, context: String) {
        val dp = { v: Float -> Ui.dp(a, v) }
        val text = EditText(a).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            minLines = 3; gravity = Gravity.TOP
            hint = "Was ist passiert? Was hätte passieren sollen?"
        }
        val shot = CheckBox(a).apply {
            // With no screenshot the box is unticked and disabled, so send never receives a bitmap
            // in that case.
            this.text = "Bildschirmfoto mitschicken"; isChecked = bmp != null; isEnabled = bmp != null
        }
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20f), dp(8f), dp(20f), 0)
            addView(text, Ui.lp())
            addView(shot, Ui.lp())
            if (bmp != null) addView(ImageView(a).apply {
                setImageBitmap(bmp)
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_START
                background = Ui.rounded(0xFFF4F6FA.toInt(), dp(6f).toFloat(), Ui.LINE, dp(1f))
                setPadding(dp(2f), dp(2f), dp(2f), dp(2f))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(170f)).apply { topMargin = dp(4f) })
        }
        val dlg = AlertDialog.Builder(a).setTitle("Fehler melden").setView(box)
            .setPositiveButton("Senden", null)
            .setNegativeButton("Abbrechen", null).create()
        // Send gets a null listener and is replaced only once the dialog is shown, because the
        // button exists only then; this lets an empty description keep the dialog open instead of
        // closing it.
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val t = text.text.toString().trim()
                if (t.isEmpty()) { text.error = "Bitte kurz beschreiben."; return@setOnClickListener }
                dlg.dismiss()
                send(a, t, context, if (shot.isChecked) bmp else null)
            }
        }
        dlg.show()
    }

    private fun send(a: Activity, txt: String, context: String, bmp: Bitmap?) {
        // Sending runs in the activity's lifecycleScope and happens only when the activity is a
        // LifecycleOwner.
        val info = "Version 1.0.235 · Android ${Build.VERSION.RELEASE} " +
                "(${Build.MANUFACTURER} ${Build.MODEL}) · ${a.javaClass.simpleName}" +
                if (context.isNotEmpty()) " · $context" else ""
        (a as? LifecycleOwner)?.lifecycleScope?.launch {
            val jpg = bmp?.let { orig ->
                withContext(Dispatchers.Default) {
                    // The longer side is capped at 1600 px: a 1080×2400 shot gives scale 0.667 and
                    // becomes 720×1600, while smaller shots keep scale 1 and are not copied.
                    val scale = minOf(1f, 1600f / maxOf(orig.width, orig.height))
                    val small = if (scale < 1f) Bitmap.createScaledBitmap(
                        orig, (orig.width * scale).toInt(), (orig.height * scale).toInt(), true) else orig
                    ByteArrayOutputStream().also { small.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
                }
            }
            val ok = try {
                val form = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("text", txt)
                    .addFormDataPart("info", info)
                if (jpg != null) form.addFormDataPart("shot", "shot.jpg",
                    jpg.toRequestBody("image/jpeg".toMediaType()))
                Api.postForm("appreport", form.build())
                true
            } catch (e: Exception) {
                // The catch branch's value, the result of Crash.send, becomes ok; this fallback
                // carries the text and info but never the image.
                Crash.send("FEHLERMELDUNG\n$info\n$txt" + if (jpg != null) "\n(Bildschirmfoto konnte nicht gesendet werden: ${e.message})" else "")
            }
            Ui.toast(a, if (ok) "Danke! Die Meldung ist angekommen." else
                "Senden hat nicht geklappt – bitte später noch einmal (Internet?).", true)
        }
    }
}
