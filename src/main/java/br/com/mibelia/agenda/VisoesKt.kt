package br.com.mibelia.agenda

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

//  Visoes.kt — os modos de exibição da agenda: Agenda (lista contínua), Dia (um
// dia por vez com grade de horários), Semana (segunda a domingo) e Mês (calendário
// com o resumo de cada dia).

val MESES_NOME = listOf(
    "janeiro", "fevereiro", "março", "abril", "maio", "junho",
    "julho", "agosto", "setembro", "outubro", "novembro", "dezembro"
)

/** Os modos de exibição: código, nome mostrado e uma ajuda (para a tela de escolha). */
val MODOS_EXIBICAO = listOf(
    Triple("agenda", "Agenda", "Lista de todos os dias, seguindo pelos meses ao rolar para cima ou para baixo."),
    Triple("dia", "Dia", "Um dia por vez, com os horários. Toque na data para escolher outro dia."),
    Triple("semana", "Semana", "Segunda a domingo, com quadros por horário."),
    Triple("mes", "Mês", "Calendário do mês com o resumo de cada dia.")
)

private val TextoChip = Color(0xFF1B1B1B)

/** Tela de escolha do modo de exibição; voltar retorna à agenda. */
@Composable
fun TelaModo(activity: MainActivity) {
    // System back returns to the agenda instead of leaving the activity, same as the top bar's
    // back action.
    BackHandler { activity.tela = Tela.AGENDA }
    Column(Modifier.fillMaxSize()) {
        BarraTopo(activity, "Modo de exibição") { activity.tela = Tela.AGENDA }
        // Triple order is code, shown name, help text; the code is what escolherModo receives and
        // modoExibicao is compared against.
        for ((chave, titulo, descricao) in MODOS_EXIBICAO) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { activity.escolherModo(chave) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button repeats the row's click so tapping the button itself also chooses the
                // mode.
                RadioButton(
                    selected = activity.modoExibicao == chave,
                    onClick = { activity.escolherModo(chave) }
                )
                Column(Modifier.padding(start = 6.dp)) {
                    Text(titulo, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(descricao, color = cinza, fontSize = 14.sp)
                }
            }
            HorizontalDivider(color = linha)
        }
    }
}

// ---------- agenda contínua ----------
// Índice central da lista contínua: hoje fica no meio de DIAS_LISTA dias
// (≈ 100 anos para cada lado), o que permite rolar para o passado e para o futuro.
private const val CENTRO = 36500
/**
 * Twice CENTRO, so index CENTRO is today with 36500 days on each side.
 */
private const val DIAS_LISTA = 73000

// ---------- helpers ----------

/** Eventos que ocorrem neste dia, ordenados pelo horário de início. */
fun eventosDoDia(a: MainActivity, d: LocalDate): List<Evento> =
    a.eventos.filter { Alarmes.ocorre(it, d) }.sortedBy { it.minutos }

private val ALTURA_HORA = 56.dp

/** Duração visual do evento, em minutos (30 para lembretes ou sem fim; no mínimo 15). */
fun duracao(e: Evento): Int =
    if (e.tipo != "lembrete" && !e.fim.isBlank()) (hm(e.fim) - e.minutos).coerceAtLeast(15) else 30

/**
 * Only the first character is uppercased, so "março" becomes "Março"; an empty string is returned
 * unchanged.
 */
fun capital(s: String): String =
    s.replaceFirstChar { it.uppercase() }
