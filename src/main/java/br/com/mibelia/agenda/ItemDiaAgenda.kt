/*
 * Renders one row of the agenda list by turning the item index into a date relative to base. A
 * month heading is shown only on the first day of a month. The day's own row is delegated to
 * LinhaDiaAgenda, which gets the open and new-event callbacks unchanged.
 */
package br.com.mibelia.agenda

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/**
 * Item i shows base plus (i − CENTRO) days, so item CENTRO + 1 is the day after base.
 */
@Composable
fun LazyItemScope.ItemDiaAgenda(
    i: Int,
    base: LocalDate,
    activity: MainActivity,
    abrir: (Evento) -> Unit,
    novo: (LocalDate, Int?) -> Unit,
) {
    // o item CENTRO corresponde ao dia base
    val date = base.plusDays((i - CENTRO).toLong())
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Only day 1 gets the heading, so each month's title sits directly above its first day as
        // the list scrolls.
        if (date.dayOfMonth == 1) {
            // monthValue runs 1 to 12, so subtracting one gives the zero-based index into
            // MESES_NOME; for example, a March date reads index 2.
            val s = "${capital(MESES_NOME[date.monthValue - 1])} de ${date.year}"
            Text(s,
                color = destaque, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth().background(suave).padding(
                    horizontal = 16.dp, vertical = 14.dp
                )
            )
        }
        LinhaDiaAgenda(activity, date, abrir, novo)
    }
}
