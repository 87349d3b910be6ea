/*
 * When invoked, fills the shared confirm state with a message and a TelaAdminNovoCodigo action, so
 * whatever reads that state can show the text and later run the action. Users with temSenha get
 * the text about the current password; others get the first-access code text.
 */
package br.com.mibelia.agenda

import androidx.compose.runtime.MutableState

class TelaAdminConfirmar(
    private val u: Usuario,
    private val activity: MainActivity,
    private val info: MutableState<String?>,
    private val confirmar: MutableState<Pair<String, () -> Unit>?>
) : () -> Unit {
    override fun invoke() {
        confirmar.value = Pair(
            if (u.temSenha)
                "A senha atual de ${u.nome} deixa de valer e um código novo é " +
                    "enviado para ${u.email}."
            else
                "Enviar um novo código de primeiro acesso para ${u.email}? " +
                    "O código anterior deixa de valer.",
            TelaAdminNovoCodigo(activity, u, info)
        )
    }
}
