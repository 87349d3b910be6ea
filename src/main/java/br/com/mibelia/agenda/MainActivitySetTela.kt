package br.com.mibelia.agenda

fun MainActivity.setTela(t: Tela) {
    tela = t
}
