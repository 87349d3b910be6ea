/*
 * When invoked, puts its fixed user into the shared renovar state, replacing any earlier
 * value.
 */
package br.com.mibelia.agenda

import androidx.compose.runtime.MutableState

class TelaAdminRenovar(
    private val u: Usuario,
    private val renovar: MutableState<Usuario?>
) : () -> Unit {
    override fun invoke() {
        renovar.value = u
    }
}
