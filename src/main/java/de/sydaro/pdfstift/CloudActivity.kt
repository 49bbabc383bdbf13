package de.sydaro.pdfstift

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Cloud-Seite des Servers (Extra "pv" = "nc" Nextcloud oder "od" OneDrive) im WebView, mit den
 * Session-Cookies der App. Übernimmt die Seite eine Datei in die Bibliothek, ruft sie
 * window.PdfstiftAndroid.open(pfad) auf; der Pfad geht als Extra "open" zurück.
 */
class CloudActivity : AppCompatActivity() {

    private lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val pv = intent.getStringExtra("pv")
        if (pv == null) { finish(); return }
        val baseUrl = Api.BASE

        // Session-Cookie in den WebView-Cookie-Speicher übernehmen
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        for (n in Api.cookieStrings()) cm.setCookie(baseUrl, n)
        cm.flush()

        web = WebView(this)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
        }
        web.addJavascriptInterface(Bridge(), "PdfstiftAndroid")
        // Anmeldeseiten des Anbieters bleiben im WebView, damit die Seite danach zurückkommt.
        web.webViewClient = WebViewClient()
        setContentView(web, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        if (b != null) web.restoreState(b)
        else web.loadUrl(baseUrl + "cloud.php?pv=" + java.net.URLEncoder.encode(pv, "UTF-8"))
    }

    override fun onSaveInstanceState(o: Bundle) {
        super.onSaveInstanceState(o)
        web.saveState(o)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    override fun onDestroy() { if (::web.isInitialized) web.destroy(); super.onDestroy() }

    /** Brücke zur Cloud-Seite (window.PdfstiftAndroid). */
    inner class Bridge {
        /** Die Datei liegt jetzt unter [path] in der Bibliothek: zurück zur Bibliothek. */
        @JavascriptInterface
        fun open(path: String) {
            // JavascriptInterface methods run off the UI thread.
            runOnUiThread { setResult(RESULT_OK, Intent().putExtra("open", path)); finish() }
        }
    }
}
