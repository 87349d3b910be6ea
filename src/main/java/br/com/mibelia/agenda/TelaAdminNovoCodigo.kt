/*
 * When invoked, asks the activity for a new code for the user and passes along a
 * TelaAdminInfoCodigo bound to the same info state.
 */
package br.com.mibelia.agenda

import androidx.compose.runtime.MutableState

class TelaAdminNovoCodigo(
    private val activity: MainActivity,
    private val u: Usuario,
    private val info: MutableState<String?>
) : () -> Unit {
    override fun invoke() =
        activity.novoCodigo(u, TelaAdminInfoCodigo(u, info))
}
