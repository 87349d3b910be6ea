/*
 * Tests the account flows end to end: first administrator, login, first access with the emailed
 * code, a new privacy notice, blocked or expired accounts, and leaving the app. Each test prepares
 * users on the fake server through rpc, opens MainActivity, and drives it by its visible texts.
 * servidor.avancar moves the fake server's clock forward, so lockouts and expiries can be reached
 * without waiting. Store(ctx) is inspected to check what the app kept on the device.
 */
package br.com.mibelia.agenda

import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Primeiro administrador, login, primeiro acesso com o código, aviso novo, bloqueio e saída. */
class ContaTest : ComApp() {
    /**
     * Clicks create and expects a specific message, so every validation step is checked in the
     * order the form applies it.
     */
    private fun tentar(msg: String) { clicar("Criar e entrar"); ver(msg) }

    /**
     * The form checks, in this order: empty fields, birth date, phone length, privacy acceptance,
     * password rules, then matching passwords. "02011980" typed as a date is stored as
     * "1980-01-02".
     */
    @Test fun primeiroAdministradorConfereNaOrdemECriaEntrando() {
        abrir()
        tentar("Preencha todos os campos.")
        escrever("Nome completo", "Ana Souza"); escrever("E-mail", "ana@ex.com")
        tentar("Data de nascimento inválida.")
        escrever("Data de nascimento (dd/mm/aaaa)", "02011980"); escrever("Celular com DDD", "119876")
        tentar("Informe o celular com DDD.")
        escrever("Celular com DDD", "11987654321")
        tentar("É preciso aceitar o aviso de privacidade.")
        clicar("Li e aceito o aviso de privacidade")
        escrever("Senha (exatamente 11 caracteres)", "senhafraca1")
        tentar("A senha não cumpre todas as regras indicadas abaixo do campo.")
        escrever("Senha (exatamente 11 caracteres)", "Senha@12345"); escrever("Repita a senha", "Senha@1234")
        tentar("As senhas não são iguais.")
        // No session exists while validation keeps failing.
        assertNull(Store(ctx).token)
        escrever("Repita a senha", "Senha@12345")
        clicar("Criar e entrar"); esperar()
        assertEquals(Tela.AGENDA, a.tela)
        ver("Agenda · Ana")
        assertEquals("1980-01-02", a.usuario!!.nascimento)
        assertTrue(a.usuario!!.admin)
        // Um segundo cadastro é recusado com a mensagem do app.
        a.setupAdmin("Outro", "1990-01-01", "11911112222", "o@ex.com", "Senha@12345"); esperar()
        // This call bypasses the form, so the server's refusal is what produces the message.
        assertEquals("O administrador já foi cadastrado. Entre com seu celular e senha.", a.erro)
    }

    @Test fun loginPorCelularOuCodigoESuasMensagens() {
        val adm = admin()
        val u = usuario(adm, "Bruno Lima", "11955554444")
        abrir()
        assertEquals(Tela.LOGIN, a.tela)
        // Sem senha ainda: primeiro acesso.
        entrarPelaTela("(11) 95555-4444", "Senha@12345")
        ver("Você ainda não criou sua senha.")
        comSenha(u)
        clicar("Entrar"); esperar()
        // After comSenha the password is "Outra#12345", so the typed "Senha@12345" is wrong.
        ver("Celular, código ou senha incorretos.")
        // One failure plus these four makes five, which triggers the 15-minute lock.
        repeat(4) { clicar("Entrar"); esperar() }
        ver("Muitas tentativas erradas. Aguarde 15 minutos e tente de novo.")
        // Sixteen minutes is past the 15-minute lock, so logging in with the user code works
        // again.
        servidor.avancar(java.time.Duration.ofMinutes(16))
        entrarPelaTela(u.getString("codigo"), "Outra#12345")
        assertEquals(Tela.AGENDA, a.tela)
        assertEquals("Bruno Lima", a.usuario!!.nome)
        assertTrue(Store(ctx).token != null)
    }

    @Test fun primeiroAcessoComOCodigoDoEmail() {
        val u = usuario(admin(), "Carla Dias", "21988887777")
        abrir()
        clicar("Primeiro acesso ou atualizar app? Use o código enviado por e-mail")
        escrever("Celular ou código de usuário", "21988887777"); escrever("Código de acesso", "errado12")
        clicar("Continuar"); esperar()
        // One wrong code leaves 4 tries, so five tries are allowed in total.
        ver("Código incorreto. Restam 4 tentativas.")
        // The code is also accepted in lowercase.
        escrever("Código de acesso", codigo(u.getString("email")).lowercase())
        clicar("Continuar"); esperar()
        ver("Olá, Carla.")
        clicar("Salvar e entrar")
        ver("É preciso aceitar o aviso de privacidade.")
        clicar("Li e aceito o aviso de privacidade")
        escrever("Nova senha (exatamente 11 caracteres)", "Carla#12345"); escrever("Repita a senha", "Carla#12345")
        clicar("Salvar e entrar"); esperar()
        assertEquals(Tela.AGENDA, a.tela)
        ver("Agenda · Carla")
        // A senha nova vale no login.
        assertEquals("Carla Dias", (rpc("agenda_login", JSONObject().put("p_ident", "21988887777")
            .put("p_senha", "Carla#12345")) as JSONObject).getJSONObject("usuario").getString("nome"))
    }

    @Test fun codigoVencidoOuTravadoEVoltar() {
        val adm = admin()
        usuario(adm, "Davi Reis", "31977776666")
        usuario(adm, "Elisa Mota", "31966665555")
        abrir()
        clicar("Primeiro acesso ou atualizar app? Use o código enviado por e-mail")
        escrever("Celular ou código de usuário", "31966665555"); escrever("Código de acesso", "ZZZZZZZZ")
        // Five wrong codes block the code for this user.
        repeat(5) { clicar("Continuar"); esperar() }
        ver("Código bloqueado após 5 tentativas. Peça um novo ao administrador.")
        clicar("Já sei minha senha")
        assertEquals(Tela.LOGIN, a.tela)
        // Forty-nine hours goes past the 48-hour validity of the other user's code.
        servidor.avancar(java.time.Duration.ofHours(49))
        clicar("Primeiro acesso ou atualizar app? Use o código enviado por e-mail")
        escrever("Celular ou código de usuário", "31977776666"); escrever("Código de acesso", codigo("davi.reis@ex.com"))
        clicar("Continuar"); esperar()
        ver("Este código venceu (vale 48 horas). Peça um novo ao administrador.")
        // Back from the code screen returns to login and clears the error.
        a.onBackPressedDispatcher.onBackPressed()
        ui.waitForIdle()
        assertEquals(Tela.LOGIN, a.tela)
        assertEquals("", a.erro)
    }

    @Test fun avisoNovoPrecisaSerAceito() {
        val adm = admin()
        // Copies the config through a new JSONObject and raises aviso_versao above the "1.0" the
        // administrator accepted, so login must first ask for acceptance again.
        servidor.config = JSONObject(servidor.config.toString()).put("aviso_versao", "2.0")
        abrir()
        entrarPelaTela("11987654321", "Senha@12345")
        assertEquals(Tela.ACEITE, a.tela)
        ver("Versão 2.0")
        clicar("Aceitar e entrar")
        ver("É preciso aceitar o aviso de privacidade.")
        clicar("Li e aceito o aviso de privacidade")
        clicar("Aceitar e entrar"); esperar()
        assertEquals(Tela.AGENDA, a.tela)
        assertEquals("2.0", a.usuario!!.aceiteVersao)
        // Acceptance updates the same user, not a new one.
        assertEquals(adm.getJSONObject("usuario").getString("id"), a.usuario!!.id)
    }

    /**
     * A blocked status is shown after login with the Pix charge from the server config, and no
     * session is kept on the device. With an expired subscription, the screen shows the end date
     * and the value of the user's own prazo.
     */
    @Test fun contaBloqueadaMostraOPix() {
        val adm = admin()
        val u = usuario(adm, "Fabio Nunes", "41955554444")
        comSenha(u)
        rpc("agenda_adm_status", JSONObject().put("p_token", adm.getString("token")).put("p_id", u.getString("id")).put("p_status", "bloqueado"))
        abrir()
        entrarPelaTela("41955554444", "Outra#12345")
        assertEquals(Tela.BLOQUEADO, a.tela)
        ver("Fabio, seu acesso está suspenso")
        ver("Faça um Pix de ${brl(49.9)} para a chave:")
        ver("pix@agenda.example"); ver("Recebedor: Agenda Exemplo")
        ver(u.getString("codigo"))
        assertNull(Store(ctx).token)
        clicar("Voltar ao início")
        assertEquals(Tela.LOGIN, a.tela)
        // Com a assinatura vencida, o login já mostra o fim dela e o valor do próprio usuário.
        prazo(adm, "Mensal", 1, "meses", 35.5)
        // "1" is the id the first prazo gets on a fresh server.
        val g = usuario(adm, "Gina Reis", "51944443333", "1")
        val s = comSenha(g)
        // Forty days is past the one-month prazo, so the subscription has already ended.
        servidor.avancar(java.time.Duration.ofDays(40))
        entrarPelaTela("51944443333", "Outra#12345")
        ver("Sua assinatura terminou em ${fData(g.getString("assinatura_fim"))}.")
        ver("Faça um Pix de ${brl(35.5)} para a chave:")
        // A sessão guardada no aparelho também guarda o valor do usuário.
        guardar(s)
        abrir()
        assertEquals(Tela.BLOQUEADO, a.tela)
        ver("Faça um Pix de ${brl(35.5)} para a chave:")
    }

    /**
     * Sair clears the token and the user but keeps the permissions notice flag.
     */
    @Test fun sairEncerraASessaoESessaoInvalidaVoltaAoLogin() {
        val adm = admin()
        guardar(adm)
        Store(ctx).avisoPermissoesVisto = true
        abrir()
        assertEquals(Tela.AGENDA, a.tela)
        clicar("☰"); clicar("Sair")
        assertEquals(Tela.LOGIN, a.tela)
        assertNull(Store(ctx).token); assertNull(Store(ctx).usuario)
        assertTrue(Store(ctx).avisoPermissoesVisto)
        // Polls because the server-side session ends some time after the click, not at once.
        ui.waitUntil(5_000) { runCatching { rpc("agenda_eventos_listar", JSONObject().put("p_token", adm.getString("token"))) }
            .exceptionOrNull()?.let { (it as ErroApi).codigo == "sessao_invalida" } == true }
        // Uma chamada com a sessão terminada no servidor também volta ao login.
        a.tela = Tela.AGENDA; Store(ctx).token = "acabou"
        // Keeps one activity reference, so the lambda runs against the same activity that executar
        // belongs to.
        val x = a; x.executar { x.carregarEventos() }; esperar()
        assertEquals(Tela.LOGIN, a.tela)
        ver("Sua sessão terminou. Entre de novo.")
    }

    /**
     * A second Store instance reads the same saved user. limpar removes the token, the user and
     * the events, but keeps config, agendados and the permissions flag.
     */
    @Test fun sessaoGuardadaNoAparelhoEBotaoOcupado() {
        val st = Store(ctx)
        val u = Usuario.from(JSONObject().put("id", "9").put("codigo", "10009").put("nome", "Gil").put("perfil", "admin")
            .put("vencimento", 5).put("tem_senha", true).put("aceite_versao", "1.0"))
        st.token = "t"; st.usuario = u; st.config = Config(10.0, "p"); st.agendados = setOf("e"); st.avisoPermissoesVisto = true
        st.eventos = listOf(Evento("e", "x", data = "2026-01-01", inicio = "10:00"))
        assertEquals(u, Store(ctx).usuario)
        st.limpar()
        assertNull(st.token); assertNull(st.usuario); assertTrue(st.eventos.isEmpty())
        assertEquals("p", st.config.pix); assertEquals(setOf("e"), st.agendados); assertTrue(st.avisoPermissoesVisto)
        // Enquanto a chamada corre, o botão principal mostra o indicador, e o erro anterior some.
        admin()
        abrir()
        a.erro = "antigo"
        val sinal = CompletableDeferred<Unit>()
        // The deferred keeps the call pending, so the busy state can be observed.
        a.executar { sinal.await() }
        ui.waitForIdle()
        assertEquals("", a.erro)
        // While busy, the main button shows an indicator instead of its "Entrar" label.
        assertFalse(tem("Entrar"))
        sinal.complete(Unit); esperar()
        assertTrue(tem("Entrar"))
    }
}
