/*
 * Pairs a colour name with its colour value stored as a Long.
 */
package br.com.mibelia.agenda

data class CorTema(val nome: String, val cor: Long)
