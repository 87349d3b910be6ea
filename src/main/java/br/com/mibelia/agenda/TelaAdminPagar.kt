/*
 * When invoked, puts its fixed user into the shared pagar state, replacing any earlier
 * value.
 */
package br.com.mibelia.agenda

import androidx.compose.runtime.MutableState

class TelaAdminPagar(
    private val u: Usuario,
    private val pagar: MutableState<Usuario?>
) : () -> Unit {
    override fun invoke() {
        pagar.value = u
    }
}
