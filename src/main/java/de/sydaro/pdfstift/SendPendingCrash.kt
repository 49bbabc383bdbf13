package de.sydaro.pdfstift

/** Schickt noch ausstehende Absturzberichte ab. */
suspend fun sendPendingCrash() {
    // Suspending call, so it can only be invoked from a coroutine.
    Crash.sendPending()
}
