/*
 * Shows a 13sp label in a row: "Redefinir senha" when the user has a password, otherwise "Reenviar
 * código".
 */
package br.com.mibelia.agenda

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.CartaoUsuarioSenhaText(u: Usuario) {
    androidx.compose.material3.Text(text = (if (u.temSenha) "Redefinir senha" else "Reenviar código"), fontSize = 13.sp)
}
