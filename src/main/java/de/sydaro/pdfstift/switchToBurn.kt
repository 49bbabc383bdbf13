/*
 * Calls Burn.run with the given path, suspending until it returns.
 */
package de.sydaro.pdfstift

suspend fun switchToBurn(old: String) {
    Burn.run(old)
}
