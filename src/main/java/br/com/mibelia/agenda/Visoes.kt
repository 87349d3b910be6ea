/*
 * Draws the agenda screens in Compose: a mode picker, and the TelaAgenda host that switches among
 * a day list, a one-day hour grid, a Monday-to-Sunday grid and a month calendar according to
 * activity.modoExibicao. TelaAgenda holds the shown date, the event being edited and the chosen
 * slot for a new event. Each view gets the date, its setter and callbacks, and a tap on an event
 * or an empty slot goes back up to open FormTelaCheia. Day and week both draw through GradeHoras,
 * which places events by minutos and splits overlapping ones into side-by-side columns. The events
 * of a day come from eventosDoDia, which filters activity.eventos with Alarmes.ocorre each time it
 * is called during composition.
 */
package br.com.mibelia.agenda

import android.app.DatePickerDialog
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.launch

//  Visoes.kt — os modos de exibição da agenda: Agenda (lista contínua), Dia (um
// dia por vez com grade de horários), Semana (segunda a domingo) e Mês (calendário
// com o resumo de cada dia).

val MESES_NOME = listOf(
    "janeiro", "fevereiro", "março", "abril", "maio", "junho",
    "julho", "agosto", "setembro", "outubro", "novembro", "dezembro"
)

/** Os modos de exibição: código, nome mostrado e uma ajuda (para a tela de escolha). */
val MODOS_EXIBICAO = listOf(
    Triple("agenda", "Agenda", "Lista de todos os dias, seguindo pelos meses ao rolar para cima ou para baixo."),
    Triple("dia", "Dia", "Um dia por vez, com os horários. Toque na data para escolher outro dia."),
    Triple("semana", "Semana", "Segunda a domingo, com quadros por horário."),
    Triple("mes", "Mês", "Calendário do mês com o resumo de cada dia.")
)

/** Tela de escolha do modo de exibição; voltar retorna à agenda. */
@Composable
fun TelaModo(activity: MainActivity) {
    // Back here only changes activity.tela, so the chosen mode stays whatever escolherModo last
    // set.
    BackHandler { activity.tela = Tela.AGENDA }
    Column(Modifier.fillMaxSize()) {
        BarraTopo(activity, "Modo de exibição") { activity.tela = Tela.AGENDA }
        // Destructures each Triple as key, label and help text; the key, not the label, is what
        // escolherModo receives and what modoExibicao is compared with.
        for ((chave, titulo, descricao) in MODOS_EXIBICAO) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { activity.escolherModo(chave) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both the whole row and the radio button call escolherModo, so a tap anywhere on
                // the row selects the mode; the selected mark follows modoExibicao on
                // recomposition.
                RadioButton(
                    selected = activity.modoExibicao == chave,
                    onClick = { activity.escolherModo(chave) }
                )
                Column(Modifier.padding(start = 6.dp)) {
                    Text(titulo, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(descricao, color = cinza, fontSize = 14.sp)
                }
            }
            HorizontalDivider(color = linha)
        }
    }
}

// ---------- agenda contínua ----------
// Índice central da lista contínua: hoje fica no meio de DIAS_LISTA dias
// (≈ 100 anos para cada lado), o que permite rolar para o passado e para o futuro.
const val CENTRO = 36500
/**
 * Twice CENTRO, so today's slot has as many days after it as before it; changing one constant
 * without the other moves today off the middle.
 */
const val DIAS_LISTA = 73000

// ---------- helpers ----------

/** Eventos que ocorrem neste dia, ordenados pelo horário de início. */
fun eventosDoDia(a: MainActivity, d: LocalDate): List<Evento> =
    a.eventos.filter { Alarmes.ocorre(it, d) }.sortedBy { it.minutos }

/** Duração visual do evento, em minutos (30 para lembretes ou sem fim; no mínimo 15). */
fun duracao(e: Evento): Int =
    if (e.tipo != "lembrete" && !e.fim.isBlank()) (hm(e.fim) - e.minutos).coerceAtLeast(15) else 30

/**
 * Uppercases only the first character and leaves the rest as is, so "março de 2024" becomes "Março
 * de 2024"; an empty string comes back unchanged.
 */
fun capital(s: String): String =
    s.replaceFirstChar { it.uppercase() }

/**
 * Host screen of the agenda: it picks the view, keeps the date shared by Dia, Semana and Mês, and
 * shows the event form and the notice dialog on top of everything.
 */
@Composable
fun TelaAgenda(activity: MainActivity) {
    // Survives recomposition but not a new composition of TelaAgenda; it starts on today each time
    // this screen enters composition.
    val (data, setData) = remember { mutableStateOf(hoje()) }
    // Evento aberto para edicao no form; null quando nao ha form de edicao.
    val (aberto, setAberto) = remember { mutableStateOf<Evento?>(null) }
    // Dia e horario escolhidos para um novo evento; null quando nao ha form de inclusao.
    val (novoHorario, setNovoHorario) = remember { mutableStateOf<Pair<LocalDate, Int?>?>(null) }
    // A tap on any event chip or grid block only stores the event; the edit form appears further
    // down when aberto is non-null.
    val onEventoClick: (Evento) -> Unit = { setAberto(it) }
    // Grid cells pass their hour, while day rows pass null; the pair reaches FormTelaCheia as day
    // and hour.
    val onHorarioClick: (LocalDate, Int?) -> Unit = { d, h -> setNovoHorario(d to h) }

    // Toque num dia do mes abre a grade desse dia por cima da visao de mes.
    // Fora do modo mes a grade se fecha; voltar (BackHandler) fecha so a grade.
    var dia by remember { mutableStateOf(false) }
    // Runs during composition: if the mode leaves "mes" while the day overlay is open, the overlay
    // flag is cleared in the same pass, so a later switch back to Mês does not reopen it.
    if (activity.modoExibicao != "mes" && dia) dia = false
    // Enabled only while the overlay is open, so otherwise back falls through to whatever handler
    // sits below.
    BackHandler(dia) { dia = false }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // With no usuario the title ends in an empty name, e.g. "Agenda · ".
            BarraTopo(activity, "Agenda · ${activity.usuario?.primeiroNome ?: ""}")
            if (!activity.permissoesOk) FaixaPermissoes(activity)
            // Order matters: the overlay branch comes first, so while dia is true the single-day
            // grid replaces the month view even though the mode is still "mes".
            when {
                dia -> VisaoDia(activity, data, setData, onEventoClick, onHorarioClick)
                activity.modoExibicao == "dia" -> VisaoDia(activity, data, setData, onEventoClick, onHorarioClick)
                activity.modoExibicao == "semana" -> VisaoSemana(activity, data, setData, onEventoClick, onHorarioClick)
                // Tapping a month cell both moves the shared date to that cell and opens the
                // overlay, so the day grid opens on the tapped day.
                activity.modoExibicao == "mes" -> VisaoMes(activity, data, setData,
                    { setData(it); dia = true }, onEventoClick)
                else -> VisaoAgenda(activity, onEventoClick, onHorarioClick)
            }
        }

        // Acoes flutuantes no canto inferior direito.
        Row(Modifier.align(Alignment.BottomEnd).padding(20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The Fechar button exists only while the overlay is open; it does the same thing as
            // back.
            if (dia) ExtendedFloatingActionButton(onClick = { dia = false },
                containerColor = superficie, contentColor = destaque) { Text("Fechar") }
            // abreNovo receives the slot callback and the date setter, and decides from the mode
            // which one to use.
            ExtendedFloatingActionButton(onClick = { abreNovo(onHorarioClick, activity, setData) },
                containerColor = destaque, contentColor = sobreDestaque) { Text("Evento") }
        }
    }

    // An edit gets the currently shown date and no hour; a new event gets the chosen day and
    // hour.
    aberto?.let { FormTelaCheia(activity, it, data, null) { setAberto(null) } }
    // A non-null pair opens the new-event form; closing it clears the pair, which removes the
    // dialog.
    novoHorario?.let { (d, h) -> FormTelaCheia(activity, null, d, h) { setNovoHorario(null) } }
    // The dialog shows while aviso has text; both dismissing it and OK set aviso to an empty
    // string, which hides it.
    if (activity.aviso.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { activity.aviso = "" },
            confirmButton = { TextButton(onClick = { activity.aviso = "" }) { Text("OK") } },
            text = { Text(activity.aviso) },
        )
    }
}

/** Botão Evento conforme a visão: em Mês/Semana começa pelo dia; no resto, pela hora atual. */
private fun abreNovo(onNovo: (LocalDate, Int) -> Unit, a: MainActivity, setData: (LocalDate) -> Unit) {
    // The form reads an hour: at 14:35 the new event starts at 14:00.
    val agora = agora()
    // In Mês and Semana this only moves the shown date to today, so the calendar or week jumps
    // there and no form is opened from here; other modes open the form at today and the current
    // hour.
    if (a.modoExibicao == "mes" || a.modoExibicao == "semana") setData(agora.toLocalDate())
    else onNovo(agora.toLocalDate(), agora.hour)
}

/** O formulário de FormEventoContent.kt, em tela cheia; um evento novo começa no dia e hora tocados. */
@Composable
private fun FormTelaCheia(a: MainActivity, ev: Evento?, dia: LocalDate, hora: Int?, fechar: () -> Unit) =
    Dialog(onDismissRequest = fechar, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // usePlatformDefaultWidth = false together with fillMaxSize lets the form cover the whole
        // window instead of the narrow default dialog width.
        Surface(Modifier.fillMaxSize()) { FormEvento(ev, fechar, a, dia, hora) }
    }

/** Cor do texto dos chips de evento (a mesma em todos os temas). */
private val TextoChip = Color(0xFF1B1B1B)

// --- Estado de abertura de um dia, compartilhado entre visões (Mês → Dia) ---
internal class EstadoDia(
        val data: LocalDate,
        val lembrete: Boolean,
        val apenas: Set<Long> = emptySet()
)

/** Barra de ferramentas horizontal, com uma divisória abaixo. */
@Composable
private fun BarraFerramentas(conteudo: @Composable RowScope.() -> Unit) {
    // Items sit 4dp apart and are centred vertically; a child that has a weight takes the width
    // left over by the buttons.
    Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            content = conteudo
    )
    // Drawn after the row, so every toolbar ends in the same thin line before the view's body.
    HorizontalDivider(color = linha)
}

/**
 * One event as a rounded coloured strip; tapping anywhere on it calls abrir with that event. The
 * background colour is the cor taken from Sons.de for the event's som, and the text colour stays
 * fixed, so it does not depend on the theme.
 */
@Composable
fun ChipEvento(
        e: Evento,
        mostrarHora: Boolean = true,
        compacto: Boolean = false,
        abrir: (Evento) -> Unit
) {
    // Looked up once per composition of the chip and used only for the background colour.
    val s = Sons.de(e.som)
    Row(
            Modifier.fillMaxWidth()
                    .background(Color(s.cor), RoundedCornerShape(6.dp))
                    .clickable { abrir(e) }
                    .padding(
                            horizontal = if (compacto) 3.dp else 10.dp,
                            vertical = if (compacto) 1.dp else 7.dp
                    ),
            verticalAlignment = Alignment.Top
    ) {
        // Reminders get a bell in front; the hour prefix, when asked for, is the inicio text
        // followed by two spaces, e.g. "🔔 09:30  Title".
        val marca = if (e.tipo == "lembrete") "🔔 " else ""
        val hora = if (mostrarHora) "${e.inicio}  " else ""
        // Compact chips fit month cells: 10sp, one line and tight padding; full chips allow two
        // lines before ellipsis.
        Text(
                "$marca$hora${e.titulo}",
                color = TextoChip,
                fontSize = if (compacto) 10.sp else 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = if (compacto) 1 else 2,
                overflow = TextOverflow.Ellipsis
        )
    }
}

/** Agenda em meses com rolagem infinita, começando no mês atual. */
@Composable
fun VisaoAgenda(a: MainActivity, abrir: (Evento) -> Unit, novo: (LocalDate, Int?) -> Unit) {
    // Remembered once, so the mapping from index to day stays fixed even if the app stays open
    // past midnight.
    val hoje = remember { hoje() }
    // The list has 73000 day slots, and the middle index, CENTRO, is today. That leaves 36500 days
    // (about 100 years) reachable in each direction.
    val estado = rememberLazyListState(CENTRO)
    // The scroll back to today is a suspend call, so it runs in a scope tied to this composable.
    val escopo = rememberCoroutineScope()

    // `derivedStateOf` updates the title only when the first visible day moves to a different
    // month, not on every scroll pixel.
    val topo by remember {
        derivedStateOf {
            // The first visible index is relative to CENTRO: index 36502 is two days after today.
            val venc = visaoAgendaDate(hoje, estado)
            // Truncates to the first of the month, so every visible day of that month yields an
            // equal value and derivedStateOf does not notify for it.
            LocalDate.of(venc.year, venc.month, 1)
        }
    }

    // The toolbar shows a Hoje button and the month of the first visible row, e.g. "Julho de
    // 2025".
    BarraFerramentas {
        OutlinedButton(
                onClick = {
                    escopo.launch {
                        // rolarParaHoje receives the same list state the LazyColumn uses.
                        rolarParaHoje(estado)
                    }
                }
        ) { Text("Hoje") }
        Spacer(Modifier.width(8.dp))
        Text(
                "${capital(MESES_NOME[topo.monthValue - 1])} de ${topo.year}",
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
        )
    }

    // The 96dp bottom padding leaves room under the last row that the floating buttons at the
    // bottom corner would otherwise cover.
    LazyColumn(
            Modifier.fillMaxSize(),
            state = estado,
            contentPadding = PaddingValues(bottom = 96.dp)
    ) {
        // The index is a stable key because slot `i` always maps to the same day relative to the
        // remembered `hoje`.
        items(DIAS_LISTA, key = { it }) { i ->
            ItemDiaAgenda(i, hoje, a, abrir, novo)
        }
    }
}

/** Agenda lista: eventos de hoje em diante, agrupados por dia, rolagem infinita. */
@Composable
fun VisaoAgendaLista(activity: MainActivity, abrir: (Evento) -> Unit) {
    // Index 0 is today here, unlike VisaoAgenda, where today sits at CENTRO; this list only goes
    // forward.
    val hoje = remember { hoje() }
    // 36500 slots, about one hundred years ahead of today.
    val total = 36500
    // Starts at index 0, so the list opens on today and the Hoje button just scrolls back to index
    // 0.
    val estado = rememberLazyListState()
    val escopo = rememberCoroutineScope()

    // The title uses the month of today, not of the scroll position, so it stays the same while
    // scrolling.
    BarraFerramentas {
        OutlinedButton(onClick = { escopo.launch { estado.scrollToItem(0) } }) {
            Text("Hoje")
        }
        Spacer(Modifier.width(8.dp))
        // The month name comes from java.time in pt-BR, lower case, and capital fixes the first
        // letter.
        Text(
                "${hoje.month.getDisplayName(TextStyle.FULL, Locale("pt", "BR"))} de ${hoje.year}"
                        .let(::capital),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
        )
    }

    LazyColumn(
            state = estado,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = 8.dp, bottom = 96.dp
            )
    ) {
        // Each slot is its own day offset from hoje, so slot 3 is three days after today.
        items(total, key = { it }) { i ->
            val d = hoje.plusDays(i.toLong())
            // Starts as null; until the effect below fills it, the day shows only its header.
            var eventos by remember { mutableStateOf<List<Evento>?>(null) }
            // Keyed on the index, so the lookup runs once when the slot is composed and reruns
            // only if the slot index changes.
            LaunchedEffect(i) {
                eventos = eventosDoDia(activity, d)
            }
            Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)) {
                // Full date header in pt-BR, e.g. "Segunda-feira, 3 de março de 2025"; only slot 0
                // uses the primary colour.
                Text(
                        "${d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale("pt", "BR"))}, ${
                    d.dayOfMonth
                    } de ${d.month.getDisplayName(TextStyle.FULL, Locale("pt", "BR"))} de ${d.year}"
                                .let(::capital),
                        color = if (i == 0) MaterialTheme.colorScheme.primary else Color.Unspecified,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                )
                // Copied to a local val so the smart cast from the null check holds inside the
                // branches below.
                val lista = eventos
                when {
                    lista == null -> Unit
                    lista.isEmpty() ->
                            Text(
                                    "Sem compromissos",
                                    color = cinza,
                                    modifier = Modifier.padding(start = 2.dp)
                            )
                    else ->
                            Column(
                                    modifier = Modifier.padding(top = 2.dp),
                                    verticalArrangement = Arrangement.spacedBy(3.dp)
                            ) {
                                // Each chip gets its own click lambda that calls abrir with that
                                // chip's event.
                                lista.forEach { ev -> ChipEvento(ev) { abrir(ev) } }
                            }
                }
            }
            // A divider between days, with none after the last slot.
            if (i < total - 1) HorizontalDivider(color = linha)
        }
    }
}

/**
 * Agenda row for one day: a weekday label and a day-number badge on the left, then the day's
 * chips. Tapping the row, outside a chip, asks for a new event on that day with no hour.
 */
@Composable
internal fun LinhaDiaAgenda(
    activity: MainActivity,
    d: LocalDate,
    onEventoClick: (Evento) -> Unit,
    onDiaClick: (LocalDate, Int?) -> Unit
) {
    // Computed on every composition of the row, so edits to activity.eventos show up on the next
    // recomposition.
    val evs = eventosDoDia(activity, d)
    // Compared with hoje() at composition time, so the highlight moves only when the row
    // recomposes.
    val ehHoje = (d == hoje())
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable { onDiaClick(d, null) }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // A fixed 52dp column keeps the day numbers aligned across rows whatever the chips hold.
        Column(
            modifier = Modifier.width(52.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // DIAS is indexed with dayOfWeek.value - 1, so Monday (value 1) reads index 0 and
            // Sunday (value 7) reads index 6.
            Text(
                DIAS[d.dayOfWeek.value - 1],
                color = if (ehHoje) destaque else cinza,
                fontSize = 12.sp
            )
            // Today's number sits on a filled circle in destaque with sobreDestaque text; other
            // days get a transparent circle of the same size.
            Box(
                modifier = Modifier.size(34.dp)
                    .background(if (ehHoje) destaque else Color.Transparent, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "${d.dayOfMonth}",
                    color = if (ehHoje) sobreDestaque else texto,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        // weight(1f) gives the chips all the width left of the date column.
        Column(
            modifier = Modifier.weight(1f).padding(start = 8.dp, top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // An empty day gets a 28dp box with a line instead of text, so it keeps some height
            // and the list still reads as a run of days.
            if (evs.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(28.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    HorizontalDivider(color = linha)
                }
            }
            // Tapping a chip opens the event, not a new one on that day.
            evs.forEach { ev -> ChipEvento(ev, abrir = onEventoClick) }
        }
    }
}

// ===== Agenda =====

/**
 * Visão Agenda: data do primeiro item visível da lista virtual (lazy),
 * contada a partir do índice CENTRO, que corresponde à data de referência;
 * índices antes dele são dias anteriores.
 */
private fun visaoAgendaDate(today: LocalDate, state: LazyListState): LocalDate =
    today.plusDays((state.firstVisibleItemIndex - CENTRO).toLong())

/**
 * Height of one hour in the grids; an event's top is minutes/60 times this and its height is its
 * duration/60 times this.
 */
private val ALTURA_HORA = 56.dp

/**
 * Hour grid for one or more days side by side: a 44dp hour-label column, then one equal-width
 * column per day with 24 tappable hour cells and the day's event blocks laid on top. The whole
 * grid scrolls vertically as a single unit.
 */
@Composable
fun GradeHoras(a: MainActivity, dias: List<LocalDate>, abrir: (Evento) -> Unit, novo: (LocalDate, Int) -> Unit) {
    // One scroll state for the labels and every day column, so the hours stay lined up with the
    // events.
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    val alturaPx = with(density) { ALTURA_HORA.toPx() }
    // Keyed on Unit, so it scrolls to 07:00 once when the grid enters composition, not again when
    // dias changes.
    LaunchedEffect(Unit) { scroll.scrollTo((7 * alturaPx).toInt()) } // começa às 07h
    Row(Modifier.fillMaxSize().verticalScroll(scroll).padding(bottom = 96.dp)) {
        Column(Modifier.width(44.dp)) {
            // Each label sits at the top right of its hour and is lifted by 7dp so it is centred
            // on the line between hours; midnight gets no label.
            for (h in 0..23) Box(Modifier.fillMaxWidth().height(ALTURA_HORA), contentAlignment = Alignment.TopEnd) {
                Text(if (h == 0) "" else "%02d:00".format(h),
                    Modifier.offset(y = (-7).dp).padding(end = 4.dp), color = cinza, fontSize = 11.sp)
            }
        }
        // Each day gets weight(1f) and a full 24 hours of height, so with seven days each column
        // takes one seventh of the width left by the labels.
        for (dia in dias) {
            // BoxWithConstraints exposes this column's width, which the event blocks need to split
            // it among overlapping events.
            BoxWithConstraints(Modifier.weight(1f).height(ALTURA_HORA * 24)) {
                val colW = maxWidth
                Column(Modifier.fillMaxSize()) {
                    // Tapping an empty cell sends the day and that whole hour, e.g. the 14:00 cell
                    // gives hour 14.
                    for (h in 0..23) Box(
                        Modifier.fillMaxWidth().height(ALTURA_HORA)
                            .border(0.5.dp, linha)
                            .background(if (dia == hoje()) suave.copy(alpha = 0.5f) else Color.Transparent)
                            .clickable { novo(dia, h) }
                    )
                }
                // Events come already sorted by start minute, which the column assignment below
                // relies on.
                val eventos = eventosDoDia(a, dia)
                // colunas para eventos que se sobrepõem
                val fimCols = mutableListOf<Int>(); val coluna = mutableListOf<Int>()
                // Example: A 09:00–10:00 (540 to 600) takes column 0; B, a reminder at 09:30,
                // finds no column ending by 570, so it opens column 1 ending at 600; C at 10:00
                // reuses column 0, since 600 <= 600.
                for (ev in eventos) {
                    var c = fimCols.indexOfFirst { it <= ev.minutos }
                    // No free column: a new one is appended and then set to this event's end on
                    // the next line.
                    if (c < 0) { c = fimCols.size; fimCols.add(0) }
                    fimCols[c] = ev.minutos + duracao(ev); coluna.add(c)
                }
                // coerceAtLeast(1) keeps the division below from dividing by zero on a day with no
                // events.
                val totalCols = fimCols.size.coerceAtLeast(1)
                for ((i, ev) in eventos.withIndex()) {
                    // All events of a day share one width, set by the highest column count that
                    // day, even the ones with no overlap.
                    val larg = colW / totalCols
                    // Vertical position from the start minute: 09:30 is 570/60 = 9.5 hours, so 9.5
                    // × 56dp = 532dp from the top; x moves one block width per column.
                    Box(Modifier
                        .offset(x = larg * coluna[i], y = ALTURA_HORA * (ev.minutos / 60f))
                        .width(larg).height(ALTURA_HORA * (duracao(ev) / 60f))
                        .padding(1.dp).background(Color(Sons.de(ev.som).cor), RoundedCornerShape(4.dp))
                        .clickable { abrir(ev) }.padding(3.dp),
                        contentAlignment = Alignment.TopStart) {
                        // Smaller text when several days share the width, e.g. in the week view.
                        Text((if (ev.tipo == "lembrete") "🔔" else "") + ev.titulo, color = TextoChip,
                            fontSize = if (dias.size > 1) 10.sp else 13.sp,
                            lineHeight = if (dias.size > 1) 11.sp else 15.sp,
                            overflow = TextOverflow.Ellipsis)
                    }
                }
                // The red current-time line is placed only in today's column, 2dp high, at the
                // minute of the day.
                if (dia == hoje()) {
                    // Read during composition, so the line stays where it was until the grid
                    // recomposes.
                    val agora = LocalTime.now()
                    Box(Modifier.offset(y = ALTURA_HORA * ((agora.hour * 60 + agora.minute) / 60f))
                        .fillMaxWidth().height(2.dp).background(vermelho))
                }
            }
        }
    }
}

// Day view: a toolbar with today/previous/next buttons and a date label that opens a
// date picker, followed by the hour grid for that single day.
@Composable
fun VisaoDia(activity: MainActivity, dia: LocalDate, mudar: (LocalDate) -> Unit, abrir: (Evento) -> Unit, novo: (LocalDate, Int) -> Unit) {
    // The Android date picker needs a Context, taken from the composition.
    val ctx = LocalContext.current
    BarraFerramentas {
        // Each button only calls mudar with the new date; the shown day changes when the caller
        // passes it back in.
        OutlinedButton(onClick = { mudar(hoje()) }) { Text("hoje") }
        TextButton(onClick = { mudar(dia.minusDays(1)) }) { Text("◀") }
        // Title from rotuloDia plus the year and a ▾ mark; tapping it opens the platform date
        // picker on the shown day.
        Text(rotuloDia(dia) + " de " + dia.year + "  ▾", Modifier.weight(1f).clickable {
            // The platform picker counts months from 0, so the callback adds 1 and the initial
            // month is monthValue - 1.
            DatePickerDialog(ctx, { _, y, m, d -> mudar(LocalDate.of(y, m + 1, d)) }, dia.year, dia.monthValue - 1, dia.dayOfMonth).show()
        }.padding(vertical = 8.dp), color = if (dia == hoje()) destaque else texto, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Steps one calendar day; LocalDate handles month and year ends, so 31 December goes to 1
        // January.
        TextButton(onClick = { mudar(dia.plusDays(1)) }) { Text("▶") }
    }
    // A one-element list, so the grid has a single full-width day column and larger text.
    GradeHoras(activity, listOf(dia), abrir, novo)
}

// ============================================================
// VISÃO SEMANA — grade de horas
// ============================================================
@Composable
fun VisaoSemana(activity: MainActivity, dia: LocalDate, mudar: (LocalDate) -> Unit, abrir: (Evento) -> Unit, novo: (LocalDate, Int) -> Unit) {
    // Steps back to Monday: for a Wednesday, dayOfWeek.value is 3, so it subtracts 2 days; a
    // Monday subtracts 0.
    val inicioSemana = dia.minusDays((dia.dayOfWeek.value - 1).toLong()) // segunda
    // Seven consecutive dates starting on that Monday, in the same order as DIAS.
    val dias = (0..6).map { inicioSemana.plusDays(it.toLong()) }
    val fimSemana = dias.last()

    BarraFerramentas {
        OutlinedButton(onClick = { mudar(hoje()) }) { Text("Hoje") }
        // Moves the shared date by exactly seven days, so it keeps its weekday and the week
        // recalculates from it.
        TextButton(onClick = { mudar(dia.minusWeeks(1)) }) { Text("◀", fontSize = 18.sp) }
        // A range that can cross a month or year, e.g. "29 dez – 4 jan 2026", using MESES by
        // monthValue - 1; only the year of the end date is printed.
        Text(
            "${inicioSemana.dayOfMonth} ${MESES[inicioSemana.monthValue - 1]} – ${fimSemana.dayOfMonth} ${MESES[fimSemana.monthValue - 1]} ${fimSemana.year}",
            modifier = Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            maxLines = 1
        )
        TextButton(onClick = { mudar(dia.plusWeeks(1)) }) { Text("▶", fontSize = 18.sp) }
    }

    // Cabeçalho dos dias (iniciais + número), com o dia de hoje em destaque
    Row(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Same 44dp width as the grid's hour-label column, so each day header sits above its
        // column.
        Spacer(Modifier.width(44.dp))
        dias.forEachIndexed { i, d ->
            val ehHoje = d == hoje()
            // Tapping a header only moves the shared date to that day, which keeps the same week
            // shown.
            Column(
                Modifier.weight(1f).clickable { mudar(d) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(DIAS[i], fontSize = 12.sp, color = if (ehHoje) destaque else cinza)
                Box(
                    Modifier.size(30.dp).background(if (ehHoje) destaque else Color.Transparent, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text("${d.dayOfMonth}", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = if (ehHoje) sobreDestaque else texto)
                }
            }
        }
    }
    // Divider between the header and the grid, which is drawn below it with the same seven dates.
    HorizontalDivider(color = linha)

    // The seven dates go to the grid as its columns, with smaller text because there is more than
    // one.
    GradeHoras(activity, dias, abrir, novo)
}

/**
 * Visão mês: cabeçalho com os dias da semana, grade de semanas com os eventos
 * de cada dia e diálogo para escolher o ano.
 */
@Composable
fun VisaoMes(
    a: MainActivity, dia: LocalDate, mudar: (LocalDate) -> Unit,
    abrirDia: (LocalDate) -> Unit, abrir: (Evento) -> Unit
) {
    // Kept as a MutableState object, not just a delegate, so that object can be handed to
    // ItensMenuMeses below.
    val menuMes = remember { mutableStateOf(false) }
    var mostrarMesPicker by menuMes
    // Turns on the year list dialog drawn at the end of this function.
    var listaAnos by remember { mutableStateOf(false) }
    // The first of the shown month is the base for the arrows, the grid start and the year change.
    val primeiro = dia.withDayOfMonth(1)
    BarraFerramentas {
        // Steps from the first of the month, so the result is always day 1 of the month before.
        TextButton(onClick = { mudar(primeiro.minusMonths(1)) }) { Text("◀") }
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // The month/year label, e.g. "3/2025", opens the menu with Ano, Hoje and the month
            // items.
            TextButton(onClick = { mostrarMesPicker = true }) {
                Text("${dia.monthValue}/${dia.year}", fontWeight = FontWeight.Bold)
            }
            DropdownMenu(expanded = mostrarMesPicker, onDismissRequest = { mostrarMesPicker = false }) {
                // Closes the menu first and then opens the year list, so the two are never open
                // together.
                DropdownMenuItem(text = { Text("Ano") },
                    onClick = { mostrarMesPicker = false; listaAnos = true })
                DropdownMenuItem(text = { Text("Hoje") },
                    onClick = { mostrarMesPicker = false; mudar(hoje()) })
                // Receives mudar, the shown date and the menu state object.
                ItensMenuMeses(mudar, dia, menuMes)
            }
        }
        TextButton(onClick = { mudar(primeiro.plusMonths(1)) }) { Text("▶") }
    }

    // Dias da semana, com colunas de mesma largura que a grade abaixo
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp)) {
        // Seven equal-weight labels, matching the seven weight(1f) cells in each week row.
        DIAS.forEach { d ->
            Text(d, modifier = Modifier.weight(1f), color = cinza, fontSize = 12.sp,
                textAlign = TextAlign.Center)
        }
    }

    // Grade de semanas: começa na segunda-feira anterior (ou na própria) até cobrir o mês
    val inicio = primeiro.minusDays((primeiro.dayOfWeek.value - 1).toLong()) // seg = 1
    // Days from the grid's Monday to the first of the next month, trailing days excluded.
    val totalDias = ChronoUnit.DAYS.between(inicio, primeiro.plusMonths(1)).toInt()
    // Rounds up to whole weeks: a 31-day month starting on Sunday needs 6 + 31 = 37 days, so (37 +
    // 6) / 7 = 6 rows; a 28-day February starting on Monday gives 28, so 4 rows.
    val semanas = (totalDias + 6) / 7

    // Altura mínima de 92dp por fileira; IntrinsicSize.Min faz as células da
    // mesma fileira terem a mesma altura.
    val corpoScroll = rememberScrollState()
    // The weeks scroll on their own state; the 96dp bottom padding keeps the last row clear of the
    // floating buttons.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(corpoScroll)
        .padding(start = 2.dp, end = 2.dp, bottom = 96.dp)) {
        for (semana in 0 until semanas) {
            // The row height is set by its tallest cell, and no row is shorter than 92dp.
            Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min).heightIn(min = 92.dp)) {
                for (d in 0 until 7) {
                    // Cells run on from the grid's Monday, so the first and last rows can hold
                    // days of the neighbouring months.
                    val diaCelula = inicio.plusDays((semana * 7 + d).toLong())
                    // Days from a neighbouring month get a dimmed number but still list their
                    // events and open when tapped.
                    val naoMesmoMes = diaCelula.monthValue != dia.monthValue
                    val hojeDia = diaCelula == hoje()
                    val evs = eventosDoDia(a, diaCelula)

                    // fillMaxHeight together with the row's intrinsic height gives every cell in a
                    // row the same height.
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight().heightIn(min = 92.dp)
                            .border(0.5.dp, linha)
                            .clickable { abrirDia(diaCelula) }.padding(2.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // Número do dia centralizado, com círculo destacado no dia de hoje
                        Box(modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center) {
                            // Today's number sits on a filled circle; other days get a transparent
                            // circle of the same size.
                            Box(modifier = Modifier.size(24.dp)
                                .background(if (hojeDia) destaque else Color.Transparent,
                                    CircleShape),
                                contentAlignment = Alignment.Center) {
                                // Text colour priority: today first, then days outside the month,
                                // then the normal colour.
                                Text(diaCelula.dayOfMonth.toString(),
                                    color = if (hojeDia) sobreDestaque
                                        else if (naoMesmoMes) cinza.copy(alpha = 0.5f)
                                        else texto,
                                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                        // Up to three compact chips without the hour; tapping a chip opens the
                        // event, while tapping the rest of the cell opens the day.
                        evs.take(3).forEach { ev -> ChipEvento(ev, false, true, abrir) }
                        // The count of events left over: five events show three chips and "+2".
                        if (evs.size > 3) Text("+${evs.size - 3}", color = cinza, fontSize = 10.sp, modifier = Modifier.padding(start = 2.dp))
                    }
                }
            }
        }
    }

    // The year list dialog; its visibility lives only in listaAnos.
    if (listaAnos) {
        // Years 1901 to 2100; index 0 is 1901, so a year y sits at index y - 1901.
        val anos = (1901..2100).toList()
        // A lista abre alguns anos antes do ano atual
        val est = rememberLazyListState((dia.year - 1904).coerceIn(0, anos.size - 1))
        AlertDialog(
            onDismissRequest = { listaAnos = false },
            confirmButton = {
                TextButton(onClick = { listaAnos = false }) { Text("Fechar") }
            },
            title = { Text("Ano") },
            text = {
                LazyColumn(modifier = Modifier.height(320.dp), state = est) {
                    // Each year is a full-width row; the shown year is bold.
                    items(anos) { ano ->
                        Text(ano.toString(),
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Keeps the month and changes only the year: 1 February 2024 with
                                // 2030 becomes 1 February 2030.
                                mudar(primeiro.withYear(ano))
                                // The dialog closes right after the change, in the same click.
                                listaAnos = false
                            }.padding(12.dp),
                            fontWeight = if (ano == dia.year) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
        )
    }
}

// Os wrappers "Reiniciar" recompõem a visão correspondente com os mesmos argumentos.

@Composable
private fun telaModoReiniciar(activity: MainActivity) {
    // Same single argument, passed as is.
    TelaModo(activity)
}

/**
 * Draws the same host screen, which starts again from the states it remembers there.
 */
@Composable
private fun telaAgendaReiniciar(activity: MainActivity) {
    TelaAgenda(activity)
}

/**
 * Writes the date into the holder; composables that read it recompose.
 */
private fun telaAgendaDefinirData(estDataFoco: MutableState<LocalDate>, data: LocalDate) {
    estDataFoco.value = data
}

/**
 * Replaces the held event with the one given; the holder's type also allows null.
 */
private fun telaAgendaDefinirEvento(estEvento: MutableState<Evento?>, sugestao: Evento) {
    estEvento.value = sugestao
}

/**
 * Stores a day with a non-null hour in the holder; the holder's type allows null.
 */
private fun telaAgendaDefinirPar(estPar: MutableState<Pair<LocalDate, Int>?>, par: Pair<LocalDate, Int>) {
    estPar.value = par
}

/**
 * Reads the flag's current value; inside composition this also subscribes the caller to changes.
 */
private fun visaoMesLerFlagPrivado(estFlag: MutableState<Boolean>): Boolean {
    return estFlag.value
}

/**
 * Writes the flag; readers of the same state object recompose.
 */
private fun visaoMesDefinirFlagPrivado(estFlag: MutableState<Boolean>, atualizado: Boolean) {
    estFlag.value = atualizado
}

/**
 * Same read as the private variant, on whatever flag object is passed in.
 */
private fun visaoMesLerFlagSecundario(estFlag: MutableState<Boolean>): Boolean {
    return estFlag.value
}

/**
 * Same write as the private variant, on whatever flag object is passed in.
 */
private fun visaoMesDefinirFlagSecundario(estFlag: MutableState<Boolean>, atualizado: Boolean) {
    estFlag.value = atualizado
}

// A data recebida nunca deve ser nula ao ser repassada.
private fun visaoMesRepassarData(aoSelecionar: (LocalDate) -> Unit, data: LocalDate?) {
    // A null data throws NullPointerException from !! before aoSelecionar is called.
    aoSelecionar(data!!)
}

/**
 * Reading .value in composition subscribes the caller, so a change to the date recomposes it.
 */
private fun visaoAgendaLerData(estData: State<LocalDate>): LocalDate {
    return estData.value
}

/**
 * Forwards the row content to BarraFerramentas unchanged, divider included.
 */
@Composable
private fun barraFerramentasReiniciar(conteudo: @Composable RowScope.() -> Unit) {
    BarraFerramentas(conteudo)
}

/**
 * Passes all four arguments in the same positional order as ChipEvento.
 */
@Composable
private fun chipEventoReiniciar(evento: Evento, mostrarHora: Boolean, compacto: Boolean, abrir: (Evento) -> Unit) {
    ChipEvento(evento, mostrarHora, compacto, abrir)
}

/**
 * Same arguments, in the same order, as GradeHoras.
 */
@Composable
private fun gradeHorasReiniciar(activity: MainActivity, dias: List<LocalDate>, abrir: (Evento) -> Unit, novo: (LocalDate, Int) -> Unit) {
    GradeHoras(activity, dias, abrir, novo)
}

/**
 * date becomes LinhaDiaAgenda's d, and novo receives a null hour when the row is tapped.
 */
@Composable
private fun linhaDiaAgendaReiniciar(activity: MainActivity, date: LocalDate, abrir: (Evento) -> Unit, novo: (LocalDate, Int?) -> Unit) {
    LinhaDiaAgenda(activity, date, abrir, novo)
}

/**
 * Builds a new VisaoAgenda call with the same callbacks; its list state is remembered at this call
 * site.
 */
@Composable
private fun visaoAgendaReiniciar(activity: MainActivity, abrir: (Evento) -> Unit, novo: (LocalDate, Int?) -> Unit) {
    VisaoAgenda(activity, abrir, novo)
}

/**
 * The order differs: abrir comes before aoMudarFoco here, but VisaoDia takes the date change
 * before abrir, so the two are swapped when passed on.
 */
@Composable
private fun visaoDiaReiniciar(activity: MainActivity, dataFoco: LocalDate, abrir: (Evento) -> Unit, aoMudarFoco: (LocalDate) -> Unit, novo: (LocalDate, Int) -> Unit) {
    VisaoDia(activity, dataFoco, aoMudarFoco, abrir, novo)
}

/**
 * Arguments map in order: the shown date, the month change, the day tap and the event tap.
 */
@Composable
private fun visaoMesReiniciar(activity: MainActivity, mesAtual: LocalDate, aoMudarMes: (LocalDate) -> Unit, aoSelecionarDia: (LocalDate) -> Unit, abrir: (Evento) -> Unit) {
    VisaoMes(activity, mesAtual, aoMudarMes, aoSelecionarDia, abrir)
}

/**
 * As in the day wrapper, abrir and aoMudarFoco are swapped into VisaoSemana's order.
 */
@Composable
private fun visaoSemanaReiniciar(activity: MainActivity, dataFoco: LocalDate, abrir: (Evento) -> Unit, aoMudarFoco: (LocalDate) -> Unit, novo: (LocalDate, Int) -> Unit) {
    VisaoSemana(activity, dataFoco, aoMudarFoco, abrir, novo)
}
