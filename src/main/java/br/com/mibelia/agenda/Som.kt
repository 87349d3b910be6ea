package br.com.mibelia.agenda

// opção de som: chave, nome, cor e suas notas
data class Som(val k: String, val nome: String, val cor: Long, val notas: List<Nota>)
