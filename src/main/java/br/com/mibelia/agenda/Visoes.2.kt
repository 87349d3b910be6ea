package br.com.mibelia.agenda

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

import kotlinx.coroutines.launch

/** Cor do texto dos chips de evento (a mesma em todos os temas). */
private val TextoChip = Color(0xFF1B1B1B)

// --- Estado de abertura de um dia, compartilhado entre visões (Mês → Dia) ---
internal class EstadoDia(
        val data: LocalDate,
        val lembrete: Boolean,
        val apenas: Set<Long> = emptySet()
)

/** Barra de ferramentas horizontal, com uma divisória abaixo. */
@Composable
private fun BarraFerramentas(conteudo: @Composable RowScope.() -> Unit) {
    Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            content = conteudo
    )
    HorizontalDivider(color = linha)
}

@Composable
fun ChipEvento(
        e: Evento,
        mostrarHora: Boolean = true,
        compacto: Boolean = false,
        abrir: (Evento) -> Unit
) {
    // The chip background comes from the `Sons` entry for the event's `som`.
    val s = Sons.de(e.som)
    Row(
            Modifier.fillMaxWidth()
                    .background(Color(s.cor), RoundedCornerShape(6.dp))
                    .clickable { abrir(e) }
                    .padding(
                            horizontal = if (compacto) 3.dp else 10.dp,
                            vertical = if (compacto) 1.dp else 7.dp
                    ),
            verticalAlignment = Alignment.Top
    ) {
        // Reminder-type events get a bell prefix before the time and title.
        val marca = if (e.tipo == "lembrete") "🔔 " else ""
        val hora = if (mostrarHora) "${e.inicio}  " else ""
        Text(
                "$marca$hora${e.titulo}",
                color = TextoChip,
                fontSize = if (compacto) 10.sp else 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = if (compacto) 1 else 2,
                overflow = TextOverflow.Ellipsis
        )
    }
}

/** Agenda em meses com rolagem infinita, começando no mês atual. */
@Composable
@Suppress("UNUSED_PARAMETER")
fun VisaoAgenda(a: MainActivity, abrir: (Evento) -> Unit, novo: (LocalDate, Int?) -> Unit) {
    // Remembered once, so "today" stays fixed for as long as this view is composed, even past
    // midnight.
    val hoje = remember { hoje() }
    // The list has 73000 month slots, and this middle index is the current month. That leaves
    // 36500 months (about 3041 years) reachable in each direction.
    val inicio = 36500
    val total = 73000
    val estado = rememberLazyListState(inicio)
    val escopo = rememberCoroutineScope()

    // `derivedStateOf` updates the title only when the first visible index moves to a different
    // month, not on every scroll pixel.
    val topo by remember {
        derivedStateOf {
            // The first visible index is relative to `inicio`. For example, index 36502 gives +2,
            // which is two months after today's month.
            val offset = (estado.firstVisibleItemIndex - inicio).toLong()
            val venc = hoje.plusMonths(offset)
            // Normalised to day 1 so the title depends only on year and month.
            LocalDate.of(venc.year, venc.month, 1)
        }
    }

    BarraFerramentas {
        OutlinedButton(
                onClick = {
                    escopo.launch {
                        estado.scrollToItem(inicio)
                        estado.scrollToItem(inicio)
                    }
                }
        ) { Text("Hoje") }
        Spacer(Modifier.width(8.dp))
        // `monthValue` runs from 1 to 12, so subtract 1 to index the month-name list from zero.
        Text(
                "${capital(MESES_NOME[topo.monthValue - 1])} de ${topo.year}",
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
        )
    }

    LazyColumn(
            Modifier.fillMaxSize(),
            state = estado,
            contentPadding = PaddingValues(bottom = 96.dp)
    ) {
        // The index is a stable key because slot `i` always maps to the same month relative to the
        // remembered `hoje`.
        items(total, key = { it }) { i ->
            val venc = hoje.plusMonths((i - inicio).toLong())
            val ref = venc.withDayOfMonth(1)
            // Null means the query has not finished yet. `GradeMes` gets null rather than an empty
            // list in that case.
            var eventos by remember { mutableStateOf<List<Evento>?>(null) }
            var lembretes by remember { mutableStateOf<List<Lembrete>?>(null) }
            // Keyed on the index, so each month slot queries once while it stays composed and
            // again only if it is recomposed for another index.
            LaunchedEffect(i) {
                eventos =
                        Graph.graph.db
                                .eventoDao()
                                .entre(ref.year, ref.month.value, ref)
                                .filter { Recorrencia.pertence(it, ref) }
                lembretes = Graph.graph.db.lembreteDao().entre(ref.year, ref.month.value, ref)
            }
            // A tapped day is forwarded to `novo` with null as the second argument.
            GradeMes(ref, eventos, lembretes, hoje, onDia = { d -> novo(d, null) })
        }
    }
}

/** Agenda lista: eventos de hoje em diante, agrupados por dia, rolagem infinita. */
@Composable
fun VisaoAgendaLista(activity: MainActivity, abrir: (Evento) -> Unit) {
    val hoje = remember { hoje() }
    // 36500 days is roughly 100 years. Index 0 is today, and earlier days are never listed.
    val total = 36500
    val estado = rememberLazyListState()
    val escopo = rememberCoroutineScope()

    BarraFerramentas {
        OutlinedButton(onClick = { escopo.launch { estado.scrollToItem(0) } }) {
            Text("Hoje")
        }
        Spacer(Modifier.width(8.dp))
        Text(
                "${hoje.month.getDisplayName(TextStyle.FULL, Locale("pt", "BR"))} de ${hoje.year}"
                        .capitalizar(),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
        )
    }

    LazyColumn(
            state = estado,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = 8.dp, bottom = if (indicadoresAutomaticos(activity)) 96.dp else 160.dp
            )
    ) {
        items(total, key = { it }) { i ->
            val d = hoje.plusDays(i.toLong())
            var eventos by remember { mutableStateOf<List<Evento>?>(null) }
            LaunchedEffect(i) {
                eventos = Graph.graph.db.eventoDao().doDia(d).filter { Recorrencia.pertence(it, d) }
            }
            Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)) {
                Text(
                        "${d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale("pt", "BR"))}, ${
                    d.dayOfMonth
                    } de ${d.month.getDisplayName(TextStyle.FULL, Locale("pt", "BR"))} de ${d.year}"
                                .capitalizar(),
                        color = if (i == 0) MaterialTheme.colorScheme.primary else Color.Unspecified,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                )
                val lista = eventos
                when {
                    // While loading, nothing is drawn, so "Sem compromissos" never shows before
                    // the query has answered.
                    lista == null -> Unit
                    lista.isEmpty() ->
                            Text(
                                    "Sem compromissos",
                                    color = TextoSecundario,
                                    modifier = Modifier.padding(start = 2.dp)
                            )
                    else ->
                            Column(
                                    modifier = Modifier.padding(top = 2.dp),
                                    verticalArrangement = Arrangement.spacedBy(3.dp)
                            ) {
                                lista.forEach { ev -> ChipEvento(ev) { abrir(ev) } }
                            }
                }
            }
            // No divider is drawn after the last day.
            if (i < total - 1) HorizontalDivider(color = linha)
        }
    }
}
