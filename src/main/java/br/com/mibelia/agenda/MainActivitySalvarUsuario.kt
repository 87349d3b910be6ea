package br.com.mibelia.agenda

import org.json.JSONObject

fun MainActivity.salvarUsuario(d: JSONObject, pronto: (Boolean) -> Unit) {
    executar {
        // Sem id é cadastro novo.
        val novo = d.optString("id").isBlank()
        Api.rpc("agenda_adm_usuario_salvar", JSONObject().put("p_token", st.token).put("p_dados", d))
        // This is reached only after the save succeeds; a failed save skips both pronto and the
        // list reload.
        pronto(novo)
        // Cadastro novo com prazo atribuído: recarrega os eventos.
        if (novo && d.optString("prazo_id").isNotBlank()) carregarEventos()
        // The user list is refetched after every successful save.
        recarregarUsuarios()
    }
}
