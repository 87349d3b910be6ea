package br.com.mibelia.agenda

import java.time.LocalDate

import org.json.JSONObject

// Prazo com duração em dias ou meses
data class Prazo(
    val id: Int, val nome: String, val quantidade: Int, val unidade: String, val valor: Double, val ativo: Boolean
) {
    val duracao: String get() {
        val un = if (unidade == "dias") (if (quantidade == 1) "dia" else "dias") else (if (quantidade == 1) "mês" else "meses")
        return "$quantidade $un"
    }

    // vencimento proposto: continua do dia seguinte ao vencimento atual se ainda não passou;
    // senão (inválido ou vencido) conta a partir de hoje
    fun fim(fimAtual: String): java.time.LocalDate {
        val fim = try { java.time.LocalDate.parse(fimAtual) } catch (_: Throwable) { null }
        // A current end that hasn't passed continues from the next day, so no day is lost or
        // counted twice.
        val base = if (fim == null || fim.isBefore(hoje())) hoje() else fim.plusDays(1)
        // Subtracting one day makes the period inclusive: 1 month starting on the 10th ends on the
        // 9th of the next month.
        return (if (unidade == "dias") base.plusDays(quantidade.toLong()) else base.plusMonths(quantidade.toLong())).minusDays(1)
    }

    companion object {
        fun from(o: JSONObject) = Prazo(
            id = o.optInt("id"), nome = o.optString("nome"), quantidade = o.optInt("quantidade", 1),
            unidade = o.optString("unidade", "meses"), valor = o.optDouble("valor", 0.0), ativo = o.optBoolean("ativo", true)
        )
    }
}
