/*
 * When invoked, puts its fixed user into the shared pagarDelegate state, replacing any earlier
 * value.
 */
package br.com.mibelia.agenda

import androidx.compose.runtime.MutableState

class TelaAdminPagar(
    private val u: Usuario,
    private val pagarDelegate: MutableState<Usuario?>
) : () -> Unit {
    override fun invoke() {
        pagarDelegate.value = u
    }
}
