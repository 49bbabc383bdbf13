package de.sydaro.pdfstift

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start: the real App and its launcher activity under Robolectric, pointed by its
 *  own-server setting at the server stand-in (started here, or the one given by -Dserver=URL with
 *  -Duser / -Dpassword). Saves the window as target/start/screen.png and prints its texts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp")
class Start {
    @Test fun run() {
        Api.setMode("own", System.getProperty("server") ?: TestEnv.base)
        runBlocking {
            Api.post("login", JSONObject().put("user", System.getProperty("user", TestEnv.USER))
                .put("password", System.getProperty("password", TestEnv.PASS)))
        }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestEnv.waitFor(4000) { false }
        val root = a.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/start").apply { mkdirs() }
        File(out, "screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) texts += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        println("Screen of ${a.javaClass.simpleName} (target/start/screen.png):\n" + texts.joinToString("\n") { "  $it" })
    }
}
