/*
 * Runs each helper's one-time setup at process start in a fixed order, before Android creates any
 * activity or service of the app.
 */
package de.sydaro.pdfstift

import android.app.Application
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Absturzprotokoll als Erstes
        Crash.init(this)
        Edge.init(this)
        Monitor.init(this)
        Api.init(this)
        Store.init(this)
        Images.init(this)
        Thumbs.init(this)
        Meta.load()
        PrefSync.init()
        // Burn keeps the application context rather than an activity, so holding it statically
        // does not pin a screen in memory.
        Burn.appCtx = applicationContext
        PDFBoxResourceLoader.init(applicationContext) // PDFBox-Android: Ressourcen einmalig
    }
}
