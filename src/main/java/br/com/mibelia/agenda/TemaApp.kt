/*
 * Keeps the theme mode and color as Compose state, so composables reading them redraw when they
 * change. carregar copies the saved values from the "tema" preferences into memory. Until it runs,
 * the defaults apply. The setters change memory only, until salvar or padrao writes it.
 */
package br.com.mibelia.agenda

import android.content.Context
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf

/* Aparência: modo claro, escuro ou seguir o aparelho, mais a cor.
   Fica guardado no aparelho. */
object TemaApp {
    /**
     * "claro" and "escuro" force a mode; any other value, including the default "sistema", follows
     * escuroSistema.
     */
    private val modoState = mutableStateOf("sistema")
    var modo: String
        get() = modoState.value
        set(v) { modoState.value = v }

    /**
     * The literal is unsigned, so toLong keeps it positive rather than sign-extending.
     */
    private val corState = mutableLongStateOf(0xFF3C3C3Cu.toLong())
    var cor: Long
        get() = corState.longValue
        set(v) { corState.longValue = v }

    /**
     * Neither carregar nor salvar touches this value, so it lives only in memory.
     */
    private val escuroSistemaState = mutableStateOf(false)
    var escuroSistema: Boolean
        get() = escuroSistemaState.value
        set(v) { escuroSistemaState.value = v }

    /**
     * For example, modo "sistema" with escuroSistema true gives true, while "claro" gives false
     * whatever escuroSistema holds.
     */
    val escuro: Boolean
        get() = when (modo) {
            "claro" -> false
            "escuro" -> true
            else -> escuroSistema
        }

    fun carregar(ctx: Context) {
        val p = ctx.getSharedPreferences("tema", Context.MODE_PRIVATE)
        // getString is nullable, so the elvis operator keeps modo non-null.
        modo = p.getString("modo", "sistema") ?: "sistema"
        cor = p.getLong("cor", 0xFF3C3C3Cu.toLong())
    }

    /**
     * apply queues the write and returns without waiting for it to reach disk.
     */
    fun salvar(ctx: Context) {
        ctx.getSharedPreferences("tema", Context.MODE_PRIVATE).edit()
            .putString("modo", modo)
            .putLong("cor", cor).apply()
    }

    /**
     * Resets both values and saves them at once, so the defaults also replace what is stored.
     */
    fun padrao(ctx: Context) {
        modo = "sistema"
        cor = 0xFF3C3C3Cu.toLong()
        salvar(ctx)
    }
}
