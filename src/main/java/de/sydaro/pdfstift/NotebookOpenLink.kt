/*
 * Opens the viewer at a given path and page once the library file is available locally.
 */
package de.sydaro.pdfstift

import android.app.Activity
import android.content.Intent

suspend fun openLinkTarget(a: Activity, f: LibFile, path: String, pg: Int) {
    // If ensureLocal returns false, no activity is started.
    if (!Tools.ensureLocal(a, f)) return
    a.startActivity(Intent(a, ViewerActivity::class.java).putExtra("path", path).putExtra("page", pg))
}
