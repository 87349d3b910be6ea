package br.com.mibelia.agenda

/** Troca o modo de exibição (agenda, dia, semana, mes) e volta à agenda. */
fun MainActivity.escolherModo(modo: String) {
    modoExibicao = modo
    tela = Tela.AGENDA
}
