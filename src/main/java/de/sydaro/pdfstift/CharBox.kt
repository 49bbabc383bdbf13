package de.sydaro.pdfstift

/** Box eines Zeichens auf der Seite in PDF-Punkten, y nach unten: links, oben, Breite, Höhe. */
class CharBox(val x: Float, val y: Float, val w: Float, val h: Float)
