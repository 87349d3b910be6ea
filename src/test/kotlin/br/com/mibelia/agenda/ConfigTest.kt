/*
 * Checks the settings screens and the theme and price helpers behind them. The UI tests store an
 * administrator session created on the fake server, then open MainActivity and drive it through
 * visible labels with the ComApp helpers. TemaApp holds theme state in global fields that outlive
 * a test, so the @After step resets it and waits for Compose before the next test starts. The last
 * two tests call the contrast, currency and duration functions directly, without opening the app.
 */
package br.com.mibelia.agenda

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

/** Configurações: aparência (modo, cor, padrão, guardados ao reabrir) e prazos de assinatura. */
class ConfigTest : ComApp() {
    // TemaApp é global: volta ao padrão e deixa o Compose aplicar a mudança antes do próximo teste.
    @After fun temaPadrao() { TemaApp.escuroSistema = false; TemaApp.padrao(ctx); ui.waitForIdle() }

    /**
     * The session has to be in Store before abrir, because the new activity reads it at startup.
     * Marking the permissions notice as seen lets the test start on the agenda screen.
     */
    private fun entrar(s: JSONObject) {
        guardar(s)
        Store(ctx).avisoPermissoesVisto = true
        abrir()
    }
    /**
     * Waits for idle after each click, because the next label in the path only exists once the
     * previous click has been recomposed.
     */
    private fun menu(vararg t: String) = t.forEach { clicar(it); ui.waitForIdle() }
    /**
     * Goes back through the system back dispatcher instead of the on-screen "←", so both ways of
     * leaving a screen get covered.
     */
    private fun voltar() { ui.waitForIdle(); a.onBackPressedDispatcher.onBackPressed(); ui.waitForIdle() }
    /**
     * Compares the expected 0xAARRGGBB value, converted to ARGB, with the window's status bar
     * colour.
     */
    private fun barra(cor: Long) = assertEquals(Color(cor).toArgb(), a.window.statusBarColor)

    /**
     * Settings must return to the screen that opened them. That is AGENDA from the menu, CONFIG
     * after Aparência, and ADMIN when opened from Acessos.
     */
    @Test fun configuracoesVoltamParaATelaDeOrigem() {
        entrar(admin())
        menu("☰", "Configurações"); ver("Definir prazos de assinaturas")
        clicar("←"); assertEquals(Tela.AGENDA, a.tela)
        menu("☰", "Configurações", "Aparência"); voltar(); assertEquals(Tela.CONFIG, a.tela)
        voltar(); assertEquals(Tela.AGENDA, a.tela)
        menu("☰", "Acessos"); esperar()
        menu("☰", "Configurações"); voltar(); assertEquals(Tela.ADMIN, a.tela)
    }

    @Test fun aparenciaTrocaModoECorEGuardaAoReabrir() {
        entrar(admin())
        menu("☰", "Configurações", "Aparência")
        // Cancelar must leave the mode unchanged, and "sistema" is the mode TemaApp starts with.
        menu("Tema do aplicativo", "Escuro", "Cancelar")
        assertEquals("sistema", TemaApp.modo)
        menu("Tema do aplicativo", "Escuro", "Salvar")
        assertTrue(TemaApp.escuro); ver("Escuro")
        val azul = CORES_TEMA.first { it.nome == "Azul" }
        // Os círculos sem texto, na ordem da paleta sem o atual (o primeiro).
        ui.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))[CORES_TEMA.indexOf(azul) - 1]
            .performScrollTo().performClick()
        ver("Azul"); barra(azul.cor)
        // Um processo novo começa com os valores padrão; a MainActivity nova lê os guardados.
        TemaApp.modo = "sistema"; TemaApp.cor = COR_PADRAO
        // Recreating the activity after resetting the in-memory fields proves that the dark mode
        // and blue colour were persisted and read back, and not just kept in memory.
        a.recreate(); ui.waitForIdle()
        assertEquals("escuro" to azul.cor, TemaApp.modo to TemaApp.cor); barra(azul.cor)
        menu("☰", "Configurações", "Aparência", "Voltar ao tema padrão do aplicativo")
        assertEquals("sistema" to COR_PADRAO, TemaApp.modo to TemaApp.cor); barra(COR_PADRAO)
        // carregar overwrites the in-memory "escuro" with the stored value, which shows that the
        // reset button also persisted "sistema".
        TemaApp.modo = "escuro"; TemaApp.carregar(ctx)
        assertEquals("sistema", TemaApp.modo)
    }

    @Test fun prazosListaCriaEditaEArquiva() {
        val adm = admin()
        val tk = JSONObject().put("p_token", adm.getString("token"))
        prazo(adm, "Mensal", 1, "meses", 49.9)
        // Reads the prazos directly from the server, so the assertion checks what the screen saved
        // and not what it displays.
        fun noServidor() = (rpc("agenda_adm_prazos", tk) as JSONArray).let { l -> (0 until l.length()).map { Prazo.from(l.getJSONObject(it)) } }
        entrar(adm)
        menu("☰", "Configurações", "Definir prazos de assinaturas"); esperar()
        ver("Mensal"); ver("1 mês(es) · venda ${brl(49.9)}")
        clicar("Definir novo prazo")
        clicar("Confirmar"); ver("Preencha o nome e a duração.")
        escrever("Nome do prazo (ex.: Mensal, Anual)", "Trimestral"); escrever("Duração", "0")
        // A duration of 0 is refused just like an empty one.
        clicar("Confirmar"); ver("Preencha o nome e a duração.")
        // The comma decimal "129,90" is stored as 129.9, as the server check further down
        // confirms.
        escrever("Duração", "3"); escrever("Valor da mensalidade (R$)", "129,90")
        clicar("Confirmar"); esperar()
        assertFalse(tem("Nome do prazo"))
        ver("3 mês(es) · venda ${brl(129.9)}")
        clicar("Mensal"); ver("Editar prazo")
        // Turning this switch off sets ativo to false, and the list then labels the prazo
        // "arquivado".
        ui.onNodeWithText("Disponível para novos cadastros", substring = true).performClick()
        clicar("Confirmar"); esperar()
        ver("1 mês(es) · venda ${brl(49.9)} · arquivado")
        // On a fresh fake server, ids follow creation order, so Mensal gets 1 and Trimestral gets
        // 2.
        assertEquals(listOf(Prazo(1, "Mensal", 1, "meses", 49.9, false), Prazo(2, "Trimestral", 3, "meses", 129.9, true)), noServidor())
        // O prazo arquivado não é oferecido no cadastro nem na renovação.
        clicar("←"); clicar("←")
        menu("☰", "Acessos"); esperar()
        clicar("+ Novo"); esperar()
        // Only active prazos are listed in the new-user dropdown.
        clicar("Sem prazo  ▾"); ver("Trimestral · 3 meses")
        assertFalse(tem("Mensal"))
        menu("Trimestral · 3 meses", "Cancelar", "Renovar"); esperar()
        ver("Trimestral · 3 meses · ${brl(129.9)}")
        assertFalse(tem("Mensal"))
    }

    /**
     * contraste is symmetric, and black against white gives the 21:1 maximum. legivel keeps a
     * colour that already contrasts with the background. Otherwise it lightens the colour on a
     * dark background or darkens it on a light one until the ratio is at least 3. textoSobre picks
     * white on dark grey and near-black on yellow.
     */
    @Test fun contrasteLegivelTextoSobreEModo() {
        assertEquals(21.0, contraste(Color.White, Color.Black), 1e-6)
        assertEquals(contraste(Color.Red, Color.White), contraste(Color.White, Color.Red), 1e-9)
        val azul = Color(0xFF1E6FD9)
        assertEquals(azul, legivel(azul, Color.White))
        val (grafite, preto, gelo) = listOf(Color(0xFF263238), Color(0xFF121212), Color(0xFFECEFF1))
        legivel(grafite, preto).let { assertTrue(contraste(it, preto) >= 3 && luminancia(it) > luminancia(grafite)) }
        legivel(gelo, Color.White).let { assertTrue(contraste(it, Color.White) >= 3 && luminancia(it) < luminancia(gelo) && it != Color.Black) }
        assertEquals(listOf(Color.White, Color(0xFF111111)), listOf(Color(0xFF3C3C3C), Color(0xFFFDD835)).map(::textoSobre))
        // escuro follows the mode for "claro" and "escuro", and follows escuroSistema only for
        // "sistema".
        for ((modo, sistema, escuro) in listOf(Triple("claro", true, false), Triple("escuro", false, true),
                Triple("sistema", true, true), Triple("sistema", false, false))) {
            TemaApp.modo = modo; TemaApp.escuroSistema = sistema
            assertEquals(modo, escuro, TemaApp.escuro)
        }
    }

    @Test fun valoresEDuracoesDosPrazos() {
        // brl separates the symbol with a non-breaking space, which is replaced here so the
        // comparison can use a plain string.
        assertEquals("R$ 1.234,50", brl(1234.5).replace('\u00a0', ' '))
        // parseBrl reads both brl's output and comma decimals. Empty or non-numeric text gives
        // 0.0.
        assertEquals(listOf(1234.5, 129.9, 0.0, 0.0), listOf(brl(1234.5), "129,90", "", "abc").map(::parseBrl))
        assertEquals(listOf("1 mês", "3 meses", "1 dia", "15 dias"),
            listOf(1 to "meses", 3 to "meses", 1 to "dias", 15 to "dias").map { Prazo(1, "", it.first, it.second, 0.0, true).duracao })
        assertEquals(Prazo(7, "Anual", 12, "dias", 499.0, false),
            Prazo.from(JSONObject("""{"id":7,"nome":"Anual","quantidade":12,"unidade":"dias","valor":499,"ativo":false}""")))
        // When quantidade, unidade, valor and ativo are missing, they default to 1, "meses", 0.0
        // and true.
        assertEquals(Prazo(2, "X", 1, "meses", 0.0, true), Prazo.from(JSONObject("""{"id":2,"nome":"X"}""")))
    }
}
