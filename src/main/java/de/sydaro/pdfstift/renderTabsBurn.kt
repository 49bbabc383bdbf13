/*
 * Forwards p to Burn.run and returns once that suspending call completes.
 */
package de.sydaro.pdfstift

suspend fun renderTabsBurn(p: String) {
    Burn.run(p)
}
