package de.sydaro.pdfstift

// Die Werkzeugeinstellungen der Zeichenfläche.
interface InkTools {
    /**
     * Each tool keeps its own color. Pen, highlighter and shape widths are stored separately.
     */
    var tool: String
    var penColor: String
    var hlColor: String
    var ttColor: String
    var txColor: String
    var shColor: String
    var penWi: Int
    var hlWi: Int
    var ttSize: Float
    var txKind: String
    var shKind: String
    var shWi: Int
    /** Zeichnet der Finger oder nur der Stift? */
    var fingerDraw: Boolean
    /** Hebt die aktuelle Auswahl auf. */
    fun clearSel()
}
