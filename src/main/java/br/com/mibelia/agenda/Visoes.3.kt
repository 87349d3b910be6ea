package br.com.mibelia.agenda

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
internal fun LinhaDiaAgenda(
    activity: MainActivity,
    d: LocalDate,
    onEventoClick: (Evento) -> Unit,
    onDiaClick: (LocalDate, Int?) -> Unit
) {
    val evs = eventosDoDia(activity, d)
    // This one flag drives the highlight of the weekday label, the circle and the day number
    // together.
    val ehHoje = (d == hoje())
    // A tap anywhere on the row opens the day, passing null for the Int argument.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable { onDiaClick(d, null) }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The fixed 52dp width keeps the date column lined up from row to row.
        Column(
            modifier = Modifier.width(52.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // java.time numbers Monday as 1 through Sunday as 7, so DIAS needs at least seven
            // entries, with Monday at index 0. For example, Sunday reads DIAS[6].
            Text(
                DIAS[d.dayOfWeek.value - 1],
                color = if (ehHoje) destaque else cinza,
                fontSize = 12.sp
            )
            Box(
                modifier = Modifier.size(34.dp)
                    .background(if (ehHoje) destaque else Color.Transparent, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "${d.dayOfMonth}",
                    color = if (ehHoje) sobreDestaque else texto,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        Column(
            modifier = Modifier.weight(1f).padding(start = 8.dp, top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A day with no events still gets a 28dp-high divider, so empty days keep a visible
            // line and a tap area.
            if (evs.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(28.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    HorizontalDivider(color = linha)
                }
            }
            // Chips appear in the order eventosDoDia returns them.
            evs.forEach { ev -> ChipEvento(evento = ev, onEventoClick = onEventoClick) }
        }
    }
}

// ===== Agenda =====

/**
 * Visão Agenda: data do primeiro item visível da lista virtual (lazy),
 * contada a partir do índice 36500, que corresponde à data de referência;
 * índices antes dele são dias anteriores.
 */
private fun visaoAgendaDate(today: LocalDate, state: LazyListState): LocalDate =
    today.plusDays((state.firstVisibleItemIndex - 36500).toLong())
