/*
 * Keeps session data in a private SharedPreferences file, as plain values, JSON strings and a
 * string set. Each property reads or writes its key on every access, with nothing cached, and
 * apply makes writes asynchronous. usuario and usuarioRaw share the "usuario" key.
 */
package br.com.mibelia.agenda

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Persistência local da sessão: token + usuário + snapshot dos eventos */
class Store(ctx: Context) {
  /**
   * Uses the application context so no Activity is retained.
   */
  private val p = ctx.applicationContext.getSharedPreferences("agenda", Context.MODE_PRIVATE)

  var token: String?
    get() = p.getString("token", null)
    set(v) { p.edit().putString("token", v).apply() }

  /**
   * Unparseable JSON reads as null. Setting null stores a null string, which removes the key.
   */
  var usuario: Usuario?
    get() = p.getString("usuario", null)?.let { runCatching { Usuario.from(JSONObject(it)) }.getOrNull() }
    set(v) { p.edit().putString("usuario", v?.let { usuarioJson(it).toString() }).apply() }

  /** Versão crua do usuário salvo */
  var usuarioRaw: JSONObject?
    get() = p.getString("usuario", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
    set(v) { p.edit().putString("usuario", v?.toString()).apply() }

  var config: Config
    get() = Config.from(p.getString("config", null)?.let { runCatching { JSONObject(it) }.getOrNull() })
    set(v) {
      // These key names must match the ones Config.from reads.
      p.edit().putString("config", JSONObject().put("valor", v.valor).put("pix", v.pix)
        .put("recebedor", v.recebedor).put("resp", v.resp).put("contato", v.contato)
        .put("aviso_versao", v.avisoVersao).toString()).apply()
    }

  var eventos: List<Evento>
    get() = p.getString("eventos", null)?.let {
      // Parsing is all-or-nothing: one malformed event makes the getter return an empty list.
      runCatching {
        val a = JSONArray(it); (0 until a.length()).map { i -> Evento.from(a.getJSONObject(i)) }
      }.getOrNull()
    } ?: emptyList()
    set(v) { p.edit().putString("eventos", JSONArray(v.map { e -> e.toJson() }).toString()).apply() }

  /** IDs com alarme já agendado */
  var agendados: Set<String>
    get() = p.getStringSet("agendados", emptySet()) ?: emptySet()
    set(v) { p.edit().putStringSet("agendados", v).apply() }

  /** Se o aviso de permissões já foi mostrado */
  var avisoPermissoesVisto: Boolean
    get() = p.getBoolean("perm_visto", false)
    set(v) { p.edit().putBoolean("perm_visto", v).apply() }

  /**
   * Only the session keys are removed. config, agendados and perm_visto survive logout.
   */
  fun limpar() { p.edit().remove("token").remove("usuario").remove("eventos").apply() }

  /**
   * Nullable fields are written as JSONObject.NULL, so their keys stay present for Usuario.from.
   */
  private fun usuarioJson(u: Usuario) = JSONObject().put("id", u.id).put("codigo", u.codigo)
    .put("nome", u.nome).put("nascimento", u.nascimento).put("celular", u.celular)
    .put("email", u.email).put("perfil", u.perfil).put("status", u.status)
    .put("vencimento", u.vencimento ?: JSONObject.NULL).put("aceite_versao", u.aceiteVersao)
    .put("tem_senha", u.temSenha).put("assinatura_fim", u.assinaturaFim)
    .put("valor_mensalidade", u.valorMensalidade ?: JSONObject.NULL).put("bloqueio_automatico", u.bloqueioAutomatico)
}
