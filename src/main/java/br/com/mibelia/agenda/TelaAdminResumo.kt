/*
 * Shows five summary indicators. Totals and blocked counts come from the activity's users, paid
 * and overdue counts from the given lists, and revenue from the config.
 */
package br.com.mibelia.agenda

import androidx.compose.runtime.Composable

@Composable
fun TelaAdminResumo(a: MainActivity, pagantes: List<Usuario>, clientes: List<Usuario>) {
    // Revenue is the number of paying users times config.valor; for example, 4 users at 50 gives
    // brl(200).
    Indicadores(listOf(("Usuários" to a.usuarios.size.toString()), ("Pagantes ativos" to pagantes.size.toString()), ("Em atraso" to clientes.count { situacao(it).first == "Em atraso" }.toString()), ("Bloqueados" to a.usuarios.count { it.status == "bloqueado" }.toString()), ("Receita prevista/mês" to brl((pagantes.size * a.config.valor)))))
}
