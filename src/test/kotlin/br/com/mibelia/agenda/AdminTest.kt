/*
 * Robolectric Compose tests for the admin "Acessos" screen and for the helpers behind it:
 * situacao, filtrarUsuarios, fCel, digitos and Prazo.fim. Most tests seed the fake server through
 * rpc with the admin session, then log in with entrar and drive the UI through ComApp's helpers
 * clicar, escrever, ver and esperar. Each result is checked on screen, on the server (doServidor,
 * or chamada with the affected user's own session) and in the outbox of sent e-mails. Other tests
 * build Usuario values with p and either assign them to the activity or pass them to the helpers
 * directly, without the server.
 */
package br.com.mibelia.agenda

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import java.time.Duration
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

/** Acessos: números, busca e filtro, cadastro, bloqueio, código novo, pagamento e renovação. */
@org.robolectric.annotation.Config(qualifiers = "h1400dp") // todos os cartões na tela
class AdminTest : ComApp() {
    /**
     * Created on first use, so every helper that defaults to adm shares one admin session within a
     * test.
     */
    private val adm by lazy { admin() }
    /**
     * Each call returns a new JSONObject holding only p_token, so callers can put more parameters
     * on it without affecting other calls.
     */
    private fun tk(s: JSONObject = adm) = JSONObject().put("p_token", s.getString("token"))

    /**
     * The permissions flag is set before abrir so the permissions notice is already marked as
     * seen. With acessos = false the test stays where the app opens, which suits a user whose menu
     * has no Acessos item.
     */
    private fun entrar(s: JSONObject = adm, acessos: Boolean = true) {
        guardar(s)
        Store(ctx).avisoPermissoesVisto = true
        abrir()
        if (acessos) { clicar("☰"); clicar("Acessos"); esperar() }
    }
    /**
     * Reads the user list as the server has it, using the admin token. single throws if the name
     * is missing or repeated, so it also acts as an assertion.
     */
    private fun doServidor(nome: String) = (rpc("agenda_adm_usuarios", tk()) as JSONArray)
        .let { l -> (0 until l.length()).map { l.getJSONObject(it) }.single { it.getString("nome") == nome } }
    /** O erro da próxima chamada do usuário (null: passou). */
    private fun chamada(s: JSONObject) = runCatching { rpc("agenda_eventos_listar", tk(s)) }.exceptionOrNull()?.let { (it as ErroApi).codigo }
    private fun p(nome: String, venc: Int? = null, st: String = "ativo", perfil: String = "usuario", pago: Boolean = false,
                  fim: String = "", cod: String = "", cel: String = "", cad: String = "") = Usuario(nome, cod, nome, "", cel,
        nome.replace(" ", ".").lowercase() + "@ex.com", perfil, st, venc, "1.0", true, pagoMesAtual = pago, assinaturaFim = fim, cadastro = cad)
    /**
     * Each summary number is rendered just before its label, so this takes the text one position
     * before each label. A missing label gives indexOf -1, then index -2, which throws.
     */
    private fun numeros(vararg r: String) = textos().let { t -> r.map { t[t.indexOf(it) - 1] } }

    /**
     * Carla is blocked on the server before login. The cards then show 3 users (admin, Bruno,
     * Carla), 1 active payer, 1 blocked, and the revenue of one payer.
     */
    @Test fun acessosMostraNumerosCartoesBuscaEFiltro() {
        val b = usuario(adm, "Bruno Lima", "11955554444")
        val c = usuario(adm, "Carla Dias", "21988887777")
        rpc("agenda_adm_status", tk().put("p_id", c.getString("id")).put("p_status", "bloqueado"))
        entrar()
        assertEquals(listOf("3", "1", "1", brl(49.9)), numeros("Usuários", "Pagantes ativos", "Bloqueados", "Receita prevista/mês"))
        ver("Ana Admin (você)")
        // "95555" matches only Bruno's phone digits, so his card shows alone with its code,
        // formatted phone, due day and pending-code state.
        escrever("Buscar", "95555")
        ver("Código ${b.getString("codigo")} · (11) 95555-4444 · Usuário"); ver("Vence todo dia 10"); ver("aguardando código")
        assertFalse(tem("Carla Dias") || tem("Ana Admin"))
        escrever("Buscar", "")
        clicar("Filtrar e ordenar ▾"); clicar("Todos  ▾")
        ui.onAllNodesWithText("Bloqueado").onLast().performClick()
        assertTrue(tem("Carla Dias")); assertFalse(tem("Bruno Lima") || tem("Ana Admin"))
    }

    /**
     * A user created by the admin logs in with comSenha. Menu and settings must hide the admin
     * items, and calling carregarUsuarios directly must still end with the permission error in
     * a.erro.
     */
    @Test fun quemNaoEAdministradorNaoTemAcessosNemPrazos() {
        entrar(comSenha(usuario(adm, "Bruno Lima", "11955554444")), acessos = false)
        clicar("☰"); ver("Configurações")
        assertFalse(tem("Acessos"))
        clicar("Configurações"); ver("Aparência")
        assertFalse(tem("Definir prazos de assinaturas"))
        a.carregarUsuarios(); esperar()
        assertEquals("Você não tem permissão para isso.", a.erro)
    }

    @Test fun numerosDoResumoContamSoOsClientes() {
        entrar()
        // d is yesterday's day of the month. Expected results: all 6 users counted; 3 active
        // payers (Duda, Eva, Fabi, the non-admin unblocked ones); 1 late (Duda, unpaid); 2 blocked
        // (Beto and Caio, whatever their profile); revenue 3 × 1000.
        val d = hoje().dayOfMonth - 1
        a.usuarios = listOf(p("Ana", d, perfil = "admin"), p("Beto", st = "bloqueado", perfil = "admin"),
            p("Caio", d, "bloqueado"), p("Duda", d), p("Eva", d, pago = true), p("Fabi"))
        a.config = a.config.copy(valor = 1000.0)
        assertEquals(listOf("6", "3", "1", "2", brl(3000.0)),
            numeros("Usuários", "Pagantes ativos", "Em atraso", "Bloqueados", "Receita prevista/mês"))
        // O número aparece inteiro no quadro.
        val r = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult passes the text layout to the callback, which collects it in r.
        // hasVisualOverflow false means the amount fits its card without clipping.
        ui.onNodeWithText(brl(3000.0)).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(r) }
        assertFalse(r.single().hasVisualOverflow)
    }

    /**
     * The one-month term is created first so the form's dropdown offers "Mensal · 1 mês". Saving
     * must store the birth date in ISO form, store the phone as bare digits, and set the end date
     * to today plus one month minus one day, e.g. from 10 March to 9 April.
     */
    @Test fun cadastraComPrazoEEdita() {
        prazo(adm, "Mensal", 1, "meses", 49.9)
        entrar()
        clicar("+ Novo"); esperar()
        escrever("Nome completo", "Bruno Lima"); escrever("Data de nascimento (dd/mm/aaaa)", "06051990")
        escrever("Celular com DDD", "(11) 95555-4444"); escrever("E-mail", "bruno@ex.com")
        clicar("Sem prazo  ▾"); clicar("Mensal · 1 mês")
        clicar("Salvar"); esperar()
        ver("Usuário cadastrado. O código de acesso foi enviado para o e-mail informado.")
        val b = doServidor("Bruno Lima")
        assertEquals(listOf("1990-05-06", "11955554444", hoje().plusMonths(1).minusDays(1).toString()),
            listOf("nascimento", "celular", "assinatura_fim").map { b.getString(it) })
        assertEquals("bruno@ex.com", servidor.caixaDeSaida.single().para)
        // Saving also adds an end-of-subscription event for the new user to the admin's own
        // agenda.
        assertTrue(a.eventos.any { it.titulo == "Fim da assinatura de Bruno Lima" })
        escrever("Buscar", "Bruno"); clicar("Editar")
        escrever("Nome completo", "Bruno Lima Souza"); clicar("Salvar"); esperar()
        // Editing must keep the server id and must not send a second e-mail.
        assertEquals(b.getString("id"), doServidor("Bruno Lima Souza").getString("id"))
        assertEquals(1, servidor.caixaDeSaida.size)
    }

    /**
     * Validation messages appear one at a time, in this order: empty fields, an impossible date
     * (31 February), then a phone with too few digits. The duplicate phone is reported only after
     * the server call, in a.erro, while the form stays open and nothing is mailed.
     */
    @Test fun formularioDeUsuarioConfereNaOrdemECelularRepetido() {
        entrar()
        clicar("+ Novo")
        fun salvar(m: String) { clicar("Salvar"); ver(m) }
        salvar("Preencha todos os campos.")
        escrever("Nome completo", "Bruno Lima"); escrever("E-mail", "b@ex.com"); escrever("Data de nascimento (dd/mm/aaaa)", "31021990")
        salvar("Data de nascimento inválida.")
        escrever("Data de nascimento (dd/mm/aaaa)", "06051990"); escrever("Celular com DDD", "119876543")
        salvar("Informe o celular com DDD.")
        escrever("Celular com DDD", "(11) 98765-4321")
        clicar("Salvar"); esperar()
        assertEquals("Já existe um usuário com este celular.", a.erro)
        assertTrue(tem("Novo usuário") && servidor.caixaDeSaida.isEmpty())
        // O próximo formulário abre sem o erro do anterior.
        clicar("Cancelar"); clicar("Editar")
        ver("Editar usuário")
        assertFalse(tem("Já existe um usuário com este celular."))
    }

    /**
     * The user's own call shows each effect: null after Cancel, the "bloqueado" error code after
     * confirming, and null again after unblocking. The dialog texts are the ones TelaAdminBloquear
     * builds.
     */
    @Test fun bloqueiaEDesbloqueiaDepoisDeConfirmar() {
        val s = comSenha(usuario(adm, "Bruno Lima", "11955554444"))
        entrar(); escrever("Buscar", "Bruno")
        clicar("Bloquear"); ver("Bloquear o acesso de Bruno Lima?"); clicar("Cancelar")
        assertNull(chamada(s))
        clicar("Bloquear"); clicar("Confirmar"); esperar()
        assertEquals("bloqueado", chamada(s))
        clicar("Desbloquear"); ver("Desbloquear o acesso de Bruno Lima?"); clicar("Confirmar"); esperar()
        assertNull(chamada(s))
    }

    @Test fun codigoNovoTiraASenhaAntiga() {
        comSenha(usuario(adm, "Bruno Lima", "11955554444"))
        entrar(); escrever("Buscar", "Bruno")
        clicar("Redefinir senha")
        ver("A senha atual de Bruno Lima deixa de valer e um código novo é enviado para bruno.lima@ex.com.")
        clicar("Confirmar"); esperar()
        ver("Código enviado para bruno.lima@ex.com. Ele vale por 48 horas."); clicar("OK")
        // The outbox now holds two messages, the second being the new code.
        assertEquals(2, servidor.caixaDeSaida.size)
        // A login for that phone fails with primeiro_acesso, so the account is back to waiting for
        // a code.
        val login = runCatching { rpc("agenda_login", JSONObject().put("p_ident", "11955554444").put("p_senha", "Outra#12345")) }
        assertEquals("primeiro_acesso", (login.exceptionOrNull() as ErroApi).codigo)
        ver("aguardando código")
        clicar("Reenviar código")
        ver("Enviar um novo código de primeiro acesso para bruno.lima@ex.com? O código anterior deixa de valer.")
    }

    @Test fun registraOPagamentoDoMes() {
        prazo(adm, "Promo", 1, "meses", 39.9)
        // Carla's extra "1" ties her to the Promo term, so her confirmation quotes 39.9. Bruno's
        // quotes 49.9.
        usuario(adm, "Bruno Lima", "11955554444"); usuario(adm, "Carla Dias", "21988887777", "1")
        entrar()
        // fMes takes the yyyy-MM prefix of today; for example, 2026-03 becomes mar/2026, as
        // horasDuracaoEFormatos checks.
        val mes = fMes(hoje().toString().take(7))
        escrever("Buscar", "Carla"); clicar("Pagamento")
        ver("Registrar o pagamento de $mes de Carla Dias, no valor de ${brl(39.9)}?"); clicar("Cancelar")
        escrever("Buscar", "Bruno"); clicar("Pagamento")
        ver("de Bruno Lima, no valor de ${brl(49.9)}?"); clicar("Confirmar"); esperar()
        ver("Último pagamento: $mes, em ${fData(hoje().toString())} · mês atual pago"); ver("Em dia")
    }

    /**
     * Bruno is on the 7-day term. Moving the fake server clock 8 days ahead expires it, so his
     * calls fail as "bloqueado". Renewing on the annual term must store the end date given by
     * Prazo.fim and unblock him.
     */
    @Test fun renovaComOutroPrazoEDesbloqueia() {
        prazo(adm, "Semanal", 7, "dias", 10.0); prazo(adm, "Anual", 12, "meses", 499.0)
        val s = comSenha(usuario(adm, "Bruno Lima", "11955554444", "1"))
        servidor.avancar(Duration.ofDays(8))
        assertEquals("bloqueado", chamada(s))
        entrar(); escrever("Buscar", "Bruno")
        val u = a.usuarios.single { it.nome == "Bruno Lima" }
        ver("Prazo: Semanal"); ver("Assinatura até ${fData(u.assinaturaFim)}"); ver("Desbloquear")
        clicar("Renovar"); esperar()
        clicar("Semanal · 7 dias · ${brl(10.0)}  ▾"); clicar("Anual · 12 meses · ${brl(499.0)}")
        // Prazo.fim gives the expected end date from Bruno's current assinaturaFim; the screen
        // must show it and the server must store it.
        val fim = Prazo(2, "Anual", 12, "meses", 499.0, true).fim(u.assinaturaFim).toString()
        ver("Novo vencimento: ${fData(fim)}")
        clicar("Confirmar"); esperar()
        assertEquals(fim, doServidor("Bruno Lima").getString("assinatura_fim"))
        assertNull(chamada(s))
        ver("Prazo: Anual")
    }

    @Test fun situacaoDeCadaUsuario() {
        val d = hoje().dayOfMonth
        // Traced in order: blocked beats admin; a non-blocked admin shows as administrator; a due
        // day of yesterday is in order if paid or if the subscription ends today, and late if it
        // ended yesterday; a due day of today, or no due day, is upcoming.
        assertEquals(listOf("Bloqueado", "Administrador", "Em dia", "Em dia", "Em atraso", "A vencer", "A vencer"), listOf(
            p("A", st = "bloqueado", perfil = "admin"), p("A", d - 1, perfil = "admin"), p("A", d - 1, pago = true),
            p("A", d - 1, fim = hoje().toString()), p("A", d - 1, fim = hoje().minusDays(1).toString()), p("A", d), p("A"),
        ).map { situacao(it).first })
    }

    @Test fun celularBuscaFiltroEOrdemDaLista() {
        val l = listOf(p("Carla Dias", null, "bloqueado", cod = "10003", cel = "31977776666", cad = "2024-02-01"),
            p("ana souza", 20, cod = "10001", cel = "11987654321", cad = "2024-01-01"),
            p("Bruno Lima", 5, cod = "10002", cel = "21955554444", cad = "2024-03-01"))
        // An 11-digit number gets the mobile mask and a 10-digit one the landline mask. A 13-digit
        // number with country code and the short inputs come back as bare digits. digitos keeps
        // only digits, so "(11) 9-8a" gives "1198".
        assertEquals(listOf("(11) 98765-4321", "(11) 3333-4444", "5511987654321", "119", "1198"),
            listOf("11987654321", "113333-4444", "+55 (11) 98765-4321", "11-9").map(::fCel) + digitos("(11) 9-8a"))
        // f joins the last digit of each code, so "1, 2, 3" means ana, Bruno, Carla.
        fun f(b: String, fl: String = "Todos", o: String = "nome") = filtrarUsuarios(l, b, fl, o).joinToString { it.codigo.takeLast(1) }
        // Traced: a blank search keeps all three in case-insensitive name order. The search
        // matches name ("BRU"), code, phone digits ("(21) 95555") and e-mail ("SOUZA@EX"). The
        // Bloqueado filter keeps Carla, and Carla under Em dia gives nothing. "vencimento" orders
        // Bruno (day 5), ana (20), then Carla with no day. "cadastro" puts the newest first.
        assertEquals(listOf("1, 2, 3", "2", "3", "2", "1", "3", "", "2, 1, 3", "2, 3, 1"), listOf(f("  "), f("BRU"), f("10003"),
            f("(21) 95555"), f("SOUZA@EX"), f("", "Bloqueado"), f("Carla", "Em dia"), f("", o = "vencimento"), f("", o = "cadastro")))
    }

    @Test fun fimDoPrazoContinuaOuComecaHoje() {
        val h = hoje()
        val (m, d) = Prazo(1, "Mensal", 1, "meses", 0.0, true) to Prazo(2, "30 dias", 30, "dias", 0.0, true)
        // Terms continue from a future end date. Monthly from 2099-01-31: 1 Feb plus one month is
        // 1 Mar, minus one day is 28 Feb. 30 days from 1 Feb ends 2 Mar. From today, the count
        // starts tomorrow. An empty end starts today, so 30 days end at today + 29.
        assertEquals(listOf(LocalDate.of(2099, 2, 28), LocalDate.of(2099, 3, 2), h.plusDays(1).plusMonths(1).minusDays(1), h.plusDays(29)),
            listOf(m.fim("2099-01-31"), d.fim("2099-01-31"), m.fim(h.toString()), d.fim("")))
        // An empty end, an end not in ISO form and yesterday's date all restart the count from
        // today.
        for (x in listOf("", "31/01/2099", h.minusDays(1).toString())) assertEquals(h.plusMonths(1).minusDays(1), m.fim(x))
    }
}
