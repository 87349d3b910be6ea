package br.com.mibelia.agenda

import org.json.JSONObject

/** Guarda a sessão que o servidor devolveu e entra: um aviso de privacidade novo vem antes da agenda. */
suspend fun MainActivity.aposEntrar(r: JSONObject) {
    st.token = r.getString("token")
    val u = Usuario.from(r.getJSONObject("usuario"))
    usuario = u
    st.usuario = u
    r.optJSONObject("config")?.let { config = Config.from(it); st.config = config }
    Sincronizar.agendar(this)
    if (u.aceiteVersao != config.avisoVersao) tela = Tela.ACEITE else abrirAgenda()
}

/** Traz os eventos e mostra a agenda. */
suspend fun MainActivity.abrirAgenda() {
    carregarEventos()
    tela = Tela.AGENDA
    conferirPermissoes()
}
