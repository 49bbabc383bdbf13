package de.sydaro.pdfstift

import java.io.File

/**
 * Order matters: u.prev is passed first, base second.
 */
suspend fun isPrefixOfPrev(u: PageOps.Undo, base: File): Boolean = PageOps.isPrefix(u.prev, base)
