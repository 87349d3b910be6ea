/*
 * Shows a 13sp label in a row: "Desbloquear" only when the user's status is exactly "bloqueado",
 * otherwise "Bloquear".
 */
package br.com.mibelia.agenda

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.CartaoUsuarioStatusText(u: Usuario) {
    androidx.compose.material3.Text(text = (if (u.status == "bloqueado") "Desbloquear" else "Bloquear"), fontSize = 13.sp)
}
