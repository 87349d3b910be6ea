/*
 * A no-argument callback that, when invoked, puts its user into the shared editing state.
 */
package br.com.mibelia.agenda

import androidx.compose.runtime.MutableState

class EditarUsuarioAction(
    private val usuario: Usuario,
    private val editar: MutableState<Usuario?>
) : () -> Unit {
    override fun invoke() {
        editar.value = usuario
    }
}
