/*
 * Robolectric tests for the agenda screen: its four display modes, the event form, sound and
 * dictation, the permissions banner, the Sincronizar worker, and the pure helpers for recurrence,
 * times, formats and Evento JSON. Screen tests first save events on the server under a new admin
 * session with naAgenda, then open the app. Results are compared with the server (lista), the
 * activity's lists and the local Store. The shadows of AlarmManager, TextToSpeech, the activity
 * and the context stand in for system effects such as scheduled alarms, started services and
 * activities, and requested permissions.
 */
package br.com.mibelia.agenda

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.*
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.speech.RecognizerIntent.*
import android.speech.tts.TextToSpeech.SUCCESS
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import androidx.lifecycle.Lifecycle.State.*
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.lang.reflect.Proxy
import java.time.*
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.*

/** A agenda e seus modos, o formulário de evento, som, ditado, permissões e sincronização. */
class AgendaTest : ComApp() {
    private val d = hoje()
    private val amanha = d.plusDays(1)
    private val texto = "Texto do aviso (é o que a voz vai falar)"
    // A new Store is built on each read.
    private val st get() = Store(ctx)
    private fun ev(t: String, dia: LocalDate, ini: String, fim: String = "", rep: String = "nao") =
        Evento("", t, data = "$dia", inicio = ini, fim = fim, repetir = rep)
    private fun tok(s: JSONObject) = JSONObject().put("p_token", s.getString("token"))
    // Decodes each server event with Evento.from so it can be compared with a.eventos and Store
    // contents.
    private fun lista(s: JSONObject) = (rpc("agenda_eventos_listar", tok(s)) as JSONArray).let { List(it.length()) { i -> Evento.from(it.getJSONObject(i)) } }
    // The events are on the server before the app first opens. The permissions flag is set so the
    // notice is marked as seen.
    private fun naAgenda(vararg evs: Evento) = admin().also { s ->
        evs.forEach { rpc("agenda_evento_salvar", tok(s).put("p_evento", it.toJson())) }
        guardar(s); st.avisoPermissoesVisto = true; abrir()
    }
    private fun ha(t: String) = assertTrue(t, tem(t))
    // Sets the mode on the activity directly, without the menu, and waits for recomposition.
    private fun modo(m: String) { a.modoExibicao = m; ui.waitForIdle() }
    private fun voltar() { a.onBackPressedDispatcher.onBackPressed(); ui.waitForIdle() }
    // Counts every node whose text contains t, not only exact matches.
    private fun conta(t: String) = ui.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().size
    private fun caixa(t: String) = ui.onNodeWithText(t).fetchSemanticsNode().boundsInRoot
    // O alto da célula do mês (o número), não um chip.
    private fun abrirDia(n: String) = ui.onNodeWithText(n).performScrollTo().performTouchInput { click(topCenter + Offset(0f, 12f)) }
    // Builds the prefix of the week header: the Monday of x's week, as day number and MESES entry,
    // followed by an en dash. For Wednesday 6 March 2024 it starts with 4.
    private fun semana(x: LocalDate) = x.with(DayOfWeek.MONDAY).let { "${it.dayOfMonth} ${MESES[it.monthValue - 1]} – " }

    @Test fun quatroModosMostramCadaEventoEmTodosOsSeusDias() {
        naAgenda(ev("Remédio", d.minusDays(10), "08:00", "08:30", "diario"), ev("Reunião", d, "09:00", "10:00", "semanal"),
            ev("Dentista", d, "09:30", "10:30"), ev("Almoço", d, "12:00", "13:00"))
        // Agenda: uma semana depois, o diário e o semanal; cabeçalho no dia 1; "Hoje" volta.
        val rolar = ui.onNode(hasScrollToIndexAction())
        // Today sits at list index 36500, so 36507 is one week ahead. On that day the daily
        // Remédio and the weekly Reunião occur, but the one-off Dentista does not.
        rolar.performScrollToIndex(36507)
        ha("08:00  Remédio"); ver("09:00  Reunião"); assertFalse(tem("Dentista"))
        val um = d.plusMonths(1).withDayOfMonth(1)
        rolar.performScrollToIndex(36500 + (um.toEpochDay() - d.toEpochDay()).toInt())
        // After scrolling to the 1st of next month, exactly two texts contain that month and year.
        assertEquals(2, conta("${capital(MESES_NOME[um.monthValue - 1])} de ${um.year}"))
        clicar("Hoje"); ver("09:30  Dentista")
        modo("dia"); ver(rotuloDia(d)); ver("Dentista")
        clicar("▶"); ver(rotuloDia(amanha)); ha("Remédio"); assertFalse(tem("Dentista"))
        // Semana: o diário nos sete dias, os sobrepostos lado a lado.
        modo("semana"); clicar("Hoje"); ver(semana(d))
        assertEquals(7, conta("Remédio")); assertEquals(1, conta("Reunião"))
        val r = caixa("Reunião"); val t = caixa("Dentista")
        // Reunião (09:00–10:00) and Dentista (09:30–10:30) overlap, so Dentista sits to the right
        // of Reunião and lower, because it starts later.
        assertTrue(t.left >= r.right && t.top > r.top)
        // Mês: três chips e "+1"; mês e ano escolhidos; um dia abre a grade até Fechar ou voltar.
        modo("mes"); ver("+1"); assertFalse(tem("Almoço")); assertTrue(conta("Remédio") >= 11)
        // Chooses a month other than the current one: February in January, otherwise January.
        val m = if (d.monthValue == 1) 2 else 1
        clicar("${d.monthValue}/${d.year}"); clicar(capital(MESES_NOME[m - 1])); clicar("$m/${d.year}"); clicar("Ano"); clicar("${d.year + 1}")
        val dia = rotuloDia(LocalDate.of(d.year + 1, m, 15))
        abrirDia("15"); ver(dia); clicar("Fechar")
        ver("$m/${d.year + 1}"); assertFalse(tem(dia))
        abrirDia("15"); ver(dia); voltar()
        ver("$m/${d.year + 1}"); assertFalse(tem("Fechar"))
    }

    @Test fun menuEscolheOModoEVoltarRetornaAAgenda() {
        naAgenda()
        clicar("☰"); clicar("Modo de exibição"); clicar("Semana")
        // Choosing a mode from the menu returns to the agenda screen. Going back from the mode
        // menu also returns there, with the chosen mode kept.
        assertEquals(Tela.AGENDA, a.tela); ver(semana(d))
        clicar("☰"); clicar("Modo de exibição"); ui.waitForIdle(); voltar()
        assertEquals(Tela.AGENDA, a.tela); ver(semana(d))
    }

    @Test fun botaoEventoCriaNaHoraAtualSalvaEFecha() {
        val s = naAgenda()
        // The hour is read before the clicks and again after the save, so the check still passes
        // if the hour changes in between. A new event starts on the hour.
        val h = agora().hour
        clicar("Evento"); clicar("Salvar"); ver("Escreva o texto do aviso.")
        // An empty text is refused in the form, so nothing reaches the server.
        assertEquals(0, lista(s).size)
        escrever(texto, "Pagar a conta"); clicar("Salvar"); esperar()
        assertFalse(tem("Novo compromisso"))
        val e = st.eventos.single()
        assertTrue(e.inicio, e.inicio in setOf("%02d:00".format(h), "%02d:00".format(agora().hour)) && e.data == "$d")
        assertEquals(listOf(e), a.eventos); assertEquals(listOf(e), lista(s))
        ver("${e.inicio}  Pagar a conta")
    }

    @Test fun diaHorarioEChipAbremOFormCertoESemanaEMesSoVoltamAHoje() {
        val s = naAgenda(ev("Consulta", amanha, "15:00", "16:00", "semanal").copy(antes = 60, falar = false, obs = "Levar exames"))
        val o = lista(s)[0]
        // Clicking 30 px right of the left edge of the first node with tomorrow's day number opens
        // a new form for that date, not the event.
        ui.onAllNodesWithText("${amanha.dayOfMonth}")[0].performTouchInput { click(centerLeft + Offset(30f, 0f)) }
        ver("Novo compromisso"); ver(fData("$amanha")); clicar("‹  Cancelar")
        clicar("15:00  Consulta"); ver("Editar")
        escrever(texto, "Consulta médica"); clicar("Salvar"); esperar()
        assertEquals(listOf(o.copy(titulo = "Consulta médica")), lista(s))
        // Um horário da grade: o dia e a hora; o alarme fica 30 min antes.
        modo("dia"); clicar("▶")
        val r = caixa("08:00"); val px = a.resources.displayMetrics.density
        // density converts dp to pixels. The tap lands right of and below the 08:00 label, in
        // tomorrow's grid after ▶, and creates an 08:00–09:00 event.
        ui.onRoot().performTouchInput { click(Offset(r.right + 30 * px, r.bottom + 20 * px)) }
        escrever(texto, "Exame"); clicar("Salvar"); esperar()
        val e = a.eventos.single { it.titulo == "Exame" }
        assertEquals(listOf("$amanha", "08:00", "09:00"), listOf(e.data, e.inicio, e.fim))
        // Epoch milliseconds of 07:30 tomorrow in the device time zone, the unit used by the
        // shadow alarms' triggerAtTime.
        val quando = amanha.atTime(7, 30).atZone(ZoneId.systemDefault()).toEpochSecond() * 1000
        assertTrue(shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.any { it.triggerAtTime == quando })
        // In week and month modes, after moving away, the Evento button only returns to the
        // current period and opens no form.
        modo("semana"); clicar("▶"); clicar("▶"); assertFalse(tem(semana(d)))
        clicar("Evento"); ver(semana(d)); assertFalse(tem("Novo compromisso"))
        modo("mes"); clicar("▶"); clicar("Evento"); ver("${d.monthValue}/${d.year}"); assertFalse(tem("Novo compromisso"))
    }

    @Test fun excluirPedeConfirmacaoEApagaNoServidorENoAparelho() {
        val s = naAgenda(ev("Dentista", amanha, "09:30", "10:30"))
        // st.agendados holds the ids of events whose alarms are scheduled.
        assertEquals(1, st.agendados.size)
        clicar("09:30  Dentista"); clicar("Excluir")
        ver("Excluir evento?"); clicar("Cancelar")
        assertEquals(1, lista(s).size)
        // The dialog's confirm button also reads "Excluir", so onLast picks the last of the
        // matching nodes.
        clicar("Excluir"); ui.onAllNodesWithText("Excluir").onLast().performClick(); esperar()
        assertTrue(lista(s).isEmpty() && a.eventos.isEmpty() && st.eventos.isEmpty() && st.agendados.isEmpty())
        assertFalse(tem("Dentista"))
    }

    @Test fun somAoEscolherTestarDitarEAvisoDeVoz() {
        // SombraFaixa.ouvidos records each sound played and is cleared so counts start at zero.
        val ouvidos = SombraFaixa.ouvidos.apply { clear() }
        val semVoz = "A voz em português não está instalada"
        naAgenda(ev("Remédio", d, "08:00"))
        clicar("08:00  Remédio"); ver(semVoz)
        clicar("Sino  ▾"); clicar("Harpa"); assertEquals(1, ouvidos.size)
        // The 🔊 replay must play exactly the same data as the sound played when the choice was
        // made.
        clicar("🔊"); assertEquals(2, ouvidos.size); assertArrayEquals(ouvidos[0], ouvidos[1])
        clicar("Testar")
        // Testar starts AlarmService with the event serialized in the "evento" extra, carrying the
        // chosen sound.
        val i = shadowOf(ctx).nextStartedService
        val e = Evento.from(JSONObject(i.getStringExtra("evento")!!))
        assertEquals(listOf(AlarmService::class.java.name, "Remédio", "harpa"), listOf(i.component!!.className, e.titulo, e.som))
        clicar("🎤 Ditar")
        val p = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(ACTION_RECOGNIZE_SPEECH to "pt-BR", p.action to p.getStringExtra(EXTRA_LANGUAGE))
        // The recognizer's first result is appended to the text after a space.
        shadowOf(a).receiveResult(p, Activity.RESULT_OK, Intent().putExtra(EXTRA_RESULTS, arrayListOf("às oito")))
        ver("Remédio às oito")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener
        // Initialization succeeds but pt-BR is not available, so the warning stays. Once pt-BR is
        // added, a second onInit removes it.
        tts.onInit(SUCCESS); ver(semVoz)
        ShadowTextToSpeech.addLanguageAvailability(Locale("pt", "BR"))
        tts.onInit(SUCCESS); ui.waitForIdle(); assertFalse(tem(semVoz))
    }

    @Test fun faixaDePermissoesSeusBotoesEOAvisoUnico() {
        guardar(admin()); abrir()
        // OK hides the banner's explanation and saves avisoPermissoesVisto.
        clicar("OK"); assertFalse(tem("Para os avisos tocarem")); assertTrue(st.avisoPermissoesVisto)
        clicar("🔔 Permitir notificações")
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions)
        for ((b, acao) in listOf("🖥 Aviso com tela cheia" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                "⚡ Deixar sem restrição de bateria" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
            clicar(b)
            shadowOf(a).nextStartedActivity.let { assertEquals(acao to "package:${ctx.packageName}", it.action to it.dataString) }
        }
        // Grants the permission in the shadow and calls the result callback directly, so the
        // notifications button goes away while the other items remain.
        shadowOf(ctx).grantPermissions(POST_NOTIFICATIONS); a.onRequestPermissionsResult(1, arrayOf(), intArrayOf()); ui.waitForIdle()
        assertFalse(tem("Permitir notificações")); ver("Aviso com tela cheia")
        retomar(); assertFalse(tem("Para os avisos tocarem"))
        // Tela cheia e bateria liberadas no sistema: de volta ao app, a faixa some.
        val nm = NotificationManager::class.java; val orig = getStaticField<Any>(nm, "sService")
        try {
            setStaticField(nm, "sService", Proxy.newProxyInstance(nm.classLoader, orig.javaClass.interfaces) { _, f, x ->
                if (f.name == "canUseFullScreenIntent") true else f.invoke(orig, *(x ?: arrayOf())) })
            shadowOf(ctx.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(ctx.packageName, true)
            retomar(); assertFalse(tem("libere:"))
        } finally { setStaticField(nm, "sService", orig) }
    }

    // Pauses and resumes the activity so the banner is built again from the current system state.
    private fun retomar() = cena!!.run { moveToState(STARTED); moveToState(RESUMED); ui.waitForIdle() }

    // Runs the worker's doWork synchronously, without WorkManager scheduling it.
    private fun sincronizar() = runBlocking { TestListenableWorkerBuilder<Sincronizar>(ctx).build().doWork() }

    @Test fun entrarAgendaASincronizacaoQueTrazOsEventos() {
        rpc("agenda_evento_salvar", tok(admin()).put("p_evento", ev("Vacina", amanha, "10:00").toJson()))
        abrir(); entrarPelaTela("11987654321", "Senha@12345")
        // Logging in enqueues the unique "sincronizar" work. It must still be pending and repeat
        // every hour (3 600 000 ms).
        WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("sincronizar").get().single().let {
            assertFalse(it.state.isFinished); assertEquals(3_600_000L, it.periodicityInfo!!.repeatIntervalMillis) }
        st.eventos = emptyList(); st.agendados = emptySet()
        assertEquals(Result.success(), sincronizar())
        // The worker refills the local events from the server and schedules an alarm for each, so
        // agendados matches their ids.
        assertEquals(listOf("Vacina"), st.eventos.map { it.titulo }); assertEquals(st.eventos.map { it.id }.toSet(), st.agendados)
    }

    // With no session, the worker succeeds and leaves the local events untouched. With an unknown
    // token or a blocked user, it succeeds but clears token, user and events. With the server
    // closed, it asks for a retry and keeps everything.
    @Test fun sincronizarSemSessaoNadaFazSessaoRuimLimpaOutrasFalhasRepetem() {
        val velho = listOf(ev("Antigo", d, "08:00"))
        st.eventos = velho
        assertEquals(Result.success(), sincronizar()); assertEquals(velho, st.eventos)
        val adm = admin()
        val u = usuario(adm, "Bia Luz", "11944443333")
        val bloqueada = comSenha(u).also { rpc("agenda_adm_status", tok(adm).put("p_id", u.getString("id")).put("p_status", "bloqueado")) }
        for (sess in listOf(JSONObject("$adm").put("token", "acabou"), bloqueada)) {
            guardar(sess); st.eventos = velho
            assertEquals(Result.success(), sincronizar())
            assertTrue(st.token == null && st.usuario == null && st.eventos.isEmpty())
        }
        guardar(adm); st.eventos = velho
        servidor.close()
        assertEquals(Result.retry(), sincronizar())
        assertEquals(adm.getString("token") to velho, st.token to st.eventos)
    }

    @Test fun ocorreSegueCadaRegraENuncaAntesDaData() {
        val ini = LocalDate.of(2024, 1, 31) // quarta
        // Por regra, os dias em que ocorre | em que não; e nunca na véspera da data.
        for ((rep, dias) in listOf("nao" to "24-01-31|24-02-01", "diario" to "24-02-03 30-06-01|", "uteis" to "24-02-05 24-02-09|24-02-03 24-02-04",
                "semanal" to "24-02-07|24-02-08", "mensal" to "24-03-31|24-02-29 24-03-30", "anual" to "25-01-31|25-02-28 25-03-31")) {
            // The text before "|" lists dates on which the rule must fire, and the text after it
            // lists dates on which it must not. Each date gets the "20" century prefix.
            val (sim, nao) = dias.split("|").map { it.split(" ").filter(String::isNotEmpty).map { x -> LocalDate.parse("20$x") } }
            val e = ev("x", ini, "08:00", rep = rep)
            // Expected per rule, from Wednesday 31 January 2024: "uteis" fires on Monday and
            // Friday but not on the weekend. "mensal" skips months without a 31st instead of
            // moving the date. The last value checks that the day before the start never fires.
            assertEquals(rep, sim.map { true } + nao.map { false } + false, (sim + nao + ini.minusDays(1)).map { Alarmes.ocorre(e, it) })
        }
    }

    @Test fun horasDuracaoEFormatos() {
        // Times become minutes since midnight: 14:05 is 845, "9" is 540, and an empty string is 0.
        assertEquals(listOf(845, 540, 0), listOf(hm("14:05"), hm("9"), hm("")))
        fun dur(tipo: String, f: String) = duracao(Evento("x", "x", tipo, "2024-01-01", "09:00", f))
        // A compromisso runs from start to end (90 min), or 30 min without an end. A lembrete
        // takes 30 min whatever its end. A 5-minute span still gives 15.
        assertEquals(listOf(90, 30, 30, 15), listOf(dur("compromisso", "10:30"), dur("compromisso", ""), dur("lembrete", "11:00"), dur("compromisso", "09:05")))
        assertEquals(listOf("Março", "", "07/03/2026", "xx", "mar/2026", "dez/2025", "x"),
            listOf(capital("março"), capital(""), fData("2026-03-07"), fData("xx"), fMes("2026-03"), fMes("2025-12"), fMes("x")))
        assertEquals(listOf("seg, 4 de mar", "dom, 10 de mar"), listOf(rotuloDia(LocalDate.of(2024, 3, 4)), rotuloDia(LocalDate.of(2024, 3, 10))))
        assertTrue(rotuloDia(d).startsWith("Hoje, ${DIAS[d.dayOfWeek.value - 1]}, ${d.dayOfMonth} de "))
    }

    @Test fun eventoEmJsonEORetratoGuardado() {
        val e = Evento("e1", "Café", "lembrete", "2024-05-06", "07:15", "", 15, "gota", "grave", false, "semanal", "açúcar")
        assertEquals(e, Evento.from(e.toJson()))
        assertEquals(Evento("e2", "Só", data = "2024-05-06", inicio = "09:00"),
            Evento.from(JSONObject("""{"id":"e2","titulo":"Só","data":"2024-05-06","fim":null,"voz":null,"obs":null}""")))
        st.eventos = listOf(e); assertEquals(listOf(e), st.eventos)
        // Broken JSON stored under "eventos" makes the Store return an empty list instead of
        // throwing.
        ctx.getSharedPreferences("agenda", 0).edit().putString("eventos", "[{\"id\":1},").commit()
        assertEquals(emptyList<Evento>(), st.eventos)
    }

    @Test fun gradeDoMesTemAsSemanasQueOMesPede() {
        naAgenda(); modo("mes")
        // Counts the distinct Mondays of the month's days, which is the number of grid rows.
        fun semanas(m: YearMonth) = (1..m.lengthOfMonth()).map { m.atDay(it).with(DayOfWeek.MONDAY) }.distinct().size
        val meses = (1..12).map { YearMonth.of(d.year, it) }
        var atual = d.monthValue
        // Checks a month of the current year that needs six rows and the month needing the fewest.
        // The grid must have rows × 7 texts of one or two digits.
        for (m in listOf(meses.first { semanas(it) == 6 }, meses.minBy { semanas(it) })) {
            clicar("$atual/${d.year}"); clicar(capital(MESES_NOME[m.monthValue - 1])); atual = m.monthValue
            assertEquals("$m", semanas(m) * 7, textos().count { it.matches(Regex("\\d{1,2}")) })
        }
    }
}
