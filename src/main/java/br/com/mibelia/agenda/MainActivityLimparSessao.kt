package br.com.mibelia.agenda

/** Esquece a sessão local (token, usuário, eventos) e seus alarmes; o tema e o aviso de permissões ficam. */
fun MainActivity.limparSessao() {
    st.limpar()
    usuario = null
    eventos = emptyList()
    usuarios = emptyList()
    Alarmes.reagendar(this)
}
