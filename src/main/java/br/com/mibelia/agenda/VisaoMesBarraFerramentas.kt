/*
 * Builds the month view's toolbar. The month label opens a dropdown of the twelve months, the year
 * label sets the shared listaAnos flag, and arrow and current-month buttons sit on the right.
 * Every choice is reported through mudar as a new date. The only state touched is the two
 * MutableState flags passed in. Dropdown choices derive from dia, while the arrows step from
 * primeiro.
 */
package br.com.mibelia.agenda

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
private fun RowScope.VisaoMesBarraFerramentas(dia: LocalDate, mudar: (LocalDate) -> Unit, primeiro: LocalDate, menuMes: MutableState<Boolean>, listaAnos: MutableState<Boolean>) {
    Box {
        Text(
            capital(MESES_NOME[dia.monthValue - 1]) + " ▾",
            fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable { menuMes.value = true }.padding(8.dp)
        )
        DropdownMenu(expanded = menuMes.value, onDismissRequest = { menuMes.value = false }) {
            for (i in 0..11) {
                // i is zero-based while monthValue runs 1 to 12, so i + 1 picks the current month
                // for the tick and highlight.
                val sel = i + 1 == dia.monthValue
              Row(Modifier.height(44.dp).fillMaxWidth().clickable {
                menuMes.value = false
                // withMonth clamps the day, so 31 January becomes 29 February in 2024 and 28
                // February in non-leap years.
                mudar(dia.withMonth(i + 1))
              }.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(capital(MESES_NOME[i]) + (if (sel) "  ✓" else ""), Modifier.weight(1f), fontSize = 17.sp,
                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal, color = if (sel) destaque else texto)
              }
            }
        }
    }
    Text("${dia.year} ▾", fontSize = 19.sp, fontWeight = FontWeight.SemiBold, color = destaque,
        modifier = Modifier.clickable { listaAnos.value = true }.padding(8.dp))
    Spacer(Modifier.weight(1f))
    // Steps from primeiro, not dia; minusMonths turns January into December of the previous year.
    TextButton(onClick = { mudar(primeiro.minusMonths(1)) }) { Text("‹", fontSize = 20.sp, fontWeight = FontWeight.Bold) }
    TextButton(onClick = { mudar(primeiro.plusMonths(1)) }) { Text("›", fontSize = 20.sp, fontWeight = FontWeight.Bold) }
    OutlinedButton(onClick = { mudar(hoje()) }) { Text("Mês atual") }
}
