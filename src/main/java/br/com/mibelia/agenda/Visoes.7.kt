package br.com.mibelia.agenda

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Visão mês: cabeçalho com os dias da semana, grade de semanas com os eventos
 * de cada dia e diálogo para escolher o ano.
 */
@Composable
fun VisaoMes(
    a: MainActivity, dia: LocalDate, mudar: (LocalDate) -> Unit,
    abrirDia: (LocalDate) -> Unit, abrir: (Evento) -> Unit
) {
    var mostrarMesPicker by remember { mutableStateOf(false) }
    var listaAnos by remember { mutableStateOf(false) }
    val primeiro = dia.withDayOfMonth(1)
    BarraFerramentas {
        // Stepping from primeiro makes the new date always day 1, so moving from the 31st never
        // lands on a shortened month end.
        TextButton(onClick = { mudar(primeiro.minusMonths(1)) }) { Text("◀") }
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            TextButton(onClick = { mostrarMesPicker = true }) {
                Text("${dia.monthValue}/${dia.year}", fontWeight = FontWeight.Bold)
            }
            DropdownMenu(expanded = mostrarMesPicker, onDismissRequest = { mostrarMesPicker = false }) {
                DropdownMenuItem(text = { Text("Ano") },
                    onClick = { mostrarMesPicker = false; listaAnos = true })
                DropdownMenuItem(text = { Text("Hoje") },
                    onClick = { mostrarMesPicker = false; mudar(hoje()) })
            }
        }
        TextButton(onClick = { mudar(primeiro.plusMonths(1)) }) { Text("▶") }
    }

    // Dias da semana, com colunas de mesma largura que a grade abaixo
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp)) {
        // DIAS must list seven labels starting on Monday, matching inicio, or headers misalign
        // with columns.
        DIAS.forEach { d ->
            Text(d, modifier = Modifier.weight(1f), color = cinza, fontSize = 12.sp,
                textAlign = TextAlign.Center)
        }
    }

    // Grade de semanas: começa na segunda-feira anterior (ou na própria) até cobrir o mês
    val inicio = primeiro.minusDays((primeiro.dayOfWeek.value - 1).toLong()) // seg = 1
    // Days from the grid's Monday up to the first of the next month. Example: a 31-day month
    // starting on Sunday gives inicio six days earlier, so 37 days.
    val totalDias = ChronoUnit.DAYS.between(inicio, primeiro.plusMonths(1)).toInt()
    // Whole weeks, rounded up: 37 days gives 6 rows, and a 28-day February starting on Monday
    // gives exactly 4.
    val semanas = (totalDias + 6) / 7

    // Altura mínima de 92dp por fileira; IntrinsicSize.Min faz as células da
    // mesma fileira terem a mesma altura.
    val corpoScroll = rememberScrollState()
    Column(modifier = Modifier.fillMaxSize().verticalScroll(corpoScroll)
        .padding(start = 2.dp, end = 2.dp, bottom = 96.dp)) {
        for (semana in 0 until semanas) {
            Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min).heightIn(min = 92.dp)) {
                for (d in 0 until 7) {
                    val diaCelula = inicio.plusDays((semana * 7 + d).toLong())
                    // Comparing the month number alone is enough because the grid spans under six
                    // weeks, so no cell can share the month of a different year.
                    val naoMesmoMes = diaCelula.monthValue != dia.monthValue
                    val hojeDia = diaCelula == hoje()
                    // Called once per cell, so 28 to 42 lookups on every recomposition.
                    val evs = eventosDoDia(a, diaCelula)

                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight().heightIn(min = 92.dp)
                            .border(0.5.dp, linha)
                            .clickable { abrirDia(diaCelula) }.padding(2.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // Número do dia centralizado, com círculo destacado no dia de hoje
                        Box(modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center) {
                            Box(modifier = Modifier.size(24.dp)
                                .background(if (hojeDia) destaque else Color.Transparent,
                                    CircleShape),
                                contentAlignment = Alignment.Center) {
                                Text(diaCelula.dayOfMonth.toString(),
                                    color = if (hojeDia) sobreDestaque
                                        else if (naoMesmoMes) cinza.copy(alpha = 0.5f)
                                        else texto,
                                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                        // At most three chips per cell; the rest only add to the counter below, so
                        // five events show "+2".
                        evs.take(3).forEach { ev -> ChipEvento(ev, false, true, abrir) }
                        if (evs.size > 3) Text("+${evs.size - 3}", color = cinza, fontSize = 10.sp, modifier = Modifier.padding(start = 2.dp))
                    }
                }
            }
        }
    }

    if (listaAnos) {
        // 200 entries; the scroll index above depends on 1901 being first.
        val anos = (1901..2100).toList()
        // A lista abre alguns anos antes do ano atual
        val est = rememberLazyListState((dia.year - 1904).coerceIn(0, anos.size - 1))
        AlertDialog(
            onDismissRequest = { listaAnos = false },
            confirmButton = {
                TextButton(onClick = { listaAnos = false }) { Text("Fechar") }
            },
            title = { Text("Ano") },
            text = {
                LazyColumn(modifier = Modifier.height(320.dp), state = est) {
                    items(anos) { ano ->
                        Text(ano.toString(),
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Built from primeiro, so day 1 of the same month; a 29 February
                                // can never reach withYear.
                                mudar(primeiro.withYear(ano))
                                listaAnos = false
                            }.padding(12.dp),
                            fontWeight = if (ano == dia.year) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
        )
    }
}
