/*
 * Compares the words of the open PDF page by page with either an earlier version fetched from the
 * server or another PDF the user picks, using a longest-common-subsequence table for each page.
 * Control goes from start through a choice dialog either to versions, which lists server versions
 * and downloads one into the cache, or to a picked file that is made local first. Both paths end
 * in run. run extracts words off the UI thread through words, collects new words with their boxes
 * and removed words per page, writes highlight rectangles into h.doc.hits and shows a per-page
 * summary whose entries jump to that page. Only the open document's words carry boxes, so only new
 * or changed words can be highlighted.
 */
package de.sydaro.pdfstift

import android.graphics.RectF
import androidx.appcompat.app.AlertDialog
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import java.io.File
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * PDFs vergleichen: Die Wörter der offenen PDF werden seitenweise mit einer früheren Fassung vom
 * Server oder mit einer anderen PDF verglichen (längste gemeinsame Teilfolge). Neue/geänderte Wörter
 * werden in der Seite markiert, entfernte Wörter je Seite aufgelistet.
 * Bilder und Layout werden nicht verglichen, nur Wörter.
 */
object Compare {

    /**
     * Item index 1 leads to picking another PDF; any other index leads to the server version list.
     */
    fun start(h: ToolHost) {
        val act = h.act
        AlertDialog.Builder(act).setTitle("Vergleichen")
            .setItems(arrayOf("Mit einer früheren Fassung dieser PDF …",
                "Mit einer anderen PDF …")) { _, which ->
                if (which == 1) {
                    Tools.pickPdf(act, "Womit vergleichen?") { entry ->
                        Store.scope.launch {
                            // The comparison starts only when ensureLocal reports success, and the
                            // ".pdf" suffix is stripped so the name reads cleanly in dialog
                            // titles.
                            if (Tools.ensureLocal(act, entry))
                                run(h, Store.pdfFile(entry.path), entry.name.removeSuffix(".pdf"))
                        }
                    }
                } else versions(h)
            }
            .show()
    }

    private fun versions(h: ToolHost) {
        val act = h.act
        Store.scope.launch {
            val list = try {
                // Any exception while fetching or reading the response leaves list null, which
                // gets the same "no earlier version" message as an empty list.
                val r = Api.get("versions", mapOf("path" to h.docPath))
                r.optJSONArray("versions")
            } catch (e: Exception) { null }
            if (list == null || list.length() == 0) {
                Ui.alert(act, "Keine frühere Fassung",
                    "Zu dieser PDF gibt es auf dem Server keine gesicherte frühere Fassung (oder keine Verbindung).")
                return@launch
            }
            val fmt = java.text.SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.GERMANY)
            val items = (0 until list.length()).map { list.getJSONObject(it) }
            val labels = items.map {
                // The server time is multiplied by 1000, so it is treated as seconds since the
                // epoch. A nonempty kind is appended in parentheses after the formatted time.
                fmt.format(Date(it.optLong("time") * 1000)) +
                    it.optString("kind").takeIf { k -> k.isNotEmpty() }?.let { " ($it)" }.orEmpty()
            }
            AlertDialog.Builder(act).setTitle("Frühere Fassung")
                .setItems(labels.toTypedArray()) { _, i ->
                    Store.scope.launch {
                        // Every download reuses the same cache file name, so each new comparison
                        // overwrites the previously downloaded version.
                        val tmp = File(act.cacheDir, "vergleich.pdf")
                        val p = Ui.Progress(act, "Frühere Fassung wird geladen …")
                        try {
                            // Path and id are URL-encoded as UTF-8 so that slashes, spaces or
                            // umlauts survive as query parameters.
                            val url = Api.BASE + "api.php?a=version&path=" +
                                java.net.URLEncoder.encode(h.docPath, "UTF-8") +
                                "&id=" + java.net.URLEncoder.encode(items[i].optString("id"), "UTF-8")
                            Api.fetchFile(url, tmp) { _, _ -> }
                            // The progress dialog is closed on success and on failure alike,
                            // before run opens its own.
                            p.close()
                            run(h, tmp, "frühere Fassung")
                        } catch (e: Exception) {
                            p.close()
                            Ui.alert(act, "Nicht geladen", e.message ?: "")
                        }
                    }
                }.show()
        }
    }

    // --- Wörter mit Position aus einer PDF fischen ---

    /** Rechteck jedes Wortes samt Seitennummer — oder nur Seiten/Text für die andere Seite. */
    private class Word(val t: String, val page: Int, val r: RectF?)

    /**
     * Loads the PDF using temp files only and runs a fresh stripper limited to one page at a time,
     * so each word knows its zero-based page index. Characters are joined into words at blank
     * characters and lowercased, so the comparison ignores case. With withBoxes, a word's
     * rectangle is the union of its character boxes; otherwise r stays null. A page whose
     * extraction throws is skipped and contributes no words.
     */
    private fun words(f: File, withBoxes: Boolean): List<Word> {
        val out = mutableListOf<Word>()
        PDDocument.load(f, MemoryUsageSetting.setupTempFileOnly()).use { doc ->
            for (page in 0 until doc.numberOfPages) {
                val stripper = object : PDFTextStripper() {
                    override fun writeString(text: String?, positions: MutableList<TextPosition>?) {
                        // Zeichen zu Wörtern zusammensetzen, getrennt an Leerzeichen.
                        if (positions == null) return
                        var str = StringBuilder()
                        var box: RectF? = null
                        // flush keeps the buffer only if it holds a non-blank character, then
                        // resets buffer and box. It runs at each blank and again at the end of
                        // every chunk, so a word never spans two chunks.
                        fun flush() {
                            if (str.isNotBlank())
                                out += Word(str.toString().lowercase(), page, box)
                            str = StringBuilder(); box = null
                        }
                        for (tp in positions) {
                            val u = tp.unicode ?: continue
                            if (u.isBlank()) { flush(); continue }
                            str.append(u)
                            if (withBoxes) {
                                // Taking the larger of font size and glyph height still gives a
                                // visible box when the reported font size is zero or tiny.
                                val size = maxOf(tp.fontSizeInPt, tp.heightDir)
                                // Kasten von 80 % der Schriftgröße über bis 20 % unter der Grundlinie.
                                val one = RectF(tp.xDirAdj, tp.yDirAdj - size * 0.8f,
                                    tp.xDirAdj + tp.widthDirAdj, tp.yDirAdj + size * 0.2f)
                                // The first character starts the box, and each later character
                                // widens it by union.
                                box = box?.apply { union(one) } ?: one
                            }
                        }
                        flush()
                    }
                }
                // Sorting by position yields reading order by coordinates rather than the order of
                // the content stream.
                stripper.sortByPosition = true
                stripper.startPage = page + 1; stripper.endPage = page + 1
                try { stripper.getText(doc) } catch (e: Exception) {}
            }
        }
        return out
    }

    // --- Vergleich: Übereinstimmungskette (LCS) über die Wörter ---

    private fun run(h: ToolHost, other: File, otherName: String) {
        val act = h.act
        val p = Ui.Progress(act, "Wird verglichen …")
        Store.scope.launch {
            val diff = withContext(Dispatchers.IO) {
                try {
                    val now = words(Store.pdfFile(h.docPath), true)
                    val was = words(other, false)
                    // The page count is one more than the highest page index that produced a word
                    // in either file. Empty lists give -1, so two wordless files give 0 pages and
                    // no differences.
                    val pages = (maxOf(now.maxOfOrNull { it.page } ?: -1,
                                       was.maxOfOrNull { it.page } ?: -1) + 1)
                    val changed = mutableListOf<Word>()
                    val removed = HashMap<Int, MutableList<String>>()
                    for (pg in 0 until pages) {
                        val a = now.filter { it.page == pg }
                        val b = was.filter { it.page == pg }
                        val n = a.size; val m = b.size
                        // Above 6,000,000 table cells (for example 3000 words against 2001), no
                        // table is built. If the word sequences differ at all, every word on that
                        // page of the open document is marked changed and none are listed as
                        // removed.
                        if (n.toLong() * m > 6_000_000L) {
                            // Zu groß für die Tabelle — grob über die Liste vergleichen
                            if (a.map { it.t } != b.map { it.t }) changed.addAll(a)
                            continue
                        }
                        // Tabelle der längsten gemeinsamen Teilfolge
                        val t = Array(n + 1) { IntArray(m + 1) }
                        // The table is filled from the end, so t[i][j] is the common-subsequence
                        // length of a from i and b from j. Row n and column m stay zero as the
                        // base case.
                        for (i in n - 1 downTo 0) for (j in m - 1 downTo 0) {
                            t[i][j] = if (a[i].t == b[j].t) t[i + 1][j + 1] + 1
                                      else maxOf(t[i + 1][j], t[i][j + 1])
                        }
                        // Equal words are passed together; otherwise the walk follows the larger
                        // neighbour, and a tie marks a[i] as changed. Example: for a = [x, y] and
                        // b = [y], t[0][0] = 1; at (0,0), t[1][0] = 1 ≥ t[0][1] = 0, so x is
                        // marked new, then y matches.
                        var i = 0; var j = 0
                        while (i < n && j < m) {
                            if (a[i].t == b[j].t) { i++; j++; continue }
                            if (t[i + 1][j] >= t[i][j + 1]) changed.add(a[i++])         // neu/geändert
                            else removed.getOrPut(pg) { mutableListOf() }.add(b[j++].t) // entfernt/geändert
                        }
                        // Once one list runs out, the leftover current words count as new and the
                        // leftover old words as removed.
                        while (i < n) changed.add(a[i++])
                        while (j < m) removed.getOrPut(pg) { mutableListOf() }.add(b[j++].t)
                    }
                    Pair(changed, removed)
                } catch (e: Throwable) { Crash.report("Vergleichen", e); null }
            }
            p.close()
            // diff is null only when a Throwable was caught and reported.
            if (diff == null) {
                Ui.alert(act, "Vergleich nicht möglich",
                    "Eine der Dateien ließ sich nicht lesen."); return@launch
            }
            val (changed, removed) = diff
            if (changed.isEmpty() && removed.isEmpty()) {
                Ui.alert(act, "Keine Unterschiede",
                    "Der Text ist gleich wie in „$otherName“. (Bilder und Layout werden nicht verglichen.)")
                return@launch
            }
            // Geänderte Wörter in der Seite markieren
            val byPage = changed.filter { it.r != null }.groupBy { it.page }
            // Each hit is the page plus left, top, width and height in the stripper's coordinates.
            // Assigning the list replaces any earlier hits.
            h.doc.hits = byPage.flatMap { (pg, ws) ->
                ws.map { w -> DocView.Hit(pg, w.r!!.let { listOf(it.left, it.top, it.width(), it.height()) }) }
            }
            // Übersicht: welche Seite hat was
            val pagesShown = (changed.map { it.page } + removed.keys).toSortedSet()
            val items = pagesShown.map { pg ->
                val c = changed.count { it.page == pg }
                val r = removed[pg]?.size ?: 0
                "S. ${pg + 1}: " + buildList {
                    if (c > 0) add("$c neu/geändert (orange)")
                    // At most eight removed words are quoted, and an ellipsis shows that there are
                    // more.
                    if (r > 0) add("$r entfernt: „" +
                        removed[pg]!!.take(8).joinToString(" ") + (if (r > 8) " …" else "") + "“")
                }.joinToString(" · ")
            }
            // The list copy lets dialog index i map to the same page that produced items[i].
            val pagesList = pagesShown.toList()
            AlertDialog.Builder(act).setTitle("Unterschiede zu „$otherName“")
                .setItems(items.toTypedArray()) { _, i -> h.doc.goTo(pagesList[i]) }
                .setPositiveButton("OK", null)
                .setNegativeButton("Markierungen weg") { _, _ -> h.doc.hits = emptyList() }
                .show()
        }
    }
}
