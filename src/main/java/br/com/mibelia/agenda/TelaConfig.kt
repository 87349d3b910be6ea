/*
 * Builds the settings screens in Compose: a main settings list and an appearance screen.
 * OpcaoConfig draws one tappable row, and TelaConfig uses it to switch screens through a.setTela.
 * TelaAparencia reads and writes TemaApp state. A colour circle sets TemaApp.cor, the mode dialog
 * sets TemaApp.modo, and each change is stored with TemaApp.salvar(a). The bottom button calls
 * TemaApp.padrao(a). On each screen, the system back gesture runs the same call that is passed to
 * BarraTopo.
 */
package br.com.mibelia.agenda

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The whole row is clickable. clickable comes before padding, so the padded margin also responds
 * to taps. The trailing divider separates options that are stacked one after another.
 */
@Composable
fun OpcaoConfig(titulo: String, sub: String, abrir: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { abrir() }.padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all remaining width, which keeps the chevron at the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(titulo, fontSize = 17.sp)
            Text(sub, fontSize = 14.sp, color = cinza)
        }
        Text("›", fontSize = 24.sp, color = cinza)
    }
    HorizontalDivider(color = linha)
}

@Composable
fun TelaConfig(a: MainActivity) {
    // Catches the system back action so it closes settings the same way as the top bar.
    BackHandler { a.fecharConfig() }
    Column(Modifier.fillMaxSize()) {
        BarraTopo(a, "Configurações") { a.fecharConfig() }
        OpcaoConfig(
            "Aparência", "Tema, cor do aplicativo e tema padrão",
            { a.setTela(Tela.APARENCIA) }
        )
        // The comparison with true is needed because usuario is nullable. A missing user or a
        // non-admin user hides this option.
        if (a.usuario?.admin == true) {
            // The screen is switched first, and then the deadlines are loaded for it.
            OpcaoConfig(
                "Definir prazos de assinaturas",
                "Prazos e valores usados no cadastro e na renovação",
                { a.setTela(Tela.PRAZOS); a.carregarPrazos() }
            )
        }
    }
}

@Composable
fun TelaAparencia(a: MainActivity) {
    // Local flag, remembered across recompositions, that shows the mode dialog at the end of this
    // function.
    var mostrarModos by remember { mutableStateOf(false) }
    // Back returns to the settings list instead of closing settings.
    BackHandler { a.setTela(Tela.CONFIG) }
    Column(Modifier.fillMaxSize()) {
        BarraTopo(a, "Aparência") { a.setTela(Tela.CONFIG) }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {

            // Modo do tema
            Column(
                Modifier.fillMaxWidth().clickable { mostrarModos = true }.padding(horizontal = 20.dp, vertical = 14.dp)
            ) {
                Text("Tema do aplicativo", fontSize = 17.sp)
                // first throws if TemaApp.modo matches no entry in MODOS_TEMA, so every mode value
                // must be listed there.
                val nomeModo = MODOS_TEMA.first { it.first == TemaApp.modo }.second
                Text(nomeModo, fontSize = 14.sp, color = cinza)
            }
            HorizontalDivider(color = linha)

            // Cor do aplicativo
            Text("Cor do aplicativo", fontSize = 17.sp, modifier = Modifier.padding(start = 20.dp, top = 16.dp))
            // Unlike the mode lookup, a colour missing from CORES_TEMA does not throw; the name
            // line falls back to the elvis default.
            Text(
                CORES_TEMA.firstOrNull { it.cor == TemaApp.cor }?.nome ?: "",
                fontSize = 14.sp,
                color = cinza,
                modifier = Modifier.padding(start = 20.dp, bottom = 12.dp)
            )
            // Cores em círculos, 7 por linha, distribuídas igualmente
            for (linhaRoda in CORES_TEMA.chunked(7)) {
                // chunked(7) splits the colours into rows. For example, 16 colours become rows of
                // 7, 7 and 2. Each circle has weight(1f), so the two circles in the last row share
                // the full width and are drawn larger.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    for (tema in linhaRoda) {
                        // The active circle is found by comparing the stored colour value with
                        // TemaApp.cor.
                        val ativo = tema.cor == TemaApp.cor
                        val corFixa = Color(tema.cor)
                        // Modifier order matters here. The border is drawn on the outer square,
                        // the padding leaves a gap (5dp when active, 2dp otherwise), and the
                        // filled circle sits inside it. Because clickable comes last, only the
                        // inner circle takes taps. A tap saves the choice at once.
                        Box(
                            Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .border(
                                    if (ativo) 3.dp else 1.dp,
                                    if (ativo) destaque else linha,
                                    CircleShape
                                )
                                .padding(if (ativo) 5.dp else 2.dp)
                                .background(corFixa, CircleShape)
                                .clickable { TemaApp.cor = tema.cor; TemaApp.salvar(a) },
                            contentAlignment = Alignment.Center
                        ) {
                            // The circle's fill is passed to textoSobre so the check mark colour
                            // is chosen against it.
                            if (ativo) Text("✓", color = textoSobre(corFixa), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // Prévia de como o aplicativo fica
            Column(
                Modifier
                    .padding(20.dp)
                    .fillMaxWidth()
                    .border(1.dp, linha, RoundedCornerShape(10.dp))
            ) {
                // A fixed sample of a top bar and an item row, drawn with the same barra,
                // sobreBarra, destaque and sobreDestaque colours.
                Row(
                    Modifier.fillMaxWidth().background(barra, RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)).padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Agenda · Prévia", Modifier.weight(1f), color = sobreBarra, fontWeight = FontWeight.SemiBold)
                    Text("☰", color = sobreBarra, fontSize = 20.sp)
                }
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("09:00", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    // Padding on an empty Spacer gives 6dp on each side, a 12dp gap.
                    Spacer(Modifier.padding(6.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Reunião com fornecedor", fontWeight = FontWeight.SemiBold)
                        Text("Compromisso · Sino", fontSize = 13.sp, color = cinza)
                    }
                    // A 99dp corner radius is larger than half the label height, so the ends are
                    // fully rounded.
                    Text(
                        "+ Novo",
                        Modifier.background(destaque, RoundedCornerShape(99.dp)).padding(horizontal = 12.dp, vertical = 6.dp),
                        color = sobreDestaque, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }

        // These sit outside the weighted scroll column, so the reset button stays at the bottom
        // while the content scrolls.
        HorizontalDivider(color = linha)
        OutlinedButton(
            onClick = { TemaApp.padrao(a) },
            modifier = Modifier.fillMaxWidth().padding(16.dp).height(50.dp)
        ) { Text("Voltar ao tema padrão do aplicativo") }
    }

    // The dialog exists only while mostrarModos is true. Dismissing it or pressing Cancel only
    // clears the flag.
    if (mostrarModos) {
        // Remembered inside the if, so it starts again from TemaApp.modo each time the dialog
        // opens. The choice stays a draft until Salvar copies it to TemaApp.modo.
        var marcado by remember { mutableStateOf(TemaApp.modo) }
        AlertDialog(
            onDismissRequest = { mostrarModos = false },
            title = { Text("Tema do aplicativo") },
            text = {
                Column {
                    for ((modo, nome) in MODOS_TEMA) {
                        Row(
                            Modifier.fillMaxWidth().clickable { marcado = modo }.padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The radio button and its row both set the draft, so tapping the
                            // label also selects it.
                            RadioButton(selected = marcado == modo, onClick = { marcado = modo })
                            Text(nome, fontSize = 16.sp)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { TemaApp.modo = marcado; TemaApp.salvar(a); mostrarModos = false }) { Text("Salvar") }
            },
            dismissButton = { TextButton(onClick = { mostrarModos = false }) { Text("Cancelar") } }
        )
    }
}
