/*
 * When invoked, fills the shared confirm state with the question and a TelaAdminMudarStatus action
 * that blocks an active user or unblocks a blocked one.
 */
package br.com.mibelia.agenda

import androidx.compose.runtime.MutableState

class TelaAdminBloquear(
    private val u: Usuario,
    private val activity: MainActivity,
    private val confirmar: MutableState<Pair<String, () -> Unit>?>
) : () -> Unit {
    override fun invoke() {
        val bloquear = u.status != "bloqueado"
        confirmar.value = Pair(
            (if (bloquear) "Bloquear" else "Desbloquear") + " o acesso de ${u.nome}?",
            TelaAdminMudarStatus(activity, u, bloquear)
        )
    }
}
