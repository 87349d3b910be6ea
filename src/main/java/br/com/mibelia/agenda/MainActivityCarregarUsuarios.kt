package br.com.mibelia.agenda

import org.json.JSONArray
import org.json.JSONObject

fun MainActivity.carregarUsuarios() {
    executar { recarregarUsuarios() }
}

suspend fun MainActivity.recarregarUsuarios() {
    val arr = Api.rpc("agenda_adm_usuarios", JSONObject().put("p_token", st.token)) as JSONArray
    usuarios = (0 until arr.length()).map { Usuario.from(arr.getJSONObject(it)) }
}
