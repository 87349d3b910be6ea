package br.com.mibelia.agenda

import org.json.JSONObject

/** Aceita a versão atual do aviso de privacidade e entra. */
fun MainActivity.aceitarAviso() {
    executar {
        val u = Usuario.from(Api.rpc("agenda_aviso_aceitar", JSONObject()
            .put("p_token", st.token).put("p_versao", config.avisoVersao)) as JSONObject)
        usuario = u
        st.usuario = u
        abrirAgenda()
    }
}
