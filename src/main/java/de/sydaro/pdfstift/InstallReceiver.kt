/*
 * Handles a package install status broadcast: success is ignored, a pending user action opens the
 * system confirmation screen, and any other status shows the installer's message.
 */
package de.sydaro.pdfstift

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

/**
 * Ergebnis des PackageInstaller: fordert bei Bedarf die Bestätigung an oder meldet einen Fehler.
 */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        // -999, used when no status is present, matches neither case and ends in the error toast.
        when (val st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)) {
            PackageInstaller.STATUS_SUCCESS -> {}
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val step = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // A receiver context has no task, so NEW_TASK is needed to start the activity.
                if (step != null) ctx.startActivity(step.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            else -> {
                val msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "unbekannter Fehler"
                Toast.makeText(ctx, "Update nicht installiert: $msg", Toast.LENGTH_LONG).show()
            }
        }
    }
}
