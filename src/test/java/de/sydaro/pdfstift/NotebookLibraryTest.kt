/*
 * Robolectric tests of the library's notebook tab. They create and arrange notebooks, sections and
 * pages through the app's dialogs and check the outcome against the server's boards data. books,
 * book and pages fetch that data fresh on every call, so each wait checks server state rather than
 * the screen. tab starts the library at the root and switches to the notebook tab. board waits for
 * the started BoardActivity and returns the path it was given.
 */
package de.sydaro.pdfstift

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The notebook tab of the library – notebooks › sections › pages, made, ordered and moved. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h1600dp-mdpi")
class NotebookLibraryTest {
    /**
     * Notebooks as JSON objects, in the order the server keeps them.
     */
    private fun books() = runBlocking { Api.get("boards") }.getJSONArray("books").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun book(n: String) = books().first { it.getString("name") == n }
    /**
     * Titles of the pages in one section, in server order.
     */
    private fun pages(nb: String, sec: String): List<String> = book(nb).getJSONArray("sections").let { s ->
        (0 until s.length()).map { s.getJSONObject(it) }.first { it.getString("name") == sec }.getJSONArray("pages")
            .let { p -> (0 until p.length()).map { p.getJSONObject(it).getString("title") } } }
    private fun tab(): MainActivity { val m = Lib.start(); Lib.find(m, "Notizbuch")!!.performClick()
        Lib.waitFor("notebook tab") { Lib.has(m, "+ Neues Notizbuch") }; return m }
    /**
     * Waits for BoardActivity to start, then takes its intent off the queue and returns the path
     * extra.
     */
    private fun board(m: MainActivity): String { Lib.waitFor("page opened") {
        shadowOf(m).peekNextStartedActivity()?.component?.className == BoardActivity::class.java.name }
        return shadowOf(m).nextStartedActivity.getStringExtra("path")!! }

    @Test fun notebookSectionAndPageWithTemplate() {
        TestEnv.online(); val m = tab()
        Lib.row(m, "+ Neues Notizbuch").performClick(); Lib.field().setText("Biologie"); Nb.ok()
        Lib.waitFor("notebook") { Lib.has(m, "Biologie") }
        Lib.row(m, "Biologie").performClick(); Lib.field().setText("Zellen"); Nb.ok()
        Lib.waitFor("section") { Lib.has(m, "Zellen") }
        Lib.row(m, "Zellen").performClick(); Nb.radio("Cornell-Notizen")
        assertEquals("Cornell-Notizen", Lib.field().text.toString())
        Nb.ok()
        val p = board(m)
        // A page's path is @nb/ followed by notebook, section and page title, and the title
        // defaults to the chosen template's name.
        assertEquals("@nb/Biologie/Zellen/Cornell-Notizen", p)
        assertTrue(Nb.server(p).map { it.optString("text") }.contains("Zusammenfassung"))
        Lib.waitFor("listed") { Lib.has(m, "Cornell-Notizen") }
        Lib.row(m, "Cornell-Notizen").performClick()
        // Opening the listed page again gives the same path.
        assertEquals(p, board(m))
    }

    @Test fun notebooksAndPagesReorderedAndPageMoved() {
        TestEnv.online()
        Nb.page("Erste", "Ord A", "S1"); Nb.page("Zweite", "Ord A", "S1"); Nb.page("x", "Ord A", "S2"); Nb.page("y", "Ord B", "SB")
        val m = tab(); Lib.waitFor("list") { Lib.has(m, "Ord B") && Lib.has(m, "Zweite") }
        Lib.row(m, "Ord B").performLongClick(); Nb.pick("Nach oben")
        // Moving Ord B up must put it ahead of Ord A in the server's notebook order.
        Lib.waitFor("books ordered") { books().map { it.getString("name") }.let { it.indexOf("Ord B") < it.indexOf("Ord A") } }
        Lib.row(m, "Zweite").performLongClick(); Nb.pick("Nach oben")
        Lib.waitFor("pages ordered") { pages("Ord A", "S1") == listOf("Zweite", "Erste") }
        Lib.row(m, "Erste").performLongClick(); Nb.pick("verschieben"); Nb.pick("Ord A › S2")
        // After the move, Erste is no longer in S1 and now sits in S2.
        Lib.waitFor("moved") { pages("Ord A", "S1") == listOf("Zweite") && "Erste" in pages("Ord A", "S2") }
    }

    @Test fun pageMadeWithoutNetworkIsCreatedLater() {
        TestEnv.online(); Nb.page("da", "Unterwegs", "Offen")
        val m = tab(); Lib.waitFor("section") { Lib.has(m, "Offen") }
        // From here the API is unreachable, yet the new page opens at once under its usual path
        // and shows in the list.
        Api.setMode("own", "http://127.0.0.1:1/")
        Lib.row(m, "Offen").performClick(); Nb.radio("Vorlesung"); Nb.ok()
        val p = board(m)
        assertEquals("@nb/Unterwegs/Offen/Vorlesung", p)
        assertTrue(Lib.has(m, "Vorlesung"))
        TestEnv.online()
        // Back online, the server has the page with its template text, listed after the page that
        // was there before.
        assertTrue(Nb.server(p).map { it.optString("text") }.contains("Kernaussagen"))
        assertEquals(listOf("da", "Vorlesung"), pages("Unterwegs", "Offen"))
    }
}
