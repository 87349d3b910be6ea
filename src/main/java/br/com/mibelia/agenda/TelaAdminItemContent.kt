/*
 * Renders one list row as a CartaoUsuario, building that user's action objects from the shared
 * dialog states it was given. Each action only writes to one of those states or calls the
 * activity, so the screen owning the states decides what happens next. The items list and the
 * index must match: the index comes from the lazy list and is read straight from items.
 */
package br.com.mibelia.agenda

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class TelaAdminItemContent(
    private val items: List<*>,
    private val activity: MainActivity,
    private val editar: MutableState<Usuario?>,
    private val pagar: MutableState<Usuario?>,
    private val renovar: MutableState<Usuario?>,
    private val confirmar: MutableState<Pair<String, () -> Unit>?>,
    private val info: MutableState<String?>
) {
    // Cartão de um usuário da lista; as ações ficam lembradas enquanto o usuário não muda
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws ClassCastException if the list holds anything other than Usuario.
        val u = items[index] as Usuario
        // The third argument is true only when this card's user has the same id as
        // activity.usuario; a null usuario gives false. The two actions that call the activity are
        // also recreated when the activity changes.
        CartaoUsuario(
            activity,
            u,
            u.id == activity.usuario?.id,
            remember(u) { EditarUsuarioAction(u, editar) },
            remember(u) { TelaAdminPagar(u, pagar) },
            remember(u) { TelaAdminRenovar(u, renovar) },
            remember(u, activity) { TelaAdminBloquear(u, activity, confirmar) },
            remember(u, activity) { TelaAdminConfirmar(u, activity, info, confirmar) }
        )
    }
}
