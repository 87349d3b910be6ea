/*
 * Builds one dropdown entry per name in MESES_NOME. Picking an entry closes the menu through the
 * shared menuMes flag and hands mudar day 1 of that month, in dia's year.
 */
package br.com.mibelia.agenda

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

@Composable
fun ColumnScope.ItensMenuMeses(
    mudar: (LocalDate) -> Unit,
    dia: LocalDate,
    menuMes: MutableState<Boolean>
) = MESES_NOME.forEachIndexed { index, m ->
    DropdownMenuItem(text = { NomeMes(m, index, dia) }, onClick = {
        menuMes.value = false
        mudar(dia.withDayOfMonth(1).withMonth(index + 1))
    })
}
