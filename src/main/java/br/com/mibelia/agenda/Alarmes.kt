package br.com.mibelia.agenda

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/** Em que dias cada evento acontece, e os alarmes do AlarmManager que tocam antes dele. */
object Alarmes {
    /** Se o evento acontece no dia d: nunca antes da data dele, e depois conforme repetir. */
    fun ocorre(e: Evento, d: LocalDate): Boolean {
        val ini = runCatching { LocalDate.parse(e.data) }.getOrNull() ?: return false
        if (d.isBefore(ini)) return false
        return when (e.repetir) {
            "diario" -> true
            "uteis" -> d.dayOfWeek.value <= 5
            "semanal" -> d.dayOfWeek == ini.dayOfWeek
            "mensal" -> d.dayOfMonth == ini.dayOfMonth
            "anual" -> d.dayOfMonth == ini.dayOfMonth && d.month == ini.month
            else -> d == ini
        }
    }

    /** O próximo aviso depois de agora: o início de uma ocorrência menos antes; null se não há mais. */
    fun proximo(e: Evento, agora: LocalDateTime): LocalDateTime? =
        // Ocorrências de dias passados já avisaram; quatro anos cobrem um 29 de fevereiro.
        (0L..1462L).asSequence().map { agora.toLocalDate().plusDays(it) }.filter { ocorre(e, it) }
            .map { it.atStartOfDay().plusMinutes((e.minutos - e.antes).toLong()) }
            .firstOrNull { it.isAfter(agora) }

    /** Agenda a próxima ocorrência de cada evento guardado e cancela os alarmes dos que saíram. */
    fun reagendar(ctx: Context) {
        val st = Store(ctx)
        val agendados = mutableSetOf<String>()
        for (e in st.eventos) {
            val t = proximo(e, LocalDateTime.now()) ?: continue
            agendar(ctx, e, t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), e.id.hashCode())
            agendados += e.id
        }
        val am = (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        for (id in st.agendados - agendados) am.cancel(intencao(ctx, id.hashCode(), null))
        st.agendados = agendados
    }

    /** Toca o mesmo evento de novo daqui a alguns minutos. */
    fun adiar(ctx: Context, e: Evento, minutos: Int) =
        agendar(ctx, e, System.currentTimeMillis() + minutos * 60_000L, ("adiar" + e.id).hashCode())

    private fun agendar(ctx: Context, e: Evento, quando: Long, codigo: Int) {
        val am = (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val pi = intencao(ctx, codigo, e)
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quando, pi)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quando, pi)
    }

    // O alarme inicia o AlarmService com o evento; cancelar basta o mesmo código.
    private fun intencao(ctx: Context, codigo: Int, e: Evento?): PendingIntent =
        PendingIntent.getForegroundService(ctx, codigo,
            Intent(ctx, AlarmService::class.java).putExtra("evento", e?.toJson()?.toString()),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}
