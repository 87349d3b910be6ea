/*
 * Sends the admin setup form to the server inside executar and, when it succeeds, passes the
 * returned object to aposEntrar.
 */
package br.com.mibelia.agenda

import org.json.JSONObject

fun MainActivity.setupAdmin(nome: String, nasc: String,
        cel: String, email: String, senha: String) {
    executar {
        // A reply that is not a JSONObject fails the cast, and executar shows the error instead of
        // entering.
        val r = Api.rpc("agenda_setup_admin", JSONObject()
            .put("p_nome", nome).put("p_nascimento", nasc)
            .put("p_celular", cel).put("p_email", email)
            .put("p_senha", senha).put("p_aceite", config.avisoVersao)
        ) as JSONObject
        aposEntrar(r)
    }
}
