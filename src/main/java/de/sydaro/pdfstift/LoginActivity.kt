package de.sydaro.pdfstift

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Anmeldung und Wahl der Betriebsart: fester Server ("online"), eigener Server mit Adresse
 * ("own") oder offline auf diesem Tablet ("offline"). Extra "choose" = true zeigt die Wahl auch,
 * wenn schon eine Betriebsart gespeichert ist. RESULT_OK nach Erfolg; Zurück bricht ab.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val dp = { f: Float -> Ui.dp(this, f) }
        fun field(h: String, type: Int) = EditText(this).apply {
            hint = h; textSize = 16f; isSingleLine = true; inputType = type
            background = Ui.rounded(Color.WHITE, dp(12f).toFloat(), Ui.LINE, dp(1f))
            setPadding(dp(14f), dp(10f), dp(14f), dp(10f))
        }
        val choose = intent.getBooleanExtra("choose", false) || !Api.configured
        val cur = Api.mode.ifEmpty { "online" }

        val online = RadioButton(this).apply { id = View.generateViewId(); text = "Mit dem PDF-Stift-Server"; textSize = 16f }
        val own = RadioButton(this).apply { id = View.generateViewId(); text = "Mit eigenem Server"; textSize = 16f }
        val off = RadioButton(this).apply { id = View.generateViewId(); text = "Offline auf diesem Tablet"; textSize = 16f }
        val group = RadioGroup(this).apply {
            addView(online); addView(own); addView(off)
            visibility = if (choose) View.VISIBLE else View.GONE
        }
        val server = field("Adresse des Servers, z. B. pdf.example.de", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        if (cur == "own") server.setText(Api.BASE)
        val user = field("Benutzername", InputType.TYPE_CLASS_TEXT)
        val pass = field("Passwort", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val msg = Ui.text(this, "", 14f, 0xFFB91C1C.toInt())
        val hintV = Ui.text(this, "Ihre PDFs und Notizen bleiben nur auf diesem Tablet.", 14f, Ui.MUTED)

        fun show() {
            val m = when (group.checkedRadioButtonId) { own.id -> "own"; off.id -> "offline"; else -> "online" }
            server.visibility = if (m == "own") View.VISIBLE else View.GONE
            user.visibility = if (m == "offline") View.GONE else View.VISIBLE
            pass.visibility = user.visibility
            hintV.visibility = if (m == "offline") View.VISIBLE else View.GONE
            msg.text = ""
        }
        group.check(when (cur) { "own" -> own.id; "offline" -> off.id; else -> online.id })
        group.setOnCheckedChangeListener { _, _ -> show() }
        show()

        lateinit var go: android.widget.Button
        go = Ui.button(this, "Weiter", true) {
            val m = when (group.checkedRadioButtonId) { own.id -> "own"; off.id -> "offline"; else -> "online" }
            if (m == "own" && server.text.isBlank()) { msg.text = "Bitte die Adresse des Servers eingeben."; return@button }
            if (m == "offline") { Api.setMode("offline"); setResult(RESULT_OK); finish(); return@button }
            if (user.text.isBlank() || pass.text.isEmpty()) { msg.text = "Bitte Benutzername und Passwort eingeben."; return@button }
            Api.setMode(m, if (m == "own") server.text.toString() else "")
            go.isEnabled = false; msg.text = ""
            lifecycleScope.launch {
                try {
                    Api.post("login", JSONObject().put("user", user.text.toString().trim()).put("password", pass.text.toString()))
                    setResult(RESULT_OK); finish()
                } catch (e: Api.ApiError) {
                    msg.text = e.message ?: "Anmeldung fehlgeschlagen."
                } catch (e: Exception) {
                    msg.text = "Keine Verbindung zum Server: " + (e.message ?: "")
                }
                go.isEnabled = true
            }
        }

        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28f), dp(28f), dp(28f), dp(28f))
            val gap = { v: View -> addView(v, Ui.lp().apply { topMargin = dp(12f) }) }
            addView(Ui.text(this@LoginActivity, "PDF-Stift", 26f, Ui.NAVY, true))
            addView(Ui.text(this@LoginActivity, if (choose) "Wie soll die App arbeiten?" else "Bitte anmelden.", 16f, Ui.MUTED))
            gap(group); gap(server); gap(user); gap(pass); gap(hintV); gap(msg); gap(go)
        }
        setContentView(ScrollView(this).apply { setBackgroundColor(Ui.BG); addView(box) })
    }
}
