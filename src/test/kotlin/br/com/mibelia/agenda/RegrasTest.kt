/*
 * Checks the pure rules the account screens rely on: password validation, date parsing, error
 * messages, parsing of user and config JSON, and the error handling of Api.rpc. None of these
 * tests opens the app. The Api.rpc test starts a local HTTP server from the JDK and points Api at
 * it through the agenda.url and agenda.chave system properties. Those properties are cleared in
 * finally, so the other tests don't pick them up.
 */
package br.com.mibelia.agenda

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** As regras em que as contas se apoiam: senha, datas, mensagens, leitura do servidor e Api.rpc. */
@RunWith(RobolectricTestRunner::class)
class RegrasTest {
    /**
     * A password needs exactly 11 characters and must mix upper case, lower case, a digit and a
     * symbol. Each rejected case lacks one of these: "Senha@1234" has only 10 characters, and
     * "A@345678901" has no lower case.
     */
    @Test fun regrasDaSenha() {
        assertTrue(senhaValida("Senha@12345"))
        assertTrue(senhaValida("Ação a 1234"))   // acentos são letras; espaço conta como símbolo
        assertFalse(senhaValida("Senha@1234"))
        assertFalse(senhaValida("senha@12345"))
        assertFalse(senhaValida("SENHA@12345"))
        assertFalse(senhaValida("Senha123456"))
        assertFalse(senhaValida("A@345678901"))
        assertFalse(senhaValida(""))
        // regrasSenha returns (label, met) pairs, and the first pair reports the current length, 4
        // of 11.
        assertEquals("Exatamente 11 caracteres (4 de 11)" to false, regrasSenha("Ab@1")[0])
    }

    /**
     * Accepts dd/mm/yyyy or eight digits, and rejects impossible dates such as 31/02 or unpadded
     * days and months.
     */
    @Test fun dataIsoLeDiaMesAno() {
        assertEquals("1990-03-05", dataIso("05/03/1990"))
        assertEquals("1990-03-05", dataIso("05031990"))
        assertNull(dataIso("31/02/1990"))
        assertNull(dataIso("5/3/1990"))
        assertNull(dataIso(""))
    }

    @Test fun mensagensDosErros() {
        // The remaining count comes from the error's extra JSON, and is 0 when extra is absent.
        assertEquals("Código incorreto. Restam 3 tentativas.", mensagemErro(ErroApi("codigo_incorreto", JSONObject().put("restantes", 3))))
        assertEquals("Código incorreto. Restam 0 tentativas.", mensagemErro(ErroApi("codigo_incorreto")))
        // A plain exception whose message is "bloqueado" maps to the blocked text as well.
        assertEquals("Seu acesso está bloqueado.", mensagemErro(Exception("bloqueado")))
        assertEquals("Não foi possível concluir agora. Tente de novo.", mensagemErro(ErroApi("outra_coisa")))
        assertEquals("Não foi possível concluir agora. Tente de novo.", mensagemErro(RuntimeException()))
    }

    @Test fun usuarioComNulosECamposAusentes() {
        // JSON nulls become Kotlin nulls or empty strings. Missing perfil and status default to
        // "usuario" and "ativo", and primeiroNome trims the name before taking its first word.
        val u = Usuario.from(JSONObject().put("id", "1").put("nome", "  Ana Maria ").put("vencimento", JSONObject.NULL)
            .put("email", JSONObject.NULL).put("valor_mensalidade", JSONObject.NULL))
        assertNull(u.vencimento); assertNull(u.valorMensalidade); assertNull(u.prazoId)
        assertEquals("", u.email); assertEquals("", u.ultimoMes)
        assertEquals("usuario", u.perfil); assertFalse(u.admin); assertEquals("ativo", u.status)
        assertEquals("Ana", u.primeiroNome)
        val p = Usuario.from(JSONObject().put("perfil", "admin").put("vencimento", 10).put("prazo_id", 2).put("valor_mensalidade", 29.9)
            .put("ultimo_pagamento", JSONObject().put("mes", "2026-11").put("pago_em", "2026-11-05")))
        assertTrue(p.admin); assertEquals(10, p.vencimento); assertEquals(2, p.prazoId); assertEquals(29.9, p.valorMensalidade!!, 0.0)
        assertEquals("2026-11", p.ultimoMes); assertEquals("2026-11-05", p.ultimoPagoEm)
    }

    @Test fun configComPadroes() {
        assertEquals(Config(), Config.from(null))
        // A non-numeric valor gives 0.0, a null pix gives "", and avisoVersao defaults to "1.0".
        val c = Config.from(JSONObject().put("valor", "abc").put("pix", JSONObject.NULL).put("resp", "Rita"))
        assertEquals(0.0, c.valor, 0.0); assertEquals("", c.pix); assertEquals("Rita", c.resp); assertEquals("1.0", c.avisoVersao)
        assertEquals(Config(49.9, avisoVersao = "2.0"), Config.from(JSONObject().put("valor", 49.9).put("aviso_versao", "2.0")))
    }

    @Test fun apiRpcCaminhosDeErro() {
        val srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val pedidos = mutableListOf<Headers>()
        srv.createContext("/") { ex ->
            pedidos += ex.requestHeaders
            // Each response is chosen by the last path segment, which is the RPC name.
            val (st, corpo) = when (ex.requestURI.path.substringAfterLast('/')) {
                "quebra" -> 500 to "oops"
                "proibido" -> 403 to """{"message":"sem_permissao"}"""
                "semmensagem" -> 400 to """{"code":"P0001"}"""
                "codigo" -> 200 to """{"erro":"codigo_incorreto","restantes":2}"""
                else -> 200 to "[1,2]"
            }
            // A length of 0 makes the JDK server send the body chunked.
            ex.sendResponseHeaders(st, 0)
            ex.responseBody.use { it.write(corpo.toByteArray()) }
        }
        srv.start()
        // Returns the ErroApi thrown by the call, and throws itself if the call succeeds, because
        // null cannot be cast to ErroApi.
        fun erro(nome: String) = runCatching { runBlocking { Api.rpc(nome) } }.exceptionOrNull() as ErroApi
        try {
            // Api reads these properties when each call is made, as the changes further down show.
            System.setProperty("agenda.url", "http://127.0.0.1:${srv.address.port}/")
            System.setProperty("agenda.chave", "eyJchave")
            assertEquals("[1,2]", runBlocking { Api.rpc("lista") }.toString())
            // A key of this form is sent both as apikey and as a Bearer token.
            assertEquals("eyJchave", pedidos[0].getFirst("apikey"))
            assertEquals("Bearer eyJchave", pedidos[0].getFirst("Authorization"))
            // A 500 with a non-JSON body, and a 400 without a message, both become erro_servidor.
            // The 403 uses the message as the error code.
            assertEquals("erro_servidor", erro("quebra").codigo)
            assertEquals("sem_permissao", erro("proibido").codigo)
            assertEquals("erro_servidor", erro("semmensagem").codigo)
            // A 200 whose body has "erro" still fails, and the other fields go into extra.
            erro("codigo").let { assertEquals("codigo_incorreto", it.codigo); assertEquals(2, it.extra!!.getInt("restantes")) }
            System.setProperty("agenda.chave", "chave-simples")
            runBlocking { Api.rpc("lista") }
            // A key of another form is sent without an Authorization header.
            assertNull(pedidos.last().getFirst("Authorization"))
            srv.stop(0)
            // With the server stopped, the failed connection becomes sem_internet.
            assertEquals("sem_internet", erro("lista").codigo)
            System.setProperty("agenda.url", "")
            assertEquals("nao_configurado", erro("lista").codigo)
        } finally {
            // Stops the server again in case an assertion failed before the earlier stop.
            srv.stop(0)
            System.clearProperty("agenda.url"); System.clearProperty("agenda.chave")
        }
    }
}
