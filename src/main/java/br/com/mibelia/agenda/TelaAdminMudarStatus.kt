/*
 * When invoked, asks the activity to set the user's status to "bloqueado" if the flag is true,
 * otherwise "ativo".
 */
package br.com.mibelia.agenda

class TelaAdminMudarStatus(
    private val activity: MainActivity,
    private val u: Usuario,
    private val bloqueado: Boolean
) : () -> Unit {
    override fun invoke() = activity.mudarStatus(u, if (bloqueado) "bloqueado" else "ativo")
}
