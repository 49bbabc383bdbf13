package de.sydaro.pdfstift

import java.io.File

/**
 * Order matters: u.prev is passed first, file second.
 */
suspend fun isPrefixOfPrev(u: PageOps.Undo, file: File): Boolean = PageOps.isPrefix(u.prev, file)
