package de.sydaro.pdfstift

/** Striche dieser Seite nach Text durchsuchen und zum ersten Treffer springen. */
suspend fun BoardActivity.searchBoard(q: String) {
    Notebook.slideTexts(view.allStrokes())
    val hits = Notebook.search(view.allStrokes(), q)
    view.hits = hits
    // -1 means there is no current hit.
    view.hitIdx = if (hits.isEmpty()) -1 else 0
    showHits(q)
    if (hits.isEmpty()) Ui.toast(this, "Keine Treffer.")
    else view.focusBox(Notebook.wbox(hits[0]))
    view.invalidate()
}
