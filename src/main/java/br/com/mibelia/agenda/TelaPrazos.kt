/*
 * Shows the subscription deadlines (prazos) held in activity.prazos as a Compose list, with a
 * dialog to create or edit one. Tapping a row sets the selected prazo, and the bottom button sets
 * mostrarForm. Either one opens FormPrazo, and its close callback clears both. The form checks the
 * name and duration itself, then packs every field into a JSONObject and passes it to
 * activity.salvarPrazo together with that close callback. Both the system back action and the top
 * bar go to Tela.CONFIG.
 */
package br.com.mibelia.agenda

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun TelaPrazos(activity: MainActivity) {
    // The selected prazo does two jobs: it draws the highlighted border on its row, and while
    // non-null it opens the form in edit mode with that prazo.
    var prazoSelecionado by remember { mutableStateOf<Prazo?>(null) }
    // Opens the form with no prazo, so the dialog starts empty and saves a new entry.
    var mostrarForm by remember { mutableStateOf(false) }
    BackHandler { activity.setTela(Tela.CONFIG) }
    Column(Modifier.fillMaxSize()) {
        BarraTopo(activity, "Prazos de assinaturas") { activity.setTela(Tela.CONFIG) }
        Erro(activity)
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // This hint only appears when the list is empty; the items call below adds nothing in
            // that case.
            if (activity.prazos.isEmpty()) item { Text("Nenhum prazo cadastrado. Crie o prazo mensal e, se quiser, o anual.", fontSize = 15.sp, color = cinza) }
            // Rows are keyed by id, so each row keeps its identity when activity.prazos is
            // reordered or replaced.
            items(activity.prazos, key = { it.id }) { prazo ->
                Surface(shape = RoundedCornerShape(10.dp), color = painel, border = BorderStroke(1.dp, if (prazoSelecionado?.id == prazo.id) destaque else linha)) {
                    Row(Modifier.fillMaxWidth().clickable { prazoSelecionado = prazo }.padding(14.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(prazo.nome, fontSize = 16.sp, color = if (prazo.ativo) texto else cinza, fontWeight = FontWeight.Bold)
                            // Only "dias" is shown as days; any other unit is shown as months. For
                            // example, 12 with "meses" reads "12 mês(es) · venda " plus the brl
                            // text, and " · arquivado" is added when the prazo is inactive.
                            Text("${prazo.quantidade} ${if (prazo.unidade == "dias") "dia(s)" else "mês(es)"} · venda ${brl(prazo.valor)}" + if (prazo.ativo) "" else " · arquivado", fontSize = 13.sp, color = cinza)
                        }
                        Text(">", fontSize = 18.sp, color = destaque, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        HorizontalDivider(color = linha)
        Button(onClick = { mostrarForm = true }, Modifier.fillMaxWidth().padding(16.dp).height(50.dp)) { Text("Definir novo prazo", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
    }
    // Closing resets both flags, so the dialog leaves the screen and the row highlight is cleared
    // together.
    if (mostrarForm || prazoSelecionado != null) FormPrazo(activity, prazoSelecionado) { mostrarForm = false; prazoSelecionado = null }
}

/**
 * The fields copy the given prazo once. remember has no keys, so a different prazo passed in while
 * the dialog stays composed would not refresh them.
 */
@Composable
fun FormPrazo(activity: MainActivity, prazo: Prazo?, fechar: () -> Unit) {
    var nome by remember { mutableStateOf(prazo?.nome.orEmpty()) }
    var quantidade by remember { mutableStateOf(prazo?.quantidade?.toString() ?: "1") }
    var unidade by remember { mutableStateOf(prazo?.unidade ?: "meses") }
    // Two decimals with a comma separator, so 29.9 shows as "29,90" when the default locale writes
    // a dot; a new prazo starts blank.
    var valor by remember { mutableStateOf(prazo?.let { "%.2f".format(it.valor).replace('.', ',') }.orEmpty()) }
    var ativo by remember { mutableStateOf(prazo?.ativo ?: true) }
    // Set when Confirmar is pressed. A blank name, or a duration that is empty or "0" (both read
    // as 0), blocks the save; otherwise the id, taken as text or empty for a new prazo, is sent
    // with the trimmed name. Confirmar stays disabled while activity.ocupado is true.
    var erroLocal by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = fechar,
        title = { Text(if (prazo == null) "Definir novo prazo" else "Editar prazo") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Campo("Nome do prazo (ex.: Mensal, Anual)", nome, { nome = it })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                    // Non-digits are dropped and at most 3 characters are kept, so the duration
                    // can only be 0 to 999.
                    Campo("Duração", quantidade, { quantidade = it.filter(Char::isDigit) }, Modifier.weight(1f), tipoTeclado = KeyboardType.Number, maxCaracteres = 3)
                    Seletor("Unidade", listOf("meses" to "Meses", "dias" to "Dias"), unidade, { unidade = it }, Modifier.weight(1f))
                }
                Campo("Valor da mensalidade (R$)", valor, { valor = it }, tipoTeclado = KeyboardType.Decimal)
                // The whole row is clickable, so tapping the label also flips ativo.
                Row(Modifier.clickable { ativo = !ativo }, verticalAlignment = Alignment.CenterVertically) {
                    Switch(ativo, { ativo = it })
                    Text("  Disponível para novos cadastros e renovações", fontSize = 14.sp)
                }
                if (erroLocal.isNotBlank()) Text(erroLocal, color = vermelho, fontSize = 14.sp)
                Erro(activity)
            }
        },
        confirmButton = {
            Button(onClick = {
                erroLocal = if (nome.isBlank() || (quantidade.toIntOrNull() ?: 0) <= 0) "Preencha o nome e a duração." else ""
                if (erroLocal.isEmpty()) activity.salvarPrazo(JSONObject().put("id", prazo?.id?.toString().orEmpty()).put("nome", nome.trim()).put("quantidade", quantidade.toIntOrNull() ?: 0).put("unidade", unidade).put("valor", parseBrl(valor)).put("ativo", ativo), fechar)
            }, enabled = !activity.ocupado) { Text("Confirmar") }
        },
        dismissButton = { TextButton(fechar) { Text("Cancelar") } },
    )
}
