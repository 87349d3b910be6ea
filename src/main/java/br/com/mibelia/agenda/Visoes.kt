package br.com.mibelia.agenda

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable
fun TelaAgenda(activity: MainActivity) {
    val (data, setData) = remember { mutableStateOf(hoje()) }
    // Evento aberto para edicao no form; null quando nao ha form de edicao.
    val (aberto, setAberto) = remember { mutableStateOf<Evento?>(null) }
    // Dia e horario escolhidos para um novo evento; null quando nao ha form de inclusao.
    val (novoHorario, setNovoHorario) = remember { mutableStateOf<Pair<LocalDate, Int>?>(null) }
    val onEventoClick: (Evento) -> Unit = { setAberto(it) }
    val onHorarioClick: (LocalDate, Int) -> Unit = { d, min -> setNovoHorario(d to min) }

    // Toque num dia do mes abre a grade desse dia por cima da visao de mes.
    // Fora do modo mes a grade se fecha; voltar (BackHandler) fecha so a grade.
    var dia by remember { mutableStateOf(false) }
    // Without this reset, dia would stay true after leaving month mode, and the grid would keep
    // overriding the chosen view.
    if (activity.modoExibicao != "mes" && dia) dia = false
    BackHandler(dia) { dia = false }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // With no user, the title ends after the separator.
            BarraTopo(activity, "Agenda · ${activity.usuario?.primeiroNome ?: ""}")
            if (!activity.permissoesOk) FaixaPermissoes(activity)
            when {
                // The dia flag is tested before the display mode, so the day grid replaces the
                // month view while it is open.
                dia -> VisaoDia(activity, data, setData, onEventoClick, onHorarioClick)
                activity.modoExibicao == "dia" -> VisaoDia(activity, data, setData, onEventoClick, onHorarioClick)
                activity.modoExibicao == "semana" -> VisaoSemana(activity, data, setData, onEventoClick, onHorarioClick)
                activity.modoExibicao == "mes" -> VisaoMes(activity, data, setData,
                    { setData(it); dia = true }, onEventoClick)
                else -> VisaoAgenda(activity, onEventoClick, onHorarioClick)
            }
        }

        // Acoes flutuantes no canto inferior direito.
        Row(Modifier.align(Alignment.BottomEnd).padding(20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (dia) ExtendedFloatingActionButton(onClick = { dia = false },
                containerColor = superficie, contentColor = destaque) { Text("Fechar") }
            ExtendedFloatingActionButton(onClick = { abreNovo(onHorarioClick, activity, setData) },
                containerColor = destaque, contentColor = sobreDestaque) { Text("Evento") }
        }
    }

    // An edit gets the currently shown date and no minute; a new event gets the chosen day and
    // minute.
    aberto?.let { FormEvento(activity, it, data, null, { setAberto(null) }) }
    novoHorario?.let { (d, min) -> FormEvento(activity, null, d, min, { setNovoHorario(null) }) }
    // Closing the dialog sets aviso back to empty, which hides it on the next composition.
    if (activity.aviso.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { activity.aviso = "" },
            confirmButton = { TextButton(onClick = { activity.aviso = "" }) { Text("OK") } },
            text = { Text(activity.aviso) },
        )
    }
}

/** Botão Evento conforme a visão: em Mês/Semana começa pelo dia; no resto, pela hora atual. */
private fun abreNovo(onNovo: (LocalDate, Int) -> Unit, a: MainActivity, setData: (LocalDate) -> Unit) {
    // The minute passed to the form counts from midnight; at 14:35 it is 14 * 60 + 35 = 875.
    val agora = agora()
    // In month and week modes this only moves the shown date to today and opens no form.
    if (a.modoExibicao == "mes" || a.modoExibicao == "semana") setData(agora.toLocalDate())
    else onNovo(agora.toLocalDate(), agora.hour * 60 + agora.minute)
}
