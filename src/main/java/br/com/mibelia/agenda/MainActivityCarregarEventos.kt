package br.com.mibelia.agenda

import org.json.JSONArray
import org.json.JSONObject

/** Traz os eventos do usuário do servidor. */
suspend fun MainActivity.carregarEventos() {
    val arr = Api.rpc("agenda_eventos_listar", JSONObject().put("p_token", st.token)) as JSONArray
    guardarEventos((0 until arr.length()).map { Evento.from(arr.getJSONObject(it)) })
}

/** Troca a lista, guarda o retrato no aparelho e refaz os alarmes. */
fun MainActivity.guardarEventos(lista: List<Evento>) {
    eventos = lista
    st.eventos = lista
    Alarmes.reagendar(this)
}
