package br.com.mibelia.agenda

import org.json.JSONObject

fun MainActivity.excluirEvento(ev: Evento, fechar: () -> Unit) {
    executar {
        Api.rpc("agenda_evento_excluir", JSONObject().put("p_token", st.token).put("p_id", ev.id))
        guardarEventos(eventos.filter { it.id != ev.id })
        fechar()
    }
}
