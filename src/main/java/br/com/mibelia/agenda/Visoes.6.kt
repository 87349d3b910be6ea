package br.com.mibelia.agenda

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// ============================================================
// VISÃO SEMANA — grade de horas
// ============================================================
@Composable
fun VisaoSemana(activity: MainActivity, dia: LocalDate, mudar: (LocalDate) -> Unit, abrir: (Evento) -> Unit, novo: (LocalDate, Int) -> Unit) {
    // ISO weekday values run 1 (Monday) to 7 (Sunday), so subtracting value − 1 always lands on
    // Monday; e.g. a Sunday (7) goes back 6 days.
    val inicioSemana = dia.minusDays((dia.dayOfWeek.value - 1).toLong()) // segunda
    // Seven dates, Monday first; DIAS[i] below relies on this order, so DIAS's first entry pairs
    // with Monday.
    val dias = (0..6).map { inicioSemana.plusDays(it.toLong()) }
    val fimSemana = dias.last()

    BarraFerramentas {
        OutlinedButton(onClick = { mudar(hoje()) }) { Text("Hoje") }
        // Steps from the selected day rather than from Monday, so the same weekday stays selected.
        TextButton(onClick = { mudar(dia.minusWeeks(1)) }) { Text("◀", fontSize = 18.sp) }
        // MESES is indexed from 0, hence monthValue − 1. Only the end date's year is shown, so a
        // week from 29 December to 4 January shows the later year.
        Text(
            "${inicioSemana.dayOfMonth} ${MESES[inicioSemana.monthValue - 1]} – ${fimSemana.dayOfMonth} ${MESES[fimSemana.monthValue - 1]} ${fimSemana.year}",
            modifier = Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            maxLines = 1
        )
        TextButton(onClick = { mudar(dia.plusWeeks(1)) }) { Text("▶", fontSize = 18.sp) }
    }

    // Cabeçalho dos dias (iniciais + número), com o dia de hoje em destaque
    Row(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Spacer(Modifier.width(44.dp))
        // Tapping a column selects that day, which keeps the view on the same week.
        dias.forEachIndexed { i, d ->
            val ehHoje = d == hoje()
            Column(
                Modifier.weight(1f).clickable { mudar(d) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(DIAS[i], fontSize = 12.sp, color = if (ehHoje) destaque else cinza)
                Box(
                    Modifier.size(30.dp).background(if (ehHoje) destaque else Color.Transparent, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text("${d.dayOfMonth}", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = if (ehHoje) sobreDestaque else texto)
                }
            }
        }
    }
    HorizontalDivider(color = linha)

    GradeHoras(activity, dias, abrir, novo)
}
