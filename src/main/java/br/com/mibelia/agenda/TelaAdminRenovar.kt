/*
 * When invoked, puts its fixed user into the shared renovarDelegate state, replacing any earlier
 * value.
 */
package br.com.mibelia.agenda

import androidx.compose.runtime.MutableState

class TelaAdminRenovar(
    private val u: Usuario,
    private val renovarDelegate: MutableState<Usuario?>
) : () -> Unit {
    override fun invoke() {
        renovarDelegate.value = u
    }
}
