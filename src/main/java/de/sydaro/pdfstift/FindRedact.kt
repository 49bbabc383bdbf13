/*
 * Shows a dialog for free search terms, one per line, and a set of preset patterns, then stores
 * those choices in preferences. The search runs on an IO coroutine page by page through
 * PageText.findRegex. Each match's quads become padded rectangles, grouped by page index. Back on
 * the launching context, the rectangles are appended to the document's pickRects after
 * Redact.start(h), and the view jumps to the first page with a hit.
 */
package de.sydaro.pdfstift

import android.graphics.RectF
import android.text.InputType
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** „Suchen und schwärzen": sucht eigene Begriffe sowie feste Muster (z. B. Telefonnummern)
 *  im Text des Dokuments und trägt die Treffer als Rechtecke in die Schwärzungs-Auswahl
 *  ein. Endgültig geschwärzt wird erst über „Anwenden". */
object FindRedact {

    /** Vorgabe-Muster, die sich auf viele Dokumente anwenden lassen. */
    private val PRESETS = listOf(
        // E-Mail-Adressen (nur ASCII-Zeichen)
        Pre(
            "mail", "E-Mail-Adressen",
            Regex("[a-z0-9._%+-]+@[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.[a-z]{2,}")
        ),
        // Telefonnummern: beginnen mit + oder 0 und enthalten 7 bis 15 Ziffern
        Pre("tel", "Telefonnummern", Regex("(?:\\+\\d|\\b0)[\\d /()\\-]{5,}\\d")) { m ->
            val digits = m.count(Char::isDigit)
            // Post-filter on the matched text. For example, "+49 30 1234567" has 11 digits and is
            // kept, while "0123 45" has only 6 and is dropped.
            digits in 7..15
        },
        // IBAN: Ländercode + Prüfziffer + 4er-Gruppen
        Pre(
            "iban", "IBAN (Kontonummern)",
            Regex("\\b[a-z]{2}\\d{2}(?: ?[a-z0-9]{4}){3,7}(?: ?[a-z0-9]{1,3})?\\b")
        ),
        // Matrikelnummern: 6–8-stellig, ohne angrenzende Ziffern oder Nachkommateil
        Pre("matr", "Matrikelnummern (6- bis 8-stellige Zahlen)", Regex("(?<![\\d.,])\\d{6,8}(?!\\d|[.,]\\d)")),
        // Datumsangaben im Format TT.MM.JJJJ bzw. TT.MM.JJ
        Pre("date", "Datumsangaben (z. B. 12.03.2001)", Regex("\\b\\d{1,2}\\.\\s?\\d{1,2}\\.\\s?(?:\\d{4}|\\d{2})\\b"))
    )

    fun start(h: ToolHost) {
        val act = h.act
        val sp = Store.prefs()
        val dp: (Float) -> Int = { Ui.dp(act, it) }
        val termsIn = EditText(act).apply {
            setText(sp.getString("frTerms", ""))
            hint = "Wörter oder Namen, ein Begriff pro Zeile"
            minLines = 3
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        // getStringSet may return null, so it falls back to an empty set and every checkbox starts
        // unchecked.
        val savedPre = sp.getStringSet("frPre", emptySet()) ?: emptySet()
        val preChecks = PRESETS.map { p ->
            CheckBox(act).apply {
                text = p.label
                isChecked = p.key in savedPre
            } to p
        }
        // The row is added to the layout, while the checkbox is read again when "Suchen" is
        // pressed.
        val (wholeRow, wholeCb) = check(
            act, "Nur ganze Wörter (bei den eigenen Begriffen)", sp.getBoolean("frWord", true)
        )
        val c = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20f), dp(8f), dp(20f), 0)
            addView(
                Ui.text(
                    act,
                    "Alle passenden Stellen werden schwarz vorgemerkt. Danach prüfen, einzelne " +
                            "antippen zum Entfernen – erst „Anwenden“ schwärzt endgültig.", 13f, Ui.MUTED
                )
            )
            addView(termsIn, Ui.lp())
            addView(
                Ui.text(act, "Außerdem automatisch finden", 13f, Ui.MUTED, true).apply {
                    setPadding(0, dp(10f), 0, 0)
                }
            )
            preChecks.forEach { (cb, _) -> addView(cb) }
            addView(wholeRow)
        }
        AlertDialog.Builder(act)
            .setTitle("Suchen und schwärzen")
            .setView(ScrollView(act).apply { addView(c) })
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Suchen") { _, _ ->
                val terms = termsIn.text.toString().split('\n').map { it.trim() }.filter { it.isNotEmpty() }
                val presets = preChecks.filter { it.first.isChecked }.map { it.second }
                // Preferences are written before the empty check, so even an empty selection is
                // remembered.
                sp.edit().putString("frTerms", terms.joinToString("\n"))
                    .putStringSet("frPre", presets.map { it.key }.toSet())
                    .putBoolean("frWord", wholeCb.isChecked).apply()
                if (terms.isEmpty() && presets.isEmpty()) {
                    Ui.toast(act, "Bitte einen Begriff eingeben oder etwas zum automatischen Finden auswählen.")
                    return@setPositiveButton
                }
                search(h, terms, presets, wholeCb.isChecked)
            }
            .show()
    }

    /**
     * key is what gets persisted in "frPre". ok runs on each regex match's text and by default
     * accepts everything.
     */
    private class Pre(val key: String, val label: String, val re: Regex, val ok: (String) -> Boolean = { true })

    private fun search(h: ToolHost, terms: List<String>, pre: List<Pre>, whole: Boolean) {
        val act = h.act
        // Eigene Begriffe: literal quoten; Leerraum zwischen Wörtern darf im PDF beliebig breit sein oder fehlen.
        val matchers = terms.map { t ->
            val escaped = Regex.escape(t.lowercase())
                .replace(Regex("\\s+"), "\\\\E\\\\s*\\\\Q")
            // Regex.escape quotes the lowercased term. Replacing whitespace runs with \E\s*\Q
            // splits the quoting, so "max  mustermann" matches "max mustermann", "maxmustermann"
            // or wider gaps. With whole words, the lookarounds reject an adjacent letter or digit,
            // so "anna" does not match inside "annabell".
            val pattern = if (whole) "(?<![\\p{L}\\d])$escaped(?![\\p{L}\\d])" else escaped
            // Own terms get an always-true filter, so they share one list type with the presets.
            Regex(pattern) to { _: String -> true }
        } + pre.map { it.re to it.ok }
        val pd = Ui.Progress(act, "Wird durchsucht …")
        // Captured so the result can be discarded if the open document changes during the search.
        val docPath = h.docPath
        Store.scope.launch {
            var hits = 0
            var unreadable = 0
            // hits and unreadable are mutated inside this block but only read after it returns, so
            // the counts are complete when shown.
            val found = withContext(Dispatchers.IO) {
                val map = HashMap<Int, ArrayList<RectF>>()
                val pt = PageText(Store.pdfFile(docPath))
                try {
                    val total = h.doc.pageCount
                    for (i in 0 until total) {
                        // The loop runs on the IO dispatcher, so progress updates are posted to
                        // the UI thread.
                        act.runOnUiThread {
                            pd.set(i.toLong(), total.toLong())
                            pd.label.text = "Seite ${i + 1} von $total"
                        }
                        val fl = pt.findRegex(i, matchers)
                        // A null result marks a page without recognised text. It is counted and
                        // skipped, unlike an empty list.
                        if (fl == null) {
                            unreadable++
                            continue
                        }
                        for (flat in fl) {
                            hits++
                            // je vier Werte: x, y, Breite, Höhe
                            for (k in 0 until flat.size - 3 step 4) {
                                // The bound flat.size - 3 skips an incomplete trailing group. Each
                                // box is widened by 0.2 of its height on each side and 0.12
                                // vertically. For x=100, y=50, w=40, h=10, this gives RectF(98,
                                // 48.8, 142, 61.2). hits counts matches, not rectangles.
                                val ph = flat[k + 3]
                                map.getOrPut(i) { ArrayList() }.add(
                                    RectF(
                                        flat[k] - ph * 0.2f, flat[k + 1] - ph * 0.12f, flat[k] + flat[k + 2] + ph * 0.2f,
                                        flat[k + 1] + ph + ph * 0.12f
                                    )
                                )
                            }
                        }
                    }
                } finally {
                    // Runs in finally, so the file is closed even if a page search throws.
                    pt.close()
                }
                map
            }
            pd.close()
            // The progress dialog is already closed, so an outdated result ends silently.
            if (h.docPath != docPath) return@launch  // Dokument gewechselt – Treffer gehören zum alten
            // The scan hint is appended to both the "nothing found" alert and the success toast.
            val hinweis = if (unreadable > 0) {
                " $unreadable ${if (unreadable == 1) "Seite hat" else "Seiten haben"} keinen erkannten Text " +
                        "(Scan) – dort bitte zuerst „Scans optimieren“."
            } else ""
            // found has an entry only for pages that produced at least one rectangle.
            if (found.isEmpty()) {
                Ui.alert(act, "Nichts gefunden", "Keine passende Stelle gefunden.$hinweis")
                return@launch
            }
            // Treffer als Schwärzungs-Auswahl zum Prüfen vormerken
            Redact.start(h)
            // Rectangles are appended to any picks already on that page rather than replacing
            // them.
            for ((p, fs) in found) h.doc.pickRects.getOrPut(p) { mutableListOf() }.addAll(fs)
            h.doc.invalidate()
            Redact.upd(h)
            // Keys are zero-based page indices, so this jumps to the earliest page with a hit.
            h.doc.goTo(found.keys.minOrNull() ?: 0)
            Ui.toast(
                act, "$hits ${if (hits == 1) "Stelle" else "Stellen"} auf ${found.size} " +
                        "${if (found.size == 1) "Seite" else "Seiten"} gefunden – bitte prüfen, dann " +
                        "„Anwenden“.$hinweis", true
            )
        }
    }
}
