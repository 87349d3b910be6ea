package br.com.mibelia.agenda

import org.json.JSONArray
import org.json.JSONObject

fun MainActivity.carregarPrazos() {
    executar { recarregarPrazos() }
}

suspend fun MainActivity.recarregarPrazos() {
    val arr = Api.rpc("agenda_adm_prazos", JSONObject().put("p_token", st.token)) as JSONArray
    prazos = (0 until arr.length()).map { Prazo.from(arr.getJSONObject(it)) }
}
