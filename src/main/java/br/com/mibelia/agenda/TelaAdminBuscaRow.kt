/*
 * A search row: a text field bound two-way to busca, followed by a button that sets novo to true.
 * Items are spaced 8dp apart and centred vertically.
 */
package br.com.mibelia.agenda

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun TelaAdminBuscaRow(busca: MutableState<String>, novo: MutableState<Boolean>, conteudo: @Composable RowScope.() -> Unit) {
    androidx.compose.foundation.layout.Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        // weight(1f) lets the field take all the width the button leaves free.
        Campo("Buscar", busca.value, { busca.value = it }, Modifier.weight(1f))
        Button(onClick = { novo.value = true }, content = conteudo)
    }
}
