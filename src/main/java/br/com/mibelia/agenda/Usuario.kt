/*
 * Builds an immutable user record from a server JSON object, mapping snake_case keys to Kotlin
 * properties with fallbacks for absent fields. The companion factory reads the object, including a
 * nested last-payment object, and two computed properties derive the admin flag and first name
 * from stored fields.
 */
package br.com.mibelia.agenda

import org.json.JSONObject

/** Usuário lido de um JSONObject. */
data class Usuario(
    val id: String,
    val codigo: String,
    val nome: String,
    val nascimento: String,
    val celular: String,
    val email: String,
    val perfil: String,          // admin | usuario
    val status: String,
    val vencimento: Int?,
    val aceiteVersao: String,
    val temSenha: Boolean,
    val aguardandoCodigo: Boolean = false,
    val ultimoMes: String = "",
    val ultimoPagoEm: String = "",
    val pagoMesAtual: Boolean = false,
    val cadastro: String = "",
    val prazoId: Int? = null,
    val prazoNome: String = "",
    val assinaturaFim: String = "",
    val valorMensalidade: Double? = null,
    val bloqueioAutomatico: Boolean = false,
) {
    /**
     * Exact, case-sensitive match, so the default "usuario" or any other value counts as
     * non-admin.
     */
    val admin get() = perfil == "admin"
    /**
     * Trims, then splits on single spaces and takes the first piece, so " Ana Maria " gives "Ana".
     */
    val primeiroNome get() = nome.trim().split(" ").firstOrNull() ?: nome

    companion object {
        fun from(o: JSONObject): Usuario {
            // The nested payment object may be absent, and then ultimoMes and ultimoPagoEm become
            // empty strings.
            val ult = o.optJSONObject("ultimo_pagamento")
            // In org.json, isNull is true for a missing key or JSON null, so vencimento is null
            // then; optInt gives 0 for non-numeric values, and optBoolean fields default to false.
            return Usuario(
                id = o.optString("id"),
                codigo = o.optString("codigo"),
                nome = o.optString("nome"),
                nascimento = o.optStr("nascimento"),
                celular = o.optStr("celular"),
                email = o.optStr("email"),
                perfil = o.optString("perfil", "usuario"),
                status = o.optString("status", "ativo"),
                vencimento = if (o.isNull("vencimento")) null else o.optInt("vencimento"),
                aceiteVersao = o.optStr("aceite_versao"),
                temSenha = o.optBoolean("tem_senha"),
                aguardandoCodigo = o.optBoolean("aguardando_codigo"),
                ultimoMes = ult?.optStr("mes") ?: "",
                ultimoPagoEm = ult?.optStr("pago_em") ?: "",
                pagoMesAtual = o.optBoolean("pago_mes_atual"),
                cadastro = o.optStr("cadastro"),
                prazoId = if (o.isNull("prazo_id") || !o.has("prazo_id")) null else o.optInt("prazo_id"),
                prazoNome = o.optStr("prazo_nome"),
                assinaturaFim = o.optStr("assinatura_fim"),
                valorMensalidade = if (o.isNull("valor_mensalidade") || !o.has("valor_mensalidade")) null else o.optDouble("valor_mensalidade"),
                bloqueioAutomatico = o.optBoolean("bloqueio_automatico"),
            )
        }
    }
}
