/*
 * When invoked, writes a message naming the user's email into the shared info state, replacing any
 * earlier message.
 */
package br.com.mibelia.agenda

import androidx.compose.runtime.MutableState

class TelaAdminInfoCodigo(
    private val u: Usuario,
    private val info: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        info.value = "Código enviado para ${u.email}. Ele vale por 48 horas."
    }
}
