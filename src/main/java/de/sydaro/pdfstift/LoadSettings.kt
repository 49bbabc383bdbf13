package de.sydaro.pdfstift

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Einstellungen laden. */
internal suspend fun MainActivity.loadSettings() = withContext(Dispatchers.IO) { Settings.load() }
