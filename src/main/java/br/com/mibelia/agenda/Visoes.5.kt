package br.com.mibelia.agenda

import android.app.DatePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Day view: a toolbar with today/previous/next buttons and a date label that opens a
// date picker, followed by the hour grid for that single day.
@Composable
fun VisaoDia(activity: MainActivity, dia: LocalDate, mudar: (LocalDate) -> Unit, abrir: (Evento) -> Unit, novo: (LocalDate, Int) -> Unit) {
    val ctx = LocalContext.current
    BarraFerramentas {
        OutlinedButton(onClick = { mudar(hoje()) }) { Text("hoje") }
        TextButton(onClick = { mudar(dia.minusDays(1)) }) { Text("◀") }
        // The label takes the accent color only when the shown day is today.
        Text(rotuloDia(dia) + " de " + dia.year + "  ▾", Modifier.weight(1f).clickable {
            // DatePickerDialog counts months from 0 while LocalDate counts from 1, so the month is
            // shifted both ways; March goes in as 2 and comes back as 2 + 1.
            DatePickerDialog(ctx, { _, y, m, d -> mudar(LocalDate.of(y, m + 1, d)) }, dia.year, dia.monthValue - 1, dia.dayOfMonth).show()
        }.padding(vertical = 8.dp), color = if (dia == hoje()) destaque else texto, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        TextButton(onClick = { mudar(dia.plusDays(1)) }) { Text("▶") }
    }
    // A one-element list makes the hour grid draw a single day column.
    GradeHoras(activity, listOf(dia), abrir, novo)
}
