package de.sydaro.pdfstift

import android.app.Activity
import android.graphics.RectF
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** DocView's rules: screen ↔ page points (rotated pages, several sizes), picked areas kept in the
 *  page, and hit order by page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h600dp")
class DocViewTest {
    private fun pen(v: View, action: Int, x: Float, y: Float) {
        val pp = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_STYLUS }
        val pc = MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 0.5f }
        val e = MotionEvent.obtain(0, 0, action, 1, arrayOf(pp), arrayOf(pc), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0)
        v.dispatchTouchEvent(e); e.recycle()
    }

    @Test fun penAndPickUsePagePoints() {
        val path = "Test/seiten.pdf"
        PDDocument().use { d ->
            d.addPage(PDPage(PDRectangle(600f, 800f)))
            d.addPage(PDPage(PDRectangle(600f, 800f)).apply { rotation = 90 })   // shown 800 × 600
            d.addPage(PDPage(PDRectangle(300f, 400f)))
            d.save(Store.pdfFile(path).apply { parentFile?.mkdirs() })
        }
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dv = DocView(a); a.setContentView(dv)
        dv.open(path, 1)
        TestEnv.waitFor { dv.width > 0 }
        assertEquals(3, dv.pageCount)
        assertEquals(1, dv.currentPage())
        assertEquals(800f, dv.pageWidthPt(1))

        assertEquals(400f, dv.viewCenter().second, 0.01f)

        // The widest page fills the width, 800 pt plus a 10 pt margin on each side; goTo puts the
        // page 5 pt (half the gap) below the top. Screen (x, y) is page point (x/k - 10, y/k - 5).
        val k = dv.width / 820f
        val x = dv.width / 2f; val y = dv.height / 3f
        dv.tool = "pen"
        pen(dv, MotionEvent.ACTION_DOWN, x, y); pen(dv, MotionEvent.ACTION_MOVE, x + 40, y); pen(dv, MotionEvent.ACTION_UP, x + 40, y)
        val s = Store.doc(path).strokes.values.single()
        val p = Ink.pts(s)
        assertEquals(1, s.getInt("p"))
        assertEquals(x / k - 10, p[0], 0.02f); assertEquals(y / k - 5, p[1], 0.02f)
        assertEquals(40 / k, p[3] - p[0], 0.02f)
        val cx = p[0]

        // A picked rectangle drawn past the page's right edge ends at the edge.
        var got: Pair<Int, RectF>? = null
        dv.pick = "rect"; dv.onPickRect = { i, r -> got = i to r }
        pen(dv, MotionEvent.ACTION_DOWN, x, y); pen(dv, MotionEvent.ACTION_MOVE, dv.width - 1f, y + 30); pen(dv, MotionEvent.ACTION_UP, dv.width - 1f, y + 30)
        val (gp, r) = got!!
        assertEquals(1, gp)
        assertEquals(cx, r.left, 0.02f); assertEquals(800f, r.right, 0.01f); assertEquals(30 / k, r.height(), 0.02f)

        dv.goTo(2)
        assertEquals(2, dv.currentPage())
        assertEquals(150f, dv.viewCenter().second, 0.01f)
    }

    @Test fun hitsSortByPageKeepingTheirOrder() {
        val hs = listOf(DocView.Hit(3, listOf(1f)), DocView.Hit(0, listOf(2f)), DocView.Hit(3, listOf(0f)))
        assertEquals(listOf(2f, 1f, 0f), hs.sortedWith(PageHitComparator()).map { it.r[0] })
    }
}
