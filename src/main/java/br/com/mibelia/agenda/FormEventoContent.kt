/*
 * Shows a scrolling form that creates or edits an Evento and hands the result to MainActivity.
 * Each field lives in its own remembered state, seeded from the given event or from defaults, and
 * each control writes straight back into that state. Only when a footer button is pressed does
 * montar read all the states at once and build an Evento for testar or salvarEvento. Date and hour
 * fields are buttons that open system pickers and write the chosen value back into the same state
 * objects.
 */
package br.com.mibelia.agenda

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime

// ===== Formulário de compromisso =====

@Composable
internal fun FormEvento(ev: Evento?, fechar: () -> Unit, a: MainActivity, dia: LocalDate = hoje(), horaInicial: Int? = null) {
    val ctx = LocalContext.current
    // A new event starts at the hour it was opened for, or else at the next full hour.
    val h0 = horaInicial ?: ((LocalTime.now().hour + 1) % 24)
    // remember has no key, so these states are seeded only on the first composition; passing a
    // different ev later does not reset the fields.
    val titulo = remember { mutableStateOf(ev?.titulo ?: "") }
    val tipo = remember { mutableStateOf(ev?.tipo ?: "compromisso") }
    val repetir = remember { mutableStateOf(ev?.repetir ?: "nao") }
    // An existing event keeps its date. A new event starts on the day it was opened for.
    val data = remember { mutableStateOf(ev?.data ?: dia.toString()) }
    val inicio = remember { mutableStateOf(ev?.inicio ?: "%02d:00".format(h0)) }
    val fim = remember { mutableStateOf(ev?.fim ?: "%02d:00".format((h0 + 1) % 24)) }
    val antes = remember { mutableStateOf(ev?.antes ?: 30) }
    // The starting sound comes from Sons.valido and not from ev.som directly.
    val som = remember { mutableStateOf(Sons.valido(ev?.som)) }
    val voz = remember { mutableStateOf(ev?.voz ?: "") }
    val falar = remember { mutableStateOf(ev?.falar ?: true) }
    val obs = remember { mutableStateOf(ev?.obs ?: "") }
    // Holds the form's own validation message; it is set by the Salvar button and shown near the
    // bottom of the body when not blank.
    val local = remember { mutableStateOf("") }
    // Controls the delete confirmation dialog drawn at the end of this function.
    var confirmarExcluir by remember { mutableStateOf(false) }

    // Ditado por VOZ do próprio título
    fun ditarTexto() {
        // Dictated text is appended after a space and the result trimmed, so an empty title plus
        // "oi" becomes "oi" rather than " oi".
        a.ditar { t -> titulo.value = (titulo.value.trim() + " " + t).trim() }
    }

    // imePadding keeps the footer buttons above the on-screen keyboard.
    Column(
        Modifier.fillMaxSize().imePadding(),
    ) {
        // barra de volta (cancelar sem salvar)
        Row(
            Modifier.fillMaxWidth()
                .background(barra)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel just calls fechar; the edited states are dropped without being saved.
            TextButton(onClick = fechar) { Text("‹  Cancelar", color = sobreBarra, fontSize = 18.sp) }
            Text(
                if (ev == null) "Novo compromisso" else "Editar",
                color = sobreBarra, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
        }

        // corpo com rolagem - TUDO SEM ÍCONE (texto/emoji)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // texto do aviso + botão de ditado
            Row(verticalAlignment = Alignment.CenterVertically) {
                Campo("Texto do aviso (é o que a voz vai falar)", titulo.value,
                    { titulo.value = it }, modifier = Modifier.weight(1f))
                TextButton(onClick = { ditarTexto() }) { Text("🎤 Ditar") }
            }

            // tipo + repetir
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Seletor("Tipo", listOf("compromisso" to "Compromisso", "lembrete" to "Lembrete"), tipo.value,
                    { tipo.value = it }, modifier = Modifier.weight(1f))
                Seletor("Repetir", REPETIR, repetir.value, { repetir.value = it }, modifier = Modifier.weight(1f))
            }

            // data + hora. Data no mais largo.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Coluna("Data", Modifier.weight(1.6f)) { campoData(ctx, data) }
                Coluna("Início", Modifier.weight(1f)) { campoInicio(ctx, inicio) }
                // Lembrete pontual não tem fim (não tem duração).
                if (tipo.value != "lembrete") {
                    // While hidden for a lembrete, fim keeps its value in state; montar writes an
                    // empty end for that type.
                    Coluna("Fim", Modifier.weight(1f)) { campoFim(ctx, fim) }
                }
            }

            // aviso + som + provar
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                Seletor("Avisar", ANTES, antes.value, { antes.value = it }, modifier = Modifier.weight(1f))
                // lista de sons vem de Sons
                val sons = Sons.getLista().map { it.k to it.nome }
                // Choosing a sound stores it and plays it immediately, so the user hears each
                // option as they pick it.
                Seletor("Som do aviso", sons, som.value,
                    { som.value = it; Sons.tocar(it) },  // toca ao trocar
                    modifier = Modifier.weight(1f))
                // botão "ouvir" (provar o som)
                OutlinedButton(onClick = { Sons.tocar(som.value) }, modifier = Modifier.width(56.dp)) { Text("🔊") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Seletor("Voz", VOZES, voz.value, { voz.value = it }, modifier = Modifier.weight(1f))
                // voz + opção de falar o texto
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Switch(falar.value, { falar.value = it })
                    Spacer(Modifier.width(8.dp))
                    Text("Falar o texto no aviso", fontSize = 14.sp)
                }
            }

            // observações
            Campo("Observações", obs.value, { obs.value = it }, minLinhas = 3)

            // sem voz em pt-BR: aviso explica o que instalar
            if (!a.vozDisponivel()) {
                // Shown only when a.vozDisponivel() is false; the text colour switches with
                // TemaApp.escuro to stay readable on both themes.
                Text("A voz em português não está instalada neste celular. " +
                    "Instale \"Serviços de voz do Google\" na Play Store para o aviso falar.",
                    fontSize = 13.sp,
                    color = if (TemaApp.escuro) Color(0xFFF3D98B) else Color(0xFF835B00))
            }

            if (local.value.isNotBlank()) {
                Text(local.value, color = vermelho, fontSize = 14.sp)
            }
            Erro(a)
        }

        HorizontalDivider(color = linha)

        // rodapé: excluir / testar / salvar
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (ev != null) {
                TextButton(onClick = { confirmarExcluir = true }) { Text("Excluir", color = vermelho) }
            }
            // Testar builds the event without the blank-title check that Salvar applies, and for a
            // new event each press gets a fresh id from montar.
            OutlinedButton(
                onClick = { a.testar(montar(ev, titulo, tipo, data, inicio, fim, antes, som, voz, falar, repetir, obs)) },
            ) { Text("Testar") }
            Spacer(Modifier.weight(1f))
            // A blank title sets the message and stops; otherwise the message is cleared and the
            // save goes ahead. The button is disabled while a.ocupado is true.
            Button(onClick = {
                local.value = if (titulo.value.isBlank()) "Escreva o texto do aviso." else ""
                if (local.value.isEmpty()) {
                    // fechar is handed to salvarEvento instead of being called here, so closing
                    // the form is left to that call.
                    a.salvarEvento(montar(ev, titulo, tipo, data, inicio, fim, antes, som, voz, falar, repetir, obs), fechar)
                }
            }, enabled = !a.ocupado) { Text("Salvar") }
        }
    }

    // Drawn after the main Column so the dialog sits over the form; the last lambda clears the
    // flag to dismiss it, and ev is checked again because only an existing event can be deleted.
    if (confirmarExcluir && ev != null) ConfirmarExcluir(a, ev, fechar) { confirmarExcluir = false }
}

/** O evento com os valores do formulário; editar mantém o id, e um lembrete não tem fim. */
fun montar(
    ev: Evento?, titulo: State<String>, tipo: State<String>, data: State<String>, inicio: State<String>,
    fim: State<String>, antes: State<Int>, som: State<String>, voz: State<String>, falar: State<Boolean>,
    repetir: State<String>, obs: State<String>,
): Evento = Evento(ev?.id ?: ("e" + System.currentTimeMillis().toString(36) + (1000..9999).random()),
    titulo.value.trim(), tipo.value, data.value, inicio.value,
    if (tipo.value == "lembrete") "" else fim.value, antes.value, som.value, voz.value, falar.value, repetir.value, obs.value.trim())

/** Data (ISO) escolhida no calendário do sistema; mostrada como dd/mm/aaaa. */
@Composable
fun campoData(ctx: Context, data: MutableState<String>) {
    // An empty or unparseable date falls back to hoje() as the picker's starting day, while the
    // stored string stays unchanged until a day is picked.
    val d = runCatching { LocalDate.parse(data.value) }.getOrElse { hoje() }
    // DatePickerDialog counts months from 0, hence the shifts: March has monthValue 3, so 2 is
    // passed in, and a returned m of 2 becomes month 3 again. The picked date is stored as an ISO
    // string.
    OutlinedButton(onClick = {
        DatePickerDialog(ctx, { _, y, m, dd -> data.value = LocalDate.of(y, m + 1, dd).toString() }, d.year, d.monthValue - 1, d.dayOfMonth).show()
    }) { Text(fData(data.value), maxLines = 1) }
}

/**
 * Start and end fields share campoHora and behave identically; only the state they edit differs.
 */
@Composable
fun campoInicio(ctx: Context, inicio: MutableState<String>) = campoHora(ctx, inicio)

@Composable
fun campoFim(ctx: Context, fim: MutableState<String>) = campoHora(ctx, fim)

/**
 * The button shows the raw stored "HH:mm" text; hora receives the current value and a callback
 * that writes the chosen time back into the same state.
 */
@Composable
private fun campoHora(ctx: Context, h: MutableState<String>) =
    OutlinedButton(onClick = { hora(ctx, h.value) { h.value = it } }) { Text(h.value) }
