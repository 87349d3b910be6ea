package br.com.mibelia.agenda

import org.json.JSONObject

/** Cria a senha com o código já confirmado, aceitando o aviso de privacidade, e entra. */
fun MainActivity.concluirCodigo(senha: String) {
    executar {
        aposEntrar(Api.rpc("agenda_codigo_concluir", JSONObject()
            .put("p_ident", codIdent).put("p_codigo", codCodigo)
            .put("p_senha", senha).put("p_aceite", config.avisoVersao)) as JSONObject)
    }
}
