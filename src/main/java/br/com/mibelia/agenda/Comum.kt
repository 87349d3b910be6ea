/*
 * Shared Compose input widgets and text helpers for Brazilian Portuguese formats. Campo and
 * Seletor are controlled components: the caller owns the value and gets changes through the
 * callback, so the display only updates when the caller passes the new value back. The plain
 * functions format currency, phone numbers, dates and months, and build the privacy notice text
 * from a Config.
 */
package br.com.mibelia.agenda

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale

// ===================== COMPONENTES COMUNS =====================

// Campo de texto com rotulo. Com senha = true ganha um botao para mostrar/ocultar
// o texto; maxCaracteres limita o tamanho digitado (0 = sem limite).
@Composable
fun Campo(
    rotulo: String, valor: String, mudar: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(), senha: Boolean = false,
    tipoTeclado: KeyboardType = KeyboardType.Text, maxCaracteres: Int = 0,
    suporte: String? = null, somenteLeitura: Boolean = false, minLinhas: Int = 1
) {
    // Remembered show/hide flag; it only matters when senha is true.
    var ver by remember { mutableStateOf(false) }
    // An edit longer than maxCaracteres is dropped entirely, not truncated, so pasting 12
    // characters into a field capped at 11 leaves the old value in place.
    OutlinedTextField(
        value = valor,
        onValueChange = { if (maxCaracteres <= 0 || it.length <= maxCaracteres) mudar(it) },
        modifier = modifier,
        readOnly = somenteLeitura,
        label = { Text(rotulo) },
        trailingIcon = if (senha) ({
            // Flipping ver switches the transformation below between masked and plain text; the
            // keyboard stays Password type whatever tipoTeclado says.
            androidx.compose.material3.TextButton(onClick = { ver = !ver }) { conteudoBotaoSenha(ver) }
        }) else null,
        supportingText = suporte?.let { { Text(it) } },
        visualTransformation = if (senha && !ver) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (senha) KeyboardType.Password else tipoTeclado),
        singleLine = minLinhas == 1,
        minLines = minLinhas
    )
}

// Campo de selecao: rotulo pequeno em cinza e um botao que abre o menu
// suspenso com as opcoes.
@Composable
fun <T> Seletor(
    rotulo: String, opcoes: List<Pair<T, String>>, atual: T,
    mudar: (T) -> Unit, modifier: Modifier = Modifier.fillMaxWidth()
) {
    // Set to true by the button and back to false on dismiss or after a pick.
    var aberto by remember { mutableStateOf(false) }
    Column(horizontalAlignment = Alignment.Start, modifier = modifier) {
        Text(rotulo, color = cinza, fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 2.dp))
        Box {
            // The label is found by equality on each pair's first value, so the first match wins
            // on duplicates; if atual is missing from opcoes, the button shows only the arrow.
            OutlinedButton(onClick = { aberto = true }, modifier = Modifier.fillMaxWidth()) {
                // Texto em uma linha so
                Text((opcoes.find { it.first == atual }?.second ?: "") + "  ▾",
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            DropdownMenu(expanded = aberto, onDismissRequest = { aberto = false }) {
                // Each item reports its value through mudar before closing the menu.
                opcoes.forEach { (valor, texto) ->
                    DropdownMenuItem(text = { rotuloOpcao(texto) }, onClick = { mudar(valor); aberto = false })
                }
            }
        }
    }
}

@Composable
fun conteudoBotaoSenha(ver: Boolean) = Text(if (ver) "Ocultar" else "Mostrar")

@Composable
fun rotuloOpcao(texto: String) = Text(texto)

/**
 * Indexed from zero, so fMes subtracts 1 from the month number.
 */
val MESES = listOf("jan", "fev", "mar", "abr", "mai", "jun", "jul", "ago", "set", "out", "nov", "dez")

/**
 * A new pt-BR currency formatter is built on every call; the output uses dot grouping and a comma
 * decimal.
 */
fun brl(v: Double): String = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(v)

/**
 * Keeps digits, comma, dot and minus, drops dots as thousands separators and turns the comma into
 * a decimal point: "R$ 1.234,50" becomes 1234.5. A dot-only decimal such as "12.5" reads as 125.0,
 * and unparseable text gives 0.0.
 */
fun parseBrl(s: String): Double = s.replace(Regex("[^0-9,.-]"), "").replace(".", "").replace(",", ".").toDoubleOrNull() ?: 0.0

fun digitos(s: String): String = s.filter { it.isDigit() }

// Formata o telefone conforme o tamanho: fixo (10 digitos) ou celular (11), com DDD
fun fCel(s: String): String {
    // Non-digits are stripped first, so already formatted input is reformatted the same way.
    val d = digitos(s)
    // Any length other than 10 or 11 comes back as bare digits, e.g. a 9-digit number without area
    // code.
    return when (d.length) {
        11 -> "(${d.take(2)}) ${d.substring(2, 7)}-${d.substring(7)}"   // celular (ddd) 99999-9999
        10 -> "(${d.take(2)}) ${d.substring(2, 6)}-${d.substring(6)}"   // fixo (ddd) 9999-9999
        else -> d
    }
}

/**
 * Turns an ISO year-month-day string into day/month/year with zero-padded day and month; anything
 * LocalDate cannot parse is returned unchanged.
 */
fun fData(iso: String): String = runCatching { LocalDate.parse(iso).let { "%02d/%02d/%d".format(it.dayOfMonth, it.monthValue, it.year) } }.getOrDefault(iso)

/**
 * Expects "year-month"; the month must be 1 to 12, e.g. "...-03" becomes "mar/" plus the year. A
 * missing part or out-of-range month falls back to the input.
 */
fun fMes(m: String): String = runCatching { m.split("-").let { "${MESES[it[1].toInt() - 1]}/${it[0]}" } }.getOrDefault(m)

// Texto do aviso de privacidade, montado com os dados do responsavel e do contato
fun avisoPrivacidade(c: Config): String {
    val resp = c.resp.ifBlank { "o responsável pelo aplicativo" }
    // A blank contact drops the contact clause here and routes data requests to the administrator
    // in acesso below.
    val cont = if (c.contato.isBlank()) "" else ", contato: ${c.contato}"
    val acesso = if (c.contato.isBlank()) "ao administrador" else "pelo contato ${c.contato}"
    return "Quem cuida dos seus dados\n" +
        "O controlador dos dados é $resp, pessoa física$cont.\n\n" +
        "Quais dados guardamos\n" +
        "Nome completo, data de nascimento, código do usuário, celular e e-mail, além do registro das mensalidades pagas e da situação do seu acesso.\n\n" +
        "Para que usamos\n" +
        "Somente para liberar o seu acesso ao aplicativo, identificar o pagamento da mensalidade via Pix e falar com você sobre a sua conta.\n\n" +
        "Seus compromissos\n" +
        "Os compromissos e lembretes que você cria são vistos apenas por você. O administrador não tem acesso a eles.\n\n" +
        "Compartilhamento e guarda\n" +
        "Seus dados não são vendidos nem compartilhados com terceiros, exceto quando a lei exigir. Ficam guardados enquanto o seu acesso existir e, depois, pelo prazo exigido por lei.\n\n" +
        "Seus direitos\n" +
        "Pela LGPD, você pode pedir acesso, correção ou exclusão dos seus dados $acesso.\n\n" +
        "Versão ${c.avisoVersao}"
}

/**
 * Weekday abbreviations starting on Monday, so index 0 is "seg" and index 6 is "dom".
 */
val DIAS = listOf("seg", "ter", "qua", "qui", "sex", "sáb", "dom")
