package br.com.mibelia.agenda

import org.json.JSONObject

fun MainActivity.salvarEvento(ev: Evento, fechar: () -> Unit) {
    executar {
        Api.rpc("agenda_evento_salvar", JSONObject().put("p_token", st.token).put("p_evento", ev.toJson()))
        guardarEventos(eventos.filter { it.id != ev.id } + ev)
        fechar()
    }
}
