/*
 * Shows a full-screen alarm over the lock screen for the event held in AlarmService.atual, with
 * buttons to snooze or dismiss it. The activity reads atual on create and on resume, and registers
 * AlarmService.aoMudar so the service can push changes. Whenever the current event becomes null,
 * the screen closes. Button taps go back to the service as the intent actions "adiar" or
 * "dispensar", and the activity then finishes. The callback is cleared in onDestroy so the service
 * stops calling into the destroyed activity.
 */
package br.com.mibelia.agenda

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AlarmActivity : ComponentActivity() {

    /**
     * Compose state, so Tela recomposes whenever it changes; null means there is no active alarm
     * and leads to finish().
     */
    private var evento by mutableStateOf<Evento?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These let the activity appear above the keyguard and wake the display, and the window
        // flag keeps the screen on while it is shown.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Runs before setContent, where Tema is first composed.
        TemaApp.carregar(this)

        evento = AlarmService.atual
        // runOnUiThread makes the state write and finish() run on the main thread, whatever thread
        // invokes the callback.
        AlarmService.aoMudar = {
            runOnUiThread {
                evento = AlarmService.atual
                if (evento == null) finish()
            }
        }

        setContent { Tema { Tela() } }
    }

    override fun onResume() {
        super.onResume()
        // Re-read on resume in case atual changed while the activity was not in front; a null
        // value closes the screen at once.
        evento = AlarmService.atual
        if (evento == null) finish()
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy so the service no longer holds a callback into this
        // finished activity.
        AlarmService.aoMudar = null
        super.onDestroy()
    }

    /**
     * Hands the action to AlarmService and closes right away, without waiting for the service to
     * update atual.
     */
    private fun enviar(acao: String) {
        startService(Intent(this, AlarmService::class.java).setAction(acao))
        finish()
    }

    @Composable
    fun Tela() {
        // Falls back to the "sino" key when no event is loaded, so Sons.de always gets a value;
        // som.cor tints the circle behind the bell.
        val som = Sons.de(evento?.som ?: "sino")
        val cor = Color(som.cor)

        Box(
            modifier = Modifier.fillMaxSize().background(barra),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.padding(28.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier.size(96.dp).background(cor, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("\uD83D\uDD14", fontSize = 44.sp)
                }
                Spacer(Modifier.height(24.dp))
                Text(
                    evento?.titulo ?: "",
                    color = sobreBarra,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 34.sp,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    evento?.let {
                        // Any tipo other than "lembrete" is labelled "Compromisso", and inicio is
                        // inserted as is; for example, tipo "reuniao" with inicio "09:30" shows
                        // "Compromisso às 09:30".
                        val tipo = if (it.tipo == "lembrete") "Lembrete" else "Compromisso"
                        "$tipo às ${it.inicio}"
                    } ?: "",
                    color = sobreBarra.copy(alpha = 0.8f),
                    fontSize = 18.sp,
                )
                Spacer(Modifier.height(40.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only the action string "adiar" reaches the service; the five minutes appear
                    // only in the label.
                    OutlinedButton(
                        onClick = { enviar("adiar") },
                        modifier = Modifier.height(56.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = sobreBarra),
                    ) { Text("Adiar 5 min") }
                    // Swaps the screen's colours: sobreBarra fills the button and barra is the
                    // text colour.
                    Button(
                        onClick = { enviar("dispensar") },
                        modifier = Modifier.height(56.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = sobreBarra, contentColor = barra),
                    ) { Text("Dispensar") }
                }
            }
        }
    }
}
