package de.sydaro.pdfstift

import de.sydaro.pdfstift.MainActivity.Item

/** Volltextsuche ueber alle Dokumente und Notizen */
internal suspend fun MainActivity.searchText(q: String) {
    try {
        // Tipp-Pause abwarten, dann suchen
        kotlinx.coroutines.delay(450)
        val j = Api.get("search", mapOf("q" to q))
        val hits = ArrayList<Item.Hit>()
        val docs = j.optJSONArray("docs")
        if (docs != null) for (i in 0 until docs.length()) {
            val d = docs.getJSONObject(i)
            // Documents without a hits array add nothing.
            val hs = d.optJSONArray("hits") ?: continue
            for (k in 0 until hs.length()) {
                val hh = hs.getJSONObject(k)
                hits.add(Item.Hit(d.getString("path"),
                    hh.optInt("page"), hh.optString("snip")))
            }
        }
        // Treffer in Notizen, mit Stift-Symbol markiert
        val notes = j.optJSONArray("notes")
        if (notes != null) for (i in 0 until notes.length()) {
            val n = notes.getJSONObject(i)
            hits.add(Item.Hit(n.getString("path"), n.optInt("page"),
                "\u270e " + n.optString("snip")))
        }
        // query can change during the delay and request; stale results are dropped so they never
        // overwrite newer ones.
        if (q == query) { // nur uebernehmen, wenn die Suche noch aktuell ist
            // Document hits come before note hits, so the 60 cap trims notes first.
            textHits = hits.take(60); render()
        }
    } catch (_: Exception) {} // Fehler (z. B. offline) ignorieren
}
