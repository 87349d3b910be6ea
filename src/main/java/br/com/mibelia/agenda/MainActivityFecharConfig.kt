package br.com.mibelia.agenda

/** Volta das Configurações à tela de onde foram abertas. */
fun MainActivity.fecharConfig() {
    tela = origemConfig
}
