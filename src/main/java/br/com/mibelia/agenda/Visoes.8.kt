package br.com.mibelia.agenda

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.LocalDate

// Os wrappers "Reiniciar" recompõem a visão correspondente com os mesmos argumentos.

@Composable
private fun telaModoReiniciar(activity: MainActivity) {
    TelaModo(activity)
}

@Composable
private fun telaAgendaReiniciar(activity: MainActivity) {
    TelaAgenda(activity)
}

private fun telaAgendaDefinirData(estDataFoco: MutableState<LocalDate>, data: LocalDate) {
    // Writing the state makes every composable that reads estDataFoco recompose with the new date.
    estDataFoco.value = data
}

private fun telaAgendaDefinirEvento(estEvento: MutableState<Evento?>, sugestao: Evento) {
    // The parameter is non-null, so this never clears the selected event.
    estEvento.value = sugestao
}

/**
 * The state type allows null, but this setter only ever stores a non-null pair; clearing it back
 * to null has to happen elsewhere.
 */
private fun telaAgendaDefinirPar(acao: MutableState<Pair<LocalDate, Int>?>, par: Pair<LocalDate, Int>) {
    acao.value = par
}

private fun visaoMesLerFlagPrivado(estEvento: MutableState<Boolean>): Boolean {
    // Reading .value from inside a composition subscribes that scope to later changes of the flag.
    return estEvento.value
}

private fun visaoMesDefinirFlagPrivado(estEvento: MutableState<Boolean>, atualizado: Boolean) {
    estEvento.value = atualizado
}

private fun visaoMesLerFlagSecundario(estEvento: MutableState<Boolean>): Boolean {
    return estEvento.value
}

private fun visaoMesDefinirFlagSecundario(estEvento: MutableState<Boolean>, atualizado: Boolean) {
    estEvento.value = atualizado
}

// A data recebida nunca deve ser nula ao ser repassada.
private fun visaoMesRepassarData(aoSelecionar: (LocalDate) -> Unit, data: LocalDate?) {
    // The !! throws NullPointerException on a null date, so aoSelecionar is never called with null
    // and the failure surfaces here rather than inside the callback.
    aoSelecionar(data!!)
}

private fun visaoAgendaLerData(estEvento: State<LocalDate>): LocalDate {
    // Read-only State here, so this helper cannot change the date it returns.
    return estEvento.value
}

@Composable
private fun barraFerramentasReiniciar(veiculo: @Composable RowScope.() -> Unit) {
    BarraFerramentas(veiculo)
}

@Composable
private fun chipEventoReiniciar(evento: Evento, ehHeroVisao: Boolean, tituloColapsado: Boolean, aoLongoPressionar: (Evento) -> Unit) {
    ChipEvento(evento, ehHeroVisao, tituloColapsado, aoLongoPressionar)
}

@Composable
private fun gradeHorasReiniciar(activity: MainActivity, data: List<LocalDate>, aoLongoPressionarEvento: (Evento) -> Unit, aoTocarSlot: (LocalDate, Int) -> Unit) {
    GradeHoras(activity, data, aoLongoPressionarEvento, aoTocarSlot)
}

@Composable
private fun linhaDiaAgendaReiniciar(activity: MainActivity, date: LocalDate, aoLongoPressionarEvento: (Evento) -> Unit, aoTocarSlot: (LocalDate, Int) -> Unit) {
    LinhaDiaAgenda(activity, date, aoLongoPressionarEvento, aoTocarSlot)
}

@Composable
private fun visaoAgendaReiniciar(activity: MainActivity, aoLongoPressionarEvento: (Evento) -> Unit, aoTocarSlot: (LocalDate, Int) -> Unit) {
    VisaoAgenda(activity, aoLongoPressionarEvento, aoTocarSlot)
}

@Composable
private fun visaoDiaReiniciar(activity: MainActivity, dataFoco: LocalDate, aoLongoPressionarEvento: (Evento) -> Unit, aoMudarFoco: (LocalDate) -> Unit, aoTocarSlot: (LocalDate, Int) -> Unit) {
    VisaoDia(activity, dataFoco, aoLongoPressionarEvento, aoMudarFoco, aoTocarSlot)
}

@Composable
private fun visaoMesReiniciar(activity: MainActivity, mesAtual: LocalDate, aoMudarMes: (LocalDate) -> Unit, aoSelecionarDia: (LocalDate) -> Unit, aoLongoPressionarEvento: (Evento) -> Unit) {
    VisaoMes(activity, mesAtual, aoMudarMes, aoSelecionarDia, aoLongoPressionarEvento)
}

@Composable
private fun visaoSemanaReiniciar(activity: MainActivity, dataFoco: LocalDate, aoLongoPressionarEvento: (Evento) -> Unit, aoMudarFoco: (LocalDate) -> Unit, aoTocarSlot: (LocalDate, Int) -> Unit) {
    VisaoSemana(activity, dataFoco, aoLongoPressionarEvento, aoMudarFoco, aoTocarSlot)
}
