/*
 * Reads a PDF's bookmark tree into a flat list of entries, each with a title, a zero-based page
 * and a nesting depth, then lets the user browse and edit that list in a dialog and writes it back
 * as a newly built outline. show loads the list on the IO dispatcher and opens dialog. Every edit
 * changes the one shared item list and reopens dialog with dirty set, which swaps the close button
 * for save and discard. save rebuilds the tree from list order and levels alone: a later entry
 * with a higher level becomes a child of the nearest earlier entry one level up.
 */
package de.sydaro.pdfstift

import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lesezeichen/Inhaltsverzeichnis: anzeigen, bearbeiten und gesammelt in die PDF schreiben. */
object Outline {

    /**
     * Page is zero-based and -1 when no destination page could be resolved; level 0 is the top of
     * the tree.
     */
    class Item(var title: String, var page: Int, var level: Int)

    fun show(h: ToolHost) {
        Store.scope.launch {
            // A null result means the read failed, so the alert is shown and no dialog opens.
            val items = withContext(Dispatchers.IO) { loadItems(h) }
                ?: return@launch Ui.alert(h.act, "Lesezeichen", "Die Lesezeichen dieser PDF lassen sich nicht lesen.")
            dialog(h, items, false)
        }
    }

    private fun loadItems(h: ToolHost): ArrayList<Item>? {
        val out = ArrayList<Item>()
        try {
            // Buffers in temp files only, not on the heap. Any failure ends the walk and gives
            // null, so a partial list is never shown (and saved) as the whole.
            PDDocument.load(Store.pdfFile(h.docPath), MemoryUsageSetting.setupTempFileOnly()).use { d ->
                val outline = d.documentCatalog.documentOutline ?: return out
                fun walk(node: PDOutlineNode, level: Int) {
                    for (c in node.children()) {
                        var page = -1
                        try {
                            // A destination that fails to resolve leaves page at -1 instead of
                            // aborting the walk; indexOf also gives -1 for a page not found in the
                            // document.
                            c.findDestinationPage(d)?.let { page = d.pages.indexOf(it) }
                        } catch (_: Exception) {
                        }
                        out.add(Item(c.title ?: "", page, level))
                        // Parents are added before their children (pre-order), which keeps the
                        // flat order and levels that save needs to rebuild the tree.
                        walk(c, level + 1)
                    }
                }
                walk(outline, 0)
            }
        } catch (_: Exception) {
            return null
        }
        return out
    }

    internal fun dialog(h: ToolHost, items: MutableList<Item>, dirty: Boolean) {
        val act = h.act
        val list = ListView(act)
        val rows = items.map {
            val indent = "    ".repeat(it.level)
            // For example, level 2 on page 4 shows as eight spaces, the title and "  ·  S. 5".
            indent + it.title + if (it.page >= 0) "  ·  S. ${it.page + 1}" else ""
        }
        list.adapter = ArrayAdapter(act, android.R.layout.simple_list_item_1, rows)
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(act, 16f), 0, Ui.dp(act, 16f), 0)
            addView(Ui.text(act, if (items.isEmpty())
                "Noch keine Lesezeichen. Antippen springt zur Seite, lange drücken = ändern."
            else "Antippen springt zur Seite, lange drücken = umbenennen, einrücken, löschen.", 13f, Ui.MUTED))
            addView(list, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 360f)))
        }
        val b = AlertDialog.Builder(act).setTitle("Lesezeichen").setView(box)
            .setNeutralButton("+ Diese Seite") { _, _ ->
                val page = h.doc.currentPage()
                Tools.ask(act, "Lesezeichen für Seite ${page + 1}", "Titel", "Seite ${page + 1}",
                    "Hinzufügen") { title ->
                    // einsortieren: vor dem ersten Eintrag mit größerer Seite
                    var at = items.indexOfFirst { it.page > page }
                    if (at < 0) at = items.size
                    val level = if (at > 0) items[at - 1].level else 0
                    items.add(at, Item(title.ifBlank { "Seite ${page + 1}" }, page, level))
                    dialog(h, items, true)
                }
            }
        if (dirty) {
            b.setPositiveButton("In die PDF speichern") { _, _ -> save(h, items) }
                .setNegativeButton("Verwerfen", null)
        } else b.setPositiveButton("Schließen", null)
        val d = b.create()
        list.setOnItemClickListener { _, _, pos, _ ->
            val it = items[pos]
            if (it.page >= 0) {
                h.doc.goTo(it.page)
                // While edits are unsaved, a tap jumps to the page but keeps the list open, so the
                // changes stay reachable.
                if (!dirty) d.dismiss()
            }
        }
        list.setOnItemLongClickListener { _, _, pos, _ ->
            val it = items[pos]
            AlertDialog.Builder(act).setTitle(it.title)
                .setItems(arrayOf("Umbenennen …", "Auf aktuelle Seite (${h.doc.currentPage() + 1}) setzen",
                    "Einrücken →", "← Ausrücken", "Löschen")) { _, which ->
                    // Renaming keeps the list open until a title is confirmed, so a cancel keeps
                    // the unsaved edits.
                    if (which != 0) d.dismiss()
                    when (which) {
                        0 -> Tools.ask(act, "Umbenennen", "Titel", it.title, "OK") { n ->
                            it.title = n.ifBlank { it.title }; d.dismiss(); dialog(h, items, true)
                        }
                        1 -> { it.page = h.doc.currentPage(); dialog(h, items, true) }
                        2 -> {
                            // An indent is capped at one deeper than the previous entry. If the
                            // previous level is 1, level 1 becomes 2 and level 2 stays 2. The
                            // first row never indents.
                            if (pos > 0) it.level = minOf(it.level + 1, items[pos - 1].level + 1)
                            dialog(h, items, true)
                        }
                        3 -> { it.level = maxOf(0, it.level - 1); dialog(h, items, true) }
                        4 -> { items.removeAt(pos); dialog(h, items, true) }
                    }
                }.show()
            true
        }
        d.show()
    }

    private fun save(h: ToolHost, items: MutableList<Item>) {
        Acro.apply(h, "Lesezeichen", "Lesezeichen werden gespeichert …", "Lesezeichen gespeichert.") { doc ->
            val out = PDDocumentOutline()
            val stack = ArrayList<PDOutlineNode>()
            stack.add(out)
            for (it in items) {
                val node = PDOutlineItem()
                node.title = it.title
                // Pages outside the document, including -1, get no destination, so the bookmark is
                // written with its title only.
                if (it.page in 0 until doc.numberOfPages) node.setDestination(doc.getPage(it.page))
                // The stack holds the root and the chain of open ancestors. For levels [0,1,1,0],
                // A goes under the root, B under A, and C under A after B is popped. The last
                // entry goes under the root after A and C are popped.
                while (stack.size - 1 > it.level) stack.removeAt(stack.size - 1)
                stack.last().addLast(node)
                stack.add(node)
            }
            // Saving an empty list removes the outline from the catalog instead of writing an
            // empty one.
            doc.documentCatalog.documentOutline = if (items.isEmpty()) null else out
            false
        }
    }
}
