package br.com.mibelia.agenda

import androidx.compose.runtime.Composer

/**
 * Holds one card's arguments so the composer can call it again later. Every call forwards the same
 * captured values with the given Composer.
 */
class CartaoUsuarioRecomposicao(
    val activity: MainActivity,
    val usuario: Usuario,
    val flag: Boolean,
    val action1: () -> Unit,
    val action2: () -> Unit,
    val action3: () -> Unit,
    val action4: () -> Unit,
    val action5: () -> Unit,
    val index: Int
) : (Composer, Int) -> Unit {
    override fun invoke(p1: Composer, p2: Int) {
        recomporCartaoUsuario(
            activity,
            usuario,
            flag,
            action1,
            action2,
            action3,
            action4,
            action5,
            index,
            p1,
            p2
        )
    }
}
