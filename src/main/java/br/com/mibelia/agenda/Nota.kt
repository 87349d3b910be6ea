package br.com.mibelia.agenda

/** Um tom: frequência, tempos, forma de onda e volume. */
data class Nota(
    /** Frequência (Hz). */
    val f: Double,
    /** Tempo de ataque. */
    val at: Double,
    /** Duração. */
    val d: Double,
    /** Tipo da onda. */
    val onda: String,
    /** Volume. */
    val v: Double,
    /** Frequência final (Hz). */
    val f2: Double = 0.0,
)
