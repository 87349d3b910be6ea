/*
 * Draws one year in the year list as a centred, clickable label, shown bold and in destaque when
 * it matches dia's year. Tapping it clears the shared listaAnos flag and passes mudar primeiro
 * moved to that year.
 */
package br.com.mibelia.agenda

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
private fun LazyItemScope.VisaoMesAnoItem(items: List<Int>, index: Int, dia: LocalDate, mudar: (LocalDate) -> Unit, primeiro: LocalDate, listaAnos: MutableState<Boolean>) { val a = items[index]
  Text(a.toString(), modifier = Modifier.fillMaxWidth().clickable {
    // withYear keeps month and day, except that 29 February becomes 28 February when year a is not
    // a leap year.
    listaAnos.value = false; mudar(primeiro.withYear(a))
  }.padding(vertical = 10.dp), textAlign = TextAlign.Center, fontSize = 18.sp,
      fontWeight = if (a == dia.year) FontWeight.Bold else FontWeight.Normal, color = if (a == dia.year) destaque else texto)
}
