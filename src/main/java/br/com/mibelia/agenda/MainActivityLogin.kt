package br.com.mibelia.agenda

import org.json.JSONObject

/** Entra pelo celular ou código de usuário e a senha. */
fun MainActivity.login(ident: String, senha: String) {
    executar {
        aposEntrar(Api.rpc("agenda_login", JSONObject().put("p_ident", ident).put("p_senha", senha)) as JSONObject)
    }
}
