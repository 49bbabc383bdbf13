/*
 * Fetches the notebook list, lets the user choose a notebook, section and optional page, then
 * imports the given pages there.
 */
package de.sydaro.pdfstift

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * suspend, nutzt `activity.lifecycleScope`
 */
internal suspend fun pickNotebookTarget(activity: ViewerActivity, pages: List<Int>) {
    val books = Notebook.books(activity)
    // The import runs in a coroutine on the activity's lifecycle scope, so it is cancelled if the
    // activity is destroyed.
    Notebook.pickTarget(activity, books) { nb, sec, page, newNb ->
        activity.lifecycleScope.launch { importPages(activity, pages, page, newNb, nb, sec) }
    }
}
