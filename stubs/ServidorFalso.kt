// Stand-in for the app's Supabase backend (RPC functions + public version.json), in memory, on 127.0.0.1 only; used by the tests and the README's start.
package br.com.mibelia.agenda.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

// E-mail que o servidor de verdade mandaria (codigos de acesso)
data class Email(val para: String, val assunto: String, val texto: String, val codigo: String)

class ServidorFalso(val chave: String = "chave-local", pasta: File = File("stubs")) : Closeable {

    // erro de uma funcao; com extra vira 200 {"erro": ..., ...extra}, sem extra vira 400 P0001
    private class Erro(val codigo: String, val extra: JSONObject? = null) : Exception(codigo)

    private class Pagamento(val mes: String, val valor: Double, val pagoEm: String)

    private class Prazo(val id: Int, var nome: String, var quantidade: Int, var unidade: String, var valor: Double, var ativo: Boolean)

    private class Conta(val id: String, val codigo: String, var nome: String, var nascimento: String,
                        var celular: String, var email: String, var perfil: String, val cadastro: String) {
        var status = "ativo"
        var vencimento: Int? = null
        var aceite = ""
        var hash: ByteArray? = null
        var sal: ByteArray? = null
        var falhas = 0
        var travadoAte: Instant? = null
        var codigoAcesso: String? = null
        var codigoEm: Instant = Instant.EPOCH
        var tentativas = 0
        var prazoId: Int? = null
        var prazoNome = ""
        var assinaturaFim = ""
        var valorMensalidade: Double? = null
        var bloqueioAuto = false
        val pagamentos = mutableListOf<Pagamento>()
    }

    private val trava = Any()
    private val aleatorio = SecureRandom()
    private val contas = mutableListOf<Conta>()
    private val sessoes = mutableMapOf<String, String>()             // token -> id da conta
    private val eventos = mutableMapOf<String, MutableList<JSONObject>>() // id da conta -> eventos
    private val prazos = mutableListOf<Prazo>()
    private val saida = mutableListOf<Email>()
    private var deslocamento: Duration = Duration.ZERO
    private var proximoCodigo = 10001
    private var proximoPrazo = 1

    val caixaDeSaida: List<Email> get() = synchronized(trava) { saida.toList() }
    @Volatile var versao: JSONObject = ler(File(pasta, "version.json"))
    @Volatile var config: JSONObject = ler(File(pasta, "config.json"))

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    /**
     * Unlike a real database clock, the stub's time can be pushed forward. The offset adds up
     * across calls and is never reset.
     */
    fun avancar(d: Duration) = synchronized(trava) { deslocamento = deslocamento.plus(d) }

    fun apontarApp() {
        System.setProperty("agenda.url", url)
        System.setProperty("agenda.chave", chave)
    }

    override fun close() = http.stop(0)

    // ---------- relogio ----------
    private fun agora(): Instant = Instant.now().plus(deslocamento)
    private fun hoje(): LocalDate = LocalDate.ofInstant(agora(), ZoneId.systemDefault())

    // ---------- HTTP ----------
    private fun atender(ex: HttpExchange) {
        try {
            val corpo = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val (st, resposta) = synchronized(trava) {
                responder(ex.requestMethod, ex.requestURI.path, ex.requestHeaders.getFirst("apikey"), corpo)
            }
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            if (resposta == null) ex.sendResponseHeaders(st, -1)
            else {
                val b = resposta.toByteArray(Charsets.UTF_8)
                ex.sendResponseHeaders(st, b.size.toLong())
                ex.responseBody.write(b)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            try {
                val b = msg(t.toString()).toByteArray(Charsets.UTF_8)
                ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(500, b.size.toLong())
                ex.responseBody.write(b)
            } catch (_: Throwable) {}
        } finally {
            ex.close()
        }
    }

    private fun msg(m: String) = JSONObject().put("message", m).toString()

    // devolve (status, corpo); corpo null = sem corpo
    private fun responder(metodo: String, caminho: String, apikey: String?, corpo: String): Pair<Int, String?> {
        // Only this one storage path is served, and only by GET. Supabase's public storage URL
        // serves any object in a public bucket, but here every other file gets a 404.
        if (metodo == "GET" && caminho == "/storage/v1/object/public/agenda-app/version.json") return 200 to versao.toString()
        // RPC is accepted only as POST. PostgREST also lets GET call functions that do not change
        // data, but such a call gets a 404 here.
        if (metodo != "POST" || !caminho.startsWith("/rest/v1/rpc/")) return 404 to msg("nao_encontrado")
        // The apikey header is only matched against the single fixed chave, and no Authorization
        // header is read. Every accepted call therefore runs the same way, whatever role a real
        // Supabase request would carry.
        if (apikey != chave) return 401 to msg("Invalid API key")
        val f = funcoes[caminho.removePrefix("/rest/v1/rpc/")] ?: return 404 to msg("funcao_desconhecida")
        val args = if (corpo.isBlank()) JSONObject()
                   else try { JSONObject(corpo) } catch (_: Exception) { return 400 to msg("json_invalido") }
        return try {
            when (val r = f(args)) {
                null -> 204 to null
                else -> 200 to r.toString()
            }
        } catch (e: Erro) {
            val x = e.extra
            if (x == null) 400 to JSONObject().put("message", e.codigo).put("code", "P0001").toString()
            else 200 to JSONObject().put("erro", e.codigo).also { r -> x.keys().forEach { r.put(it, x.get(it)) } }.toString()
        }
    }

    // ---------- argumentos ----------
    private fun JSONObject.txt(k: String): String = if (isNull(k)) "" else opt(k).toString()
    private fun JSONObject.num(k: String): Double? = txt(k).trim().replace(',', '.').toDoubleOrNull()
    private fun JSONObject.int(k: String): Int? = num(k)?.toInt()
    private fun JSONObject.sim(k: String): Boolean = opt(k).let { it == true || it?.toString() == "true" }
    private fun JSONObject.obj(k: String): JSONObject = when (val v = opt(k)) {
        is JSONObject -> v
        is String -> try { JSONObject(v) } catch (_: Exception) { JSONObject() }
        else -> JSONObject()
    }

    // ---------- regras ----------
    private fun digitos(s: String) = s.filter { it.isDigit() }

    private fun senhaValida(s: String) = s.length == 11 && s.count { it.isLetter() } >= 2 &&
        s.any { it.isUpperCase() } && s.any { it.isLowerCase() } && s.any { !it.isLetterOrDigit() }

    private fun derivar(senha: String, sal: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(senha.toCharArray(), sal, 10000, 256)).encoded

    private fun definirSenha(c: Conta, senha: String) {
        val sal = ByteArray(16).also { aleatorio.nextBytes(it) }
        c.sal = sal
        c.hash = derivar(senha, sal)
    }

    private fun confere(c: Conta, senha: String): Boolean {
        val h = c.hash ?: return false
        return MessageDigest.isEqual(h, derivar(senha, c.sal!!))
    }

    private fun achar(ident: String): Conta? {
        val d = digitos(ident)
        return contas.find { it.codigo == ident.trim() } ?: contas.find { d.isNotEmpty() && it.celular == d }
    }

    private fun conta(id: String) = contas.find { it.id == id } ?: throw Erro("usuario_inexistente")

    private fun prazoAtivo(id: Int?) = prazos.find { it.id == id && it.ativo } ?: throw Erro("prazo_invalido")

    // assinatura vencida bloqueia o usuario comum (uma vez, marcando como automatico)
    private fun bloquearSeVencida(c: Conta) {
        val fim = try { LocalDate.parse(c.assinaturaFim) } catch (_: Exception) { null } ?: return
        if (c.perfil == "usuario" && c.status != "bloqueado" && fim.isBefore(hoje())) {
            c.status = "bloqueado"
            c.bloqueioAuto = true
        }
    }

    // quem chama uma funcao com p_token
    private fun chamador(a: JSONObject, admin: Boolean = false): Conta {
        val c = sessoes[a.txt("p_token")]?.let { id -> contas.find { it.id == id } } ?: throw Erro("sessao_invalida")
        bloquearSeVencida(c)
        if (c.status == "bloqueado") throw Erro("bloqueado", JSONObject().put("usuario", json(c)))
        if (admin && c.perfil != "admin") throw Erro("sem_permissao")
        return c
    }

    private fun conferirCodigo(c: Conta, codigo: String) {
        val atual = c.codigoAcesso ?: throw Erro("sem_codigo")
        if (c.tentativas >= 5) throw Erro("codigo_travado")
        if (agora().isAfter(c.codigoEm.plus(Duration.ofHours(48)))) throw Erro("codigo_vencido")
        if (!atual.equals(codigo.trim(), ignoreCase = true)) {
            c.tentativas++
            if (c.tentativas >= 5) throw Erro("codigo_travado")
            throw Erro("codigo_incorreto", JSONObject().put("restantes", 5 - c.tentativas))
        }
    }

    private fun enviarCodigo(c: Conta) {
        val letras = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val cod = (1..8).map { letras[aleatorio.nextInt(letras.length)] }.joinToString("")
        c.codigoAcesso = cod
        c.tentativas = 0
        c.codigoEm = agora()
        val e = Email(c.email, "Seu código de acesso",
            "Olá, ${c.nome}! Seu código de acesso à Agenda é $cod. Ele vale por 48 horas.", cod)
        saida += e
        println("[ServidorFalso] e-mail para ${e.para}: ${e.assunto} - ${e.texto}")
    }

    private fun novaConta(nome: String, nascimento: String, celular: String, email: String, perfil: String): Conta {
        val c = Conta(UUID.randomUUID().toString(), (proximoCodigo++).toString(), nome, nascimento, celular, email, perfil, hoje().toString())
        contas += c
        return c
    }

    private fun sessao(c: Conta): JSONObject {
        bloquearSeVencida(c)
        val b = ByteArray(32).also { aleatorio.nextBytes(it) }
        val token = b.joinToString("") { "%02x".format(it) }
        sessoes[token] = c.id
        return JSONObject().put("token", token).put("usuario", json(c)).put("config", config)
    }

    private fun salvarEvento(dono: String, ev: JSONObject) {
        val lista = eventos.getOrPut(dono) { mutableListOf() }
        val i = lista.indexOfFirst { it.txt("id") == ev.txt("id") }
        if (i >= 0) lista[i] = ev else lista += ev
    }

    private fun fimDoPrazo(p: Prazo, base: LocalDate): LocalDate =
        (if (p.unidade == "dias") base.plusDays(p.quantidade.toLong()) else base.plusMonths(p.quantidade.toLong())).minusDays(1)

    // ---------- JSON ----------
    private fun json(c: Conta): JSONObject {
        val ult = c.pagamentos.maxByOrNull { it.mes }
        val mesAtual = YearMonth.from(hoje()).toString()
        return JSONObject()
            .put("id", c.id).put("codigo", c.codigo).put("nome", c.nome).put("nascimento", c.nascimento)
            .put("celular", c.celular).put("email", c.email).put("perfil", c.perfil).put("status", c.status)
            .put("vencimento", c.vencimento ?: JSONObject.NULL).put("aceite_versao", c.aceite)
            .put("tem_senha", c.hash != null).put("aguardando_codigo", c.codigoAcesso != null)
            .put("ultimo_pagamento", ult?.let { JSONObject().put("mes", it.mes).put("pago_em", it.pagoEm) } ?: JSONObject.NULL)
            .put("pago_mes_atual", c.pagamentos.any { it.mes == mesAtual })
            .put("cadastro", c.cadastro).put("prazo_id", c.prazoId ?: JSONObject.NULL).put("prazo_nome", c.prazoNome)
            .put("assinatura_fim", c.assinaturaFim).put("valor_mensalidade", c.valorMensalidade ?: JSONObject.NULL)
            .put("bloqueio_automatico", c.bloqueioAuto)
    }

    private fun json(p: Prazo) = JSONObject().put("id", p.id).put("nome", p.nome).put("quantidade", p.quantidade)
        .put("unidade", p.unidade).put("valor", p.valor).put("ativo", p.ativo)

    // ---------- funcoes RPC ----------
    private val funcoes: Map<String, (JSONObject) -> Any?> = mapOf(
        "agenda_estado" to { _ ->
            JSONObject().put("tem_admin", contas.any { it.perfil == "admin" }).put("config", config)
        },
        "agenda_setup_admin" to { a ->
            if (contas.any { it.perfil == "admin" }) throw Erro("ja_configurado")
            val cel = digitos(a.txt("p_celular"))
            if (cel.length < 10) throw Erro("celular_invalido")
            if (!senhaValida(a.txt("p_senha"))) throw Erro("senha_invalida")
            val c = novaConta(a.txt("p_nome").trim(), a.txt("p_nascimento"), cel, a.txt("p_email").trim(), "admin")
            c.aceite = a.txt("p_aceite")
            definirSenha(c, a.txt("p_senha"))
            sessao(c)
        },
        "agenda_login" to { a ->
            val c = achar(a.txt("p_ident")) ?: throw Erro("login_invalido")
            if (c.travadoAte?.isAfter(agora()) == true) throw Erro("login_travado")
            if (c.hash == null) throw Erro("primeiro_acesso")
            if (!confere(c, a.txt("p_senha"))) {
                c.falhas++
                if (c.falhas >= 5) {
                    c.travadoAte = agora().plus(Duration.ofMinutes(15))
                    c.falhas = 0
                    throw Erro("login_travado")
                }
                throw Erro("login_invalido")
            }
            c.falhas = 0
            c.travadoAte = null
            sessao(c)
        },
        "agenda_codigo_validar" to { a ->
            val c = achar(a.txt("p_ident")) ?: throw Erro("login_invalido")
            conferirCodigo(c, a.txt("p_codigo"))
            JSONObject().put("nome", c.nome).put("config", config)
        },
        "agenda_codigo_concluir" to { a ->
            val c = achar(a.txt("p_ident")) ?: throw Erro("login_invalido")
            conferirCodigo(c, a.txt("p_codigo"))
            if (!senhaValida(a.txt("p_senha"))) throw Erro("senha_invalida")
            definirSenha(c, a.txt("p_senha"))
            c.codigoAcesso = null
            c.tentativas = 0
            c.aceite = a.txt("p_aceite")
            c.falhas = 0
            c.travadoAte = null
            sessao(c)
        },
        "agenda_aviso_aceitar" to { a ->
            val c = chamador(a)
            c.aceite = a.txt("p_versao")
            json(c)
        },
        "agenda_sair" to { a ->
            sessoes.remove(a.txt("p_token"))
            null
        },
        "agenda_eventos_listar" to { a ->
            JSONArray(eventos[chamador(a).id].orEmpty())
        },
        "agenda_evento_salvar" to { a ->
            val c = chamador(a)
            val ev = JSONObject(a.obj("p_evento").toString())
            if (ev.txt("id").isBlank()) ev.put("id", UUID.randomUUID().toString())
            salvarEvento(c.id, ev)
            ev
        },
        "agenda_evento_excluir" to { a ->
            val c = chamador(a)
            eventos[c.id]?.removeAll { it.txt("id") == a.txt("p_id") }
            null
        },
        "agenda_adm_usuarios" to { a ->
            chamador(a, admin = true)
            contas.forEach { bloquearSeVencida(it) }
            JSONArray(contas.sortedBy { it.nome.lowercase() }.map { json(it) })
        },
        "agenda_adm_usuario_salvar" to { a ->
            val adm = chamador(a, admin = true)
            val d = a.obj("p_dados")
            val id = d.txt("id").trim()
            val cel = digitos(d.txt("celular"))
            if (cel.length < 10) throw Erro("celular_invalido")
            if (contas.any { it.celular == cel && it.id != id }) throw Erro("celular_em_uso")
            val perfil = if (d.txt("perfil") == "admin") "admin" else "usuario"
            if (id.isNotEmpty()) {
                val c = conta(id)
                c.nome = d.txt("nome").trim(); c.nascimento = d.txt("nascimento"); c.celular = cel
                c.email = d.txt("email").trim(); c.perfil = perfil; c.vencimento = d.int("vencimento")
                json(c)
            } else {
                val pz = d.int("prazo_id")?.let { prazoAtivo(it) }
                val c = novaConta(d.txt("nome").trim(), d.txt("nascimento"), cel, d.txt("email").trim(), perfil)
                c.vencimento = d.int("vencimento")
                if (pz != null) {
                    c.prazoId = pz.id; c.prazoNome = pz.nome; c.valorMensalidade = pz.valor
                    c.assinaturaFim = fimDoPrazo(pz, hoje()).toString()
                    salvarEvento(adm.id, JSONObject().put("id", "fim-${c.id}").put("titulo", "Fim da assinatura de ${c.nome}")
                        .put("tipo", "lembrete").put("data", c.assinaturaFim).put("inicio", "09:00").put("fim", "")
                        .put("antes", 0).put("som", "sino").put("voz", "").put("falar", true).put("repetir", "nao").put("obs", ""))
                }
                enviarCodigo(c)
                json(c)
            }
        },
        "agenda_adm_status" to { a ->
            chamador(a, admin = true)
            val c = conta(a.txt("p_id"))
            when (val s = a.txt("p_status")) {
                "ativo" -> { c.status = s; c.bloqueioAuto = false }
                "bloqueado" -> c.status = s
                else -> throw Erro("status_invalido")
            }
            json(c)
        },
        "agenda_adm_novo_codigo" to { a ->
            chamador(a, admin = true)
            val c = conta(a.txt("p_id"))
            c.hash = null
            c.sal = null
            sessoes.values.removeAll { it == c.id }
            enviarCodigo(c)
            JSONObject().put("email", c.email)
        },
        "agenda_adm_pagar" to { a ->
            chamador(a, admin = true)
            val c = conta(a.txt("p_id"))
            val mes = try { YearMonth.parse(a.txt("p_mes").trim()).toString() } catch (_: Exception) { throw Erro("mes_invalido") }
            c.pagamentos.removeAll { it.mes == mes }
            c.pagamentos += Pagamento(mes, c.valorMensalidade ?: config.optDouble("valor", 0.0), hoje().toString())
            json(c)
        },
        "agenda_adm_renovar" to { a ->
            chamador(a, admin = true)
            val c = conta(a.txt("p_id"))
            val pz = prazoAtivo(a.int("p_prazo_id"))
            val fim = try { LocalDate.parse(a.txt("p_fim").trim()) } catch (_: Exception) { throw Erro("prazo_invalido") }
            c.prazoId = pz.id; c.prazoNome = pz.nome; c.valorMensalidade = pz.valor
            c.assinaturaFim = fim.toString()
            if (c.bloqueioAuto) { c.status = "ativo"; c.bloqueioAuto = false }
            json(c)
        },
        "agenda_adm_prazos" to { a ->
            chamador(a, admin = true)
            JSONArray(prazos.sortedBy { it.id }.map { json(it) })
        },
        "agenda_adm_prazo_salvar" to { a ->
            chamador(a, admin = true)
            val d = a.obj("p_dados")
            val nome = d.txt("nome").trim()
            val qtd = d.int("quantidade") ?: 0
            if (nome.isEmpty() || qtd <= 0) throw Erro("prazo_invalido")
            val p = d.int("id")?.let { id -> prazos.find { it.id == id } ?: throw Erro("prazo_invalido") }
                ?: Prazo(proximoPrazo++, nome, qtd, "meses", 0.0, true).also { prazos += it }
            p.nome = nome; p.quantidade = qtd
            p.unidade = if (d.txt("unidade") == "dias") "dias" else "meses"
            p.valor = d.num("valor") ?: 0.0
            p.ativo = d.sim("ativo")
            json(p)
        },
    )

    // so no fim, depois de tudo inicializado
    init {
        http.createContext("/") { atender(it) }
        http.start()
    }

    private fun ler(f: File): JSONObject {
        require(f.isFile) { "ServidorFalso: arquivo nao encontrado: ${f.absolutePath}" }
        return JSONObject(f.readText())
    }
}
