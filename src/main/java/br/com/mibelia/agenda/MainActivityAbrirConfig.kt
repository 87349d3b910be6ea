package br.com.mibelia.agenda

/** Abre as Configurações, lembrando a tela de onde vieram. */
fun MainActivity.abrirConfig() {
    origemConfig = tela
    tela = Tela.CONFIG
}
