package br.com.mibelia.agenda

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime

private val TextoChip = Color(0xFF1B1B1B)
private val ALTURA_HORA = 56.dp

@Composable
fun GradeHoras(a: MainActivity, dias: List<LocalDate>, abrir: (Evento) -> Unit, novo: (LocalDate, Int) -> Unit) {
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    val alturaPx = with(density) { ALTURA_HORA.toPx() }
    // Runs once when first shown. It scrolls to 7 × 56dp, which is 392dp converted to pixels, so
    // 07:00 is at the top.
    LaunchedEffect(Unit) { scroll.scrollTo((7 * alturaPx).toInt()) } // começa às 07h
    Row(Modifier.fillMaxSize().verticalScroll(scroll).padding(bottom = 96.dp)) {
        Column(Modifier.width(44.dp)) {
            for (h in 0..23) Box(Modifier.fillMaxWidth().height(ALTURA_HORA), contentAlignment = Alignment.TopEnd) {
                // Hour 0 gets no label. The -7dp offset moves each label up onto its hour line.
                Text(if (h == 0) "" else "%02d:00".format(h),
                    Modifier.offset(y = (-7).dp).padding(end = 4.dp), color = cinza, fontSize = 11.sp)
            }
        }
        for (dia in dias) {
            // 24 × 56dp = 1344dp, the same height as the hour gutter, so the rows line up.
            BoxWithConstraints(Modifier.weight(1f).height(ALTURA_HORA * 24)) {
                val colW = maxWidth
                Column(Modifier.fillMaxSize()) {
                    for (h in 0..23) Box(
                        Modifier.fillMaxWidth().height(ALTURA_HORA)
                            .border(0.5.dp, linha)
                            .background(if (dia == hoje()) suave.copy(alpha = 0.5f) else Color.Transparent)
                            .clickable { novo(dia, h) }
                    )
                }
                val eventos = eventosDoDia(a, dia)
                // colunas para eventos que se sobrepõem
                val fimCols = mutableListOf<Int>(); val coluna = mutableListOf<Int>()
                for (ev in eventos) {
                    // Reuse the first column whose last event ended at or before this start.
                    // Events 9:00–10:00 and 9:30–10:30 get columns 0 and 1; a 10:00 event reuses
                    // column 0.
                    var c = fimCols.indexOfFirst { it <= ev.minutos }
                    if (c < 0) { c = fimCols.size; fimCols.add(0) }
                    // fimCols holds each column's end minute. coluna matches eventos by index.
                    fimCols[c] = ev.minutos + duracao(ev); coluna.add(c)
                }
                val totalCols = fimCols.size.coerceAtLeast(1)
                for ((i, ev) in eventos.withIndex()) {
                    // Every chip in the day gets the same width. With 300dp and 3 columns, column
                    // 2 sits at x = 200dp.
                    val larg = colW / totalCols
                    Box(Modifier
                        .offset(x = larg * coluna[i], y = ALTURA_HORA * (ev.minutos / 60f))
                        .width(larg).height(ALTURA_HORA * (duracao(ev) / 60f))
                        .padding(1.dp).background(Color(Sons.de(ev.som).cor), RoundedCornerShape(4.dp))
                        .clickable { abrir(ev) }.padding(3.dp),
                        contentAlignment = Alignment.TopStart) {
                        Text((if (ev.tipo == "lembrete") "🔔" else "") + ev.titulo, color = TextoChip,
                            fontSize = if (dias.size > 1) 10.sp else 13.sp,
                            lineHeight = if (dias.size > 1) 11.sp else 15.sp,
                            overflow = TextOverflow.Ellipsis)
                    }
                }
                // Drawn after the grid and chips so it stays on top. The time is read only when
                // this recomposes.
                if (dia == hoje()) {
                    val agora = LocalTime.now()
                    Box(Modifier.offset(y = ALTURA_HORA * ((agora.hour * 60 + agora.minute) / 60f))
                        .fillMaxWidth().height(2.dp).background(vermelho))
                }
            }
        }
    }
}
