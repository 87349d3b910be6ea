package br.com.mibelia.agenda

import org.json.JSONObject

fun MainActivity.salvarPrazo(d: JSONObject, fechar: () -> Unit) {
    executar {
        Api.rpc("agenda_adm_prazo_salvar", JSONObject().put("p_token", st.token).put("p_dados", d))
        fechar()
        recarregarPrazos()
    }
}
