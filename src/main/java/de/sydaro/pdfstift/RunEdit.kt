/*
 * Passes all arguments straight to PageOps.edit and returns its result.
 */
package de.sydaro.pdfstift

import java.io.File

suspend fun runEdit(
    base: File, out: File, op: PageOps.Op, sizes: (Int) -> Pair<Float, Float>
): PageOps.Res {
    return PageOps.edit(base, out, op, sizes)
}
