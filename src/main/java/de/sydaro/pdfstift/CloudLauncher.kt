package de.sydaro.pdfstift

// Bibliothek neu laden und danach die übernommene Datei öffnen, falls sie schon in der Liste steht.
internal suspend fun MainActivity.cloudLaunch(key: String) {
    // A failed reload is ignored, so the cached lib is still rendered and searched for the key.
    try {
        val fresh = Api.get("list")
        lib = fresh
        Store.saveLibrary(fresh)
    } catch (e: Exception) {}
    render()
    val file = lib?.let { Store.files(it).firstOrNull { f -> f.path == key } }
    if (file != null) open(file)
    else Ui.toast(this,
        "Die Datei ist übernommen, aber noch nicht in der Liste – bitte nach unten ziehen zum Aktualisieren.", true)
}
