package br.com.mibelia.agenda

import org.json.JSONObject

fun MainActivity.validarCodigo(ident: String, codigo: String) {
    executar {
        val d = Api.rpc("agenda_codigo_validar", JSONObject()
            .put("p_ident", ident).put("p_codigo", codigo)) as JSONObject
        // Aqui ainda não há entrada: só guarda, na memória da tela de código,
        // quem foi confirmado.
        codIdent = ident; codCodigo = codigo
        codNome = d.optString("nome")
        // Config is replaced only when the reply includes one.
        d.optJSONObject("config")?.let { config = Config.from(it) }
    }
}
