/*
 * Robolectric tests for the alarm path and for the next-alarm calculation. The first test saves an
 * event through the activity, then feeds the scheduled PendingIntent to a service built with
 * Robolectric, as AlarmManager would. It checks the notification, the sound and the voice, then
 * handles Adiar and Dispensar by passing the intents that AlarmActivity starts back to the same or
 * a new service. The state shared by these steps is AlarmService.atual, the private AudioTrack in
 * Sons and the last TextToSpeech instance. The second test checks Alarmes.proximo for each
 * repetition rule, including the lead time.
 */
package br.com.mibelia.agenda

import android.app.AlarmManager
import android.app.NotificationManager
import android.media.AudioTrack
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.onNodeWithText
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/** O alarme: agendado na hora certa, toca som e voz em tela cheia; Adiar 5 min e Dispensar. */
class AlarmeTest : ComApp() {
    /**
     * Epoch milliseconds in the device time zone, the unit of AlarmManager trigger times.
     */
    private fun ms(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /**
     * Reads the private static field "atual" of Sons by reflection; null means nothing is playing.
     */
    private val tocando get() = Sons::class.java.getDeclaredField("atual").apply { isAccessible = true }.get(null) as AudioTrack?

    /** O AlarmManager dispara: o serviço começa com o evento guardado no alarme. */
    private fun disparar(alarme: org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm) =
        Robolectric.buildService(AlarmService::class.java, shadowOf(alarme.operation).savedIntent).create().startCommand(0, 1)

    @Test fun alarmeTocaSomEVozAdiaEDispensa() {
        ShadowTextToSpeech.addLanguageAvailability(Locale("pt", "BR"))
        guardar(admin())
        Store(ctx).avisoPermissoesVisto = true
        abrir()
        // Twenty minutes ahead, with seconds removed, so the start time fits in the "HH:mm" format
        // exactly.
        val inicio = agora().plusMinutes(20).withSecond(0).withNano(0)
        val ev = Evento("a1", "Tomar remédio", data = inicio.toLocalDate().toString(),
            inicio = "%02d:%02d".format(inicio.hour, inicio.minute), antes = 10, som = "gota", voz = "grave")
        a.salvarEvento(ev) {}; esperar()
        val am = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val alarme = am.peekNextScheduledAlarm()!!
        // antes = 10 makes the alarm trigger ten minutes before the start, i.e. about ten minutes
        // from now.
        assertEquals(ms(inicio.minusMinutes(10)), alarme.triggerAtTime)
        // The alarm targets a foreground service rather than a broadcast.
        assertTrue(shadowOf(alarme.operation).isForegroundService)

        val servico = disparar(alarme)
        assertEquals(ev, AlarmService.atual)
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        val aviso = nm.allNotifications.single()
        assertEquals(AlarmActivity::class.java.name, shadowOf(aviso.fullScreenIntent).savedIntent.component!!.className)
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tocando!!.playState)
        // O som acaba antes de a voz ficar pronta: ela fala assim que fica.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertNull(voz.lastSpokenText)
        voz.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Tomar remédio", voz.lastSpokenText)

        val tela = Robolectric.buildActivity(AlarmActivity::class.java).setup()
        ui.onNodeWithText("Tomar remédio").assertExists()
        ver("Compromisso às ${ev.inicio}")
        clicar("Adiar 5 min")
        assertTrue(tela.get().isFinishing)
        tela.pause().stop().destroy()
        // Adiar finishes the activity and starts the service with the intent that the second
        // startCommand then delivers.
        val adiar = shadowOf(ctx).nextStartedService
        val antes = System.currentTimeMillis()
        servico.withIntent(adiar).startCommand(0, 2)
        assertNull(AlarmService.atual)
        assertNull(tocando)
        assertTrue(nm.allNotifications.isEmpty())
        // The snooze is the only alarm earlier than the original one, which stays ten minutes
        // ahead.
        val soneca = am.scheduledAlarms.single { it.triggerAtTime < alarme.triggerAtTime }
        // Five minutes from the moment of snoozing, within one second either way to allow for
        // elapsed time.
        assertTrue(soneca.triggerAtTime - antes in 299_000L..301_000L)
        assertEquals(ev, Evento.from(org.json.JSONObject(shadowOf(soneca.operation).savedIntent.getStringExtra("evento")!!)))

        // Na soneca, Dispensar para o som e a voz.
        disparar(soneca)
        Robolectric.buildActivity(AlarmActivity::class.java).setup()
        clicar("Dispensar")
        // Dispensar starts the service with its own intent. Handling it clears the current event,
        // stops the sound and stops the voice.
        Robolectric.buildService(AlarmService::class.java, shadowOf(ctx).nextStartedService).create().startCommand(0, 3)
        assertNull(AlarmService.atual)
        assertNull(tocando)
        assertTrue(voz.isStopped)
    }

    @Test fun proximoAvisoPorRepeticao() {
        val seg = LocalDate.of(2026, 3, 2)   // uma segunda-feira
        fun ev(rep: String, data: LocalDate = seg, inicio: String = "09:00", antes: Int = 0) =
            Evento("x", "t", data = data.toString(), inicio = inicio, antes = antes, repetir = rep)
        val agora = seg.atTime(10, 0)   // depois das 9h de segunda
        // A one-off event whose time has passed gets no further alarm.
        assertNull(Alarmes.proximo(ev("nao"), agora))
        assertEquals(seg.plusDays(1).atTime(9, 0), Alarmes.proximo(ev("diario"), agora))
        // From Friday after 9:00, "uteis" skips the weekend and returns the next Monday.
        assertEquals(seg.plusDays(7).atTime(9, 0), Alarmes.proximo(ev("uteis"), seg.plusDays(4).atTime(10, 0)))
        assertEquals(seg.plusDays(7).atTime(9, 0), Alarmes.proximo(ev("semanal"), agora))
        assertEquals(seg.plusMonths(1).atTime(9, 0), Alarmes.proximo(ev("mensal"), agora))
        assertEquals(seg.plusYears(1).atTime(9, 0), Alarmes.proximo(ev("anual"), agora))
        // An annual event on 29 February 2024 skips the years without that day and returns
        // 2028-02-29.
        assertEquals(LocalDate.of(2028, 2, 29).atTime(9, 0), Alarmes.proximo(ev("anual", LocalDate.of(2024, 2, 29)), agora))
        // Ainda hoje, e com antes: uma hora antes; um dia antes cai na véspera; 00:10 com 30 min avisa às 23:40 da véspera.
        assertEquals(seg.atTime(11, 0), Alarmes.proximo(ev("nao", inicio = "12:00", antes = 60), agora))
        // A lead of 1440 minutes moves the alarm for Wednesday at 12:00 to Tuesday at 12:00.
        assertEquals(seg.plusDays(1).atTime(12, 0), Alarmes.proximo(ev("nao", seg.plusDays(2), "12:00", 1440), agora))
        assertEquals(seg.minusDays(1).atTime(23, 40), Alarmes.proximo(ev("nao", inicio = "00:10", antes = 30), seg.minusDays(1).atTime(20, 0)))
    }
}
