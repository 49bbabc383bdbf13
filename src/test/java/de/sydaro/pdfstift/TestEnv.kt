package de.sydaro.pdfstift

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Every view under this one, itself first. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** Starts the server stand-in (stubs/server) once per test JVM on a free loopback port and
 *  points the app at it through its own-server setting. */
object TestEnv {
    const val USER = "anna"
    const val PASS = "geheim"
    val data: File by lazy { Files.createTempDirectory("stubdata").toFile() }
    val base: String by lazy { start() }

    init {
        // Robolectric's native graphics fill their table of java.nio classes on first use, from whatever thread
        // that is. A first use from a background page render has been seen to abort the JVM ("Class not found:
        // java/nio/FloatBuffer"), so the test thread makes that first use here.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsFromBuffer(ByteBuffer.allocate(4))
    }

    private fun start(): String {
        val log = File(data.parentFile, data.name + ".log")
        val cp = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-cp", cp,
            "stubserver.Server", "--port", "0", "--data", data.path, "--user", "$USER:$PASS")
            .redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        repeat(300) {
            val m = Regex("LISTENING (\\d+)").find(if (log.exists()) log.readText() else "")
            if (m != null) return "http://127.0.0.1:${m.groupValues[1]}/"
            if (!p.isAlive) error("server stand-in ended: " + log.readText())
            Thread.sleep(100)
        }
        error("server stand-in did not start")
    }

    /** Own server = the stand-in, logged in as [USER]. */
    fun online() {
        Api.setMode("own", base)
        runBlocking { Api.post("login", JSONObject().put("user", USER).put("password", PASS)) }
    }

    fun offline() = Api.setMode("offline")

    /** Runs [block] off the main thread while the main looper turns (app code may switch to Main). */
    fun <T> await(ms: Long = 40000, block: suspend () -> T): T {
        val job = Store.scope.async(kotlinx.coroutines.Dispatchers.IO) { block() }
        check(waitFor(ms) { job.isCompleted }) { "timed out" }
        return runBlocking { job.await() }
    }

    /** Runs the main looper until [done] holds (work on Dispatchers.IO goes on meanwhile). */
    fun waitFor(ms: Long = 30000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
