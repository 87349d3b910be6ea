/*
 * Supplies the activity's Compose content by passing the activity itself to Raiz.
 */
package br.com.mibelia.agenda

import androidx.compose.runtime.Composable

@Composable
fun MainActivity.Conteudo() {
    Raiz(this)
}
