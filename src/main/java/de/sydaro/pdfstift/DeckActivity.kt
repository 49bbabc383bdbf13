/*
 * Hosts the web app in a WebView opened at the path passed as an intent extra. The app's session
 * cookies are copied into the WebView cookie store first, so page requests share the login. Links
 * under the base URL stay in the view, and other links go to the system. File inputs on the page
 * are answered through a content picker whose result travels through a stored callback. The page
 * can save files through Bridge, and back navigation first lets the page flush its state.
 */
package de.sydaro.pdfstift

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * Zeigt die Web-App im WebView (Extra "path" = zu öffnender Pfad). Die
 * Session-Cookies der App werden in den WebView-Cookie-Speicher
 * (CookieManager) übernommen. Über die JavaScript-Schnittstelle
 * "PdfstiftAndroid" kann die Seite Dateien in den Download-Ordner schreiben.
 */
class DeckActivity : AppCompatActivity() {

    private lateinit var web: WebView
    /**
     * Holds the page's pending file-chooser callback between onShowFileChooser and the picker
     * result; it is cleared once answered, so each callback gets one reply.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    /**
     * A cancelled pick (null) is sent as an empty array, so the page's request is still answered.
     */
    private val pick = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        fileCb?.onReceiveValue(if (uri != null) arrayOf(uri) else arrayOf())
        fileCb = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val path = intent.getStringExtra("path")
        // Without a path there is nothing to open, so the activity closes at once.
        if (path == null) { finish(); return }
        val baseUrl = Api.BASE

        // Session-Cookie in den WebView-Cookie-Speicher übernehmen
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        for (n in Api.cookieStrings()) cm.setCookie(baseUrl, n)
        // Flushing persists the cookies set for the base URL before the first page load uses them.
        cm.flush()

        web = WebView(this)
        // This call needs the WebView instance, so it comes after the view is created.
        cm.setAcceptThirdPartyCookies(web, false)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            builtInZoomControls = false
            setSupportZoom(false)
            textZoom = 100
        }
        web.addJavascriptInterface(Bridge(), "PdfstiftAndroid")
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val url = r.url.toString()
                // Prefix match: a URL starting with Api.BASE loads in place (false). Any other URL
                // goes to an ACTION_VIEW intent, and returning true stops the WebView from loading
                // it, even when no app handles the intent.
                if (url.startsWith(baseUrl)) return false
                try { startActivity(Intent(Intent.ACTION_VIEW, r.url)) } catch (_: Exception) {}
                return true
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // <input type="file"> im WebView
            override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean {
                // A still-pending earlier callback is answered with null before the new one is
                // stored.
                fileCb?.onReceiveValue(null)
                fileCb = cb
                val types = p.acceptTypes.firstOrNull { it.isNotBlank() }?.split(',')?.firstOrNull()?.trim().orEmpty()
                val mime = when {
                    types.startsWith("image") -> "image/*"
                    types.contains("pdf") -> "application/pdf"
                    types.isEmpty() || types.startsWith(".") -> "*/*"
                    else -> types
                }
                // If the picker cannot start, the callback is dropped and false tells the WebView
                // that no chooser is shown.
                try { pick.launch(mime) } catch (e: Exception) { fileCb = null; return false }
                return true
            }
        }
        setContentView(web, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // On recreation the saved WebView state is restored instead of reloading. On first start
        // the path is URL-encoded into the open parameter.
        if (b != null) web.restoreState(b)
        else web.loadUrl(baseUrl + "?android=1&open=" + java.net.URLEncoder.encode(path, "UTF-8"))
    }

    override fun onSaveInstanceState(o: Bundle) {
        super.onSaveInstanceState(o)
        // Saves the WebView state into the same bundle that onCreate restores from.
        web.saveState(o)
    }

    /**
     * Back waits for the evaluateJavascript callback, so the page's flush runs first when present.
     * The expression yields 0 when no flush exists, so back still proceeds.
     */
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Seite ihren Stand sichern lassen, dann zurück
        web.evaluateJavascript(
            "(window.PDFSTIFT_DECK&&window.PDFSTIFT_DECK.flush)?window.PDFSTIFT_DECK.flush():0"
        ) { super.onBackPressed() }
    }

    override fun onDestroy() { web.destroy(); super.onDestroy() }

    /** Brücke zur Web-Oberfläche (window.PdfstiftAndroid). */
    inner class Bridge {
        /**
         * Base64-Daten unter dem bereinigten Dateinamen in den Download-Ordner schreiben
         * (ab API 29 über MediaStore, sonst ins app-eigene Download-Verzeichnis).
         */
        @JavascriptInterface
        fun save(name: String, mime: String, b64: String) {
            // JavascriptInterface methods run off the UI thread, hence runOnUiThread for the
            // toasts.
            val act = this@DeckActivity
            try {
                val data = Base64.decode(b64, Base64.DEFAULT)
                // Characters not allowed in file names become underscores, so "a/b:c.pdf" becomes
                // "a_b_c.pdf". A blank name falls back to "PDF-Stift".
                val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "PDF-Stift" }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val dir = act.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS) ?: act.filesDir
                    // writeBytes overwrites any existing file with the same name.
                    java.io.File(dir, safe).writeBytes(data)
                } else {
                    val v = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
                        put(MediaStore.MediaColumns.MIME_TYPE, mime.ifBlank { "application/octet-stream" })
                        put(MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS)
                    }
                    // A null insert result is turned into an exception so that the failure toast
                    // appears.
                    val u = act.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v)
                        ?: throw Exception("kein Speicherplatz")
                    act.contentResolver.openOutputStream(u)?.use { it.write(data) }
                }
                act.runOnUiThread { Ui.toast(act, "Gespeichert in „Download“: $safe", true) }
            } catch (e: Exception) {
                // Any failure, including invalid Base64 from decode, ends here with the exception
                // message.
                act.runOnUiThread { Ui.toast(act, "Speichern nicht möglich: " + (e.message ?: ""), true) }
            }
        }
    }
}
