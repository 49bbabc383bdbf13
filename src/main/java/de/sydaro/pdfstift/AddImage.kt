package de.sydaro.pdfstift

import android.app.Activity
import android.graphics.Bitmap
import kotlinx.coroutines.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Lädt ein Bild auf den Server hoch, legt es lokal ab und setzt es ein. */
suspend fun addImage(png: Boolean, place: (String, Float, Float) -> Unit, a: Activity, pr: Ui.Progress, bmp: Bitmap) {
    // ApiError shows the server message. Every other exception is reported as missing connection.
    // The progress closes in every case.
    try {
        val bytes = imageBytes(bmp, png)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", if (png) "bild.png" else "bild.jpg",
                bytes.toRequestBody((if (png) "image/png" else "image/jpeg").toMediaType())).build()
        // The upload comes first, so a failed upload stores nothing locally.
        val res = Api.postForm("imgput", body)
        val src = res.getString("src")
        // Keeps exactly the uploaded bytes under the src returned by the server.
        Images.file(src).writeBytes(bytes)   // lokal ablegen
        // A missing w or h becomes 1.0.
        place(src, res.optDouble("w", 1.0).toFloat(), res.optDouble("h", 1.0).toFloat())
        Ui.toast(a, "Eingefügt – mit dem Lasso verschieben.")
    } catch (e: Api.ApiError) { Ui.alert(a, "Nicht eingefügt", e.message ?: "") }
    // A cancelled caller (its screen closed) gets no message.
    catch (e: CancellationException) { throw e }
    catch (e: Exception) { Ui.alert(a, "Nicht eingefügt", "Bilder einfügen geht nur mit Internetverbindung.") }
    finally { pr.close() }
}
