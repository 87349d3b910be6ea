/*
 * Holds the admin screen's lists and shared mutable states so they can be passed as a lazy-list
 * content lambda. Invoking it forwards every field, with the given LazyListScope last, to
 * conteudoTelaAdmin. Writes made there reach any screen holding the same MutableState instances.
 */
package br.com.mibelia.agenda

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

class TelaAdminConteudo(
    val usuarios: List<Usuario>,
    val activity: MainActivity,
    val pagantes: List<Usuario>,
    val clientes: List<Usuario>,
    val busca: MutableState<String>,
    val novo: MutableState<Boolean>,
    val editar: MutableState<Usuario?>,
    val mensagem: MutableState<String>,
    val aberto: MutableState<Boolean>,
    val filtro: MutableState<String>,
    val ordem: MutableState<String>
) : (LazyListScope) -> Unit {
    override fun invoke(escopo: LazyListScope) {
        conteudoTelaAdmin(
            usuarios,
            activity,
            pagantes,
            clientes,
            busca,
            novo,
            editar,
            mensagem,
            aberto,
            filtro,
            ordem,
            escopo
        )
    }
}
