/*
 * Keeps the theme mode and color as Compose state, so composables reading them redraw when they
 * change. carregar copies the saved values from the "tema" preferences into memory. Until it runs,
 * the defaults apply. The setters change memory only, until salvar or padrao writes it.
 */
package br.com.mibelia.agenda

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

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

    private val corState = mutableLongStateOf(COR_PADRAO)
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
        cor = p.getLong("cor", COR_PADRAO)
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
        cor = COR_PADRAO
        salvar(ctx)
    }
}

// ---------------------------------------------------------------------
//  TEMA — a barra usa a cor escolhida; destaque, texto sobre a barra e
//  fundos suaves são derivados dela mantendo a legibilidade.
// ---------------------------------------------------------------------

// --- Paleta principal ---
const val COR_PADRAO = 0xFF3C3C3CL // Cinza escuro

/** Lista de cores disponíveis para tintar a barra (ordem do seletor). */
val CORES_TEMA: List<CorTema> = listOf(
    CorTema("Cinza escuro", 0xFF3C3C3CL), // padrão
    CorTema("Grafite", 0xFF263238L),
    CorTema("Preto", 0xFF121212L),
    CorTema("Cinza médio", 0xFF757575L),
    CorTema("Cinza claro", 0xFFBDBDBDL),
    CorTema("Bege", 0xFFD7CCC8L),
    CorTema("Gelo", 0xFFECEFF1L),
    CorTema("Azul-marinho", 0xFF1F3A5FL),
    CorTema("Azul", 0xFF1E6FD9L),
    CorTema("Índigo", 0xFF5B5FC7L),
    CorTema("Roxo", 0xFF6A1B9AL),
    CorTema("Lilás", 0xFFB39DDBL),
    CorTema("Rosa", 0xFFD81B60L),
    CorTema("Rosa-claro", 0xFFF8BBD0L),
    CorTema("Vermelho", 0xFFC62828L),
    CorTema("Laranja", 0xFFEF6C00L),
    CorTema("Amarelo", 0xFFFDD835L),
    CorTema("Verde", 0xFF2E7D32L),
    CorTema("Verde-água", 0xFF00897BL),
    CorTema("Turquesa", 0xFF26C6DAL),
    CorTema("Marrom", 0xFF6D4C41L)
)

/** Modos do tema: chave salva e rótulo exibido. */
val MODOS_TEMA: List<Pair<String, String>> = listOf(
    "sistema" to "Automático (sistema)",
    "claro" to "Claro",
    "escuro" to "Escuro"
)

// --- Acessibilidade: contraste WCAG por "luminância relativa" ---
private fun canal(c: Float): Double =
    if (c <= 0.03928f) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
/**
 * Weights sum to 1, so the result lies between 0 (black) and 1 (white).
 */
fun luminancia(c: Color): Double =
    canal(c.red) * 0.2126 + canal(c.green) * 0.7152 + canal(c.blue) * 0.0722
/**
 * Ratio ranges from 1 (equal colours) to 21, e.g. white (1.0) against black (0.0) gives 1.05 /
 * 0.05 = 21. Argument order does not matter.
 */
fun contraste(a: Color, b: Color): Double {
    val la = luminancia(a); val lb = luminancia(b)
    return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
}
/**
 * Picks whichever of the two candidates contrasts more, with ties going to white.
 */
fun textoSobre(fundo: Color): Color =
    if (contraste(fundo, Color.White) >= contraste(fundo, Color(0xFF111111))) Color.White
    else Color(0xFF111111)
/** Clareia (fundo escuro) ou escurece (fundo claro) a cor até atingir o
 *  contraste mínimo (3:1 = "grande"/ícones, conforme WCAG). */
fun legivel(cor: Color, fundo: Color, minimo: Double = 3.0): Color {
    if (contraste(cor, fundo) >= minimo) return cor
    // Fundos below 0.2 luminance count as dark, so the colour is lightened toward white; otherwise
    // it is darkened toward black.
    val alvo = if (luminancia(fundo) < 0.2) Color.White else Color.Black
    var c = cor
    // Moves toward the target in 10% steps and stops at the first mix that reaches the minimum. At
    // i = 10 the mix is the target itself, so if no step passes, pure white or black is returned.
    for (i in 1..10) {
        c = lerp(cor, alvo, i / 10f)
        if (contraste(c, fundo) >= minimo) break
    }
    return c
}

// --- Derivadas (recalculadas conforme a base + modo claro/escuro) ---
val fundo: Color get() = if (TemaApp.escuro) Color(0xFF121212) else Color.White
val superficie: Color get() = if (TemaApp.escuro) Color(0xFF1E1E1E) else Color.White
val texto: Color get() = Color(if (TemaApp.escuro) 0xFFE8E8E8 else 0xFF242424)
val cinza: Color get() = Color(if (TemaApp.escuro) 0xFFABABAB else 0xFF616161)
val linha: Color get() = Color(if (TemaApp.escuro) 0xFF363636 else 0xFFE1E1E1)

/** A base escolhida (sempre igual, clara ou escura). */
val barra: Color get() = Color(TemaApp.cor)
/** Texto legível sobre a barra (claro/escuro automático). */
val sobreBarra: Color get() = textoSobre(barra)
/** Destaque (logo, bordas, toggle) — a base escurecida/clareada até ficar legível. */
val destaque: Color get() = legivel(barra, fundo)
/** Texto legível sobre o destaque (caso seja sólido). */
val sobreDestaque: Color get() = textoSobre(destaque)
/** Fundo suave (cartões em destaque, seleção) = base misturada com o fundo. */
val suave: Color get() = lerp(fundo, destaque, if (TemaApp.escuro) 0.18f else 0.10f)
val vermelho: Color get() = Color(if (TemaApp.escuro) 0xFFFF8A8A else 0xFFC4314B)
val verde: Color get() = Color(if (TemaApp.escuro) 0xFF8BD18B else 0xFF0E700E)
/** Painel-base dos cartões. */
val painel: Color get() = Color(if (TemaApp.escuro) 0xFF262626 else 0xFFF7F7F7)

@Composable
fun Tema(conteudo: @Composable () -> Unit) {
    // Must run before any derived colour is read, because the getters below read TemaApp state on
    // every access and compute nothing ahead of time.
    TemaApp.escuroSistema = isSystemInDarkTheme()
    val escuro = TemaApp.escuro

    val base = if (escuro) darkColorScheme() else lightColorScheme()
    val scheme = base.copy(
        primary = destaque,
        onPrimary = sobreDestaque,
        secondary = barra,
        onSecondary = sobreBarra,
        background = fundo,
        onBackground = texto,
        surface = superficie,
        onSurface = texto,
        surfaceContainerHigh = superficie,
        surfaceContainer = superficie,
        surfaceContainerLow = superficie,
        surfaceVariant = painel,  // painel-base dos cartões
        onSurfaceVariant = cinza,
        outline = cinza,
        outlineVariant = linha,
        error = vermelho
    )

    // Pinta as barras do sistema (topo/rodapé) com a cor escolhida.
    val view = LocalView.current
    // Previews have no Activity window to paint, so the system bars are skipped there.
    if (!view.isInEditMode) {
        val corBarra = barra.toArgb()
        val corFundo = fundo.toArgb()
        // ícones claros sobre barra escura; escuros sobre barra clara
        val iconesEscuros = sobreBarra != Color.White
        // Runs only after a successful composition, so the window is written once per committed
        // frame and never from a discarded one.
        SideEffect {
            (view.context as? Activity)?.window?.let { janela ->
                janela.statusBarColor = corBarra
                janela.navigationBarColor = corFundo
                val controlador = WindowCompat.getInsetsController(janela, view)
                controlador.isAppearanceLightStatusBars = iconesEscuros
                controlador.isAppearanceLightNavigationBars = !escuro
            }
        }
    }

    MaterialTheme(colorScheme = scheme) {
        // Content with no explicit colour uses texto rather than the scheme's default.
        CompositionLocalProvider(LocalContentColor provides texto, content = conteudo)
    }
}
