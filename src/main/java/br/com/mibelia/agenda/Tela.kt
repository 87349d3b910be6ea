/*
 * Declares the enum Tela with twelve constants and no behavior.
 */
package br.com.mibelia.agenda

enum class Tela { CARREGANDO, SETUP, LOGIN, CODIGO, BLOQUEADO, ACEITE, AGENDA, ADMIN, CONFIG, MODO, PRAZOS, APARENCIA }
