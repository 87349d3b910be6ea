/*
 * Defines the Compose screens of the agenda app and the small building blocks they share. Raiz
 * picks one screen from the value of a.tela, and a.atualizacao can lay an update dialog over any
 * of them. Each screen keeps its typed values in remembered state and checks them locally in a
 * fixed order. Only then does it call a MainActivity method such as setupAdmin, login,
 * validarCodigo, concluirCodigo or aceitarAviso. Errors come from two places: the screen's own
 * local message and the shared a.erro shown by Erro, while a.ocupado disables every
 * BotaoPrincipal.
 */
package br.com.mibelia.agenda

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate

@Composable
fun Raiz(a: MainActivity) {
    // The dialog is emitted after the screen inside the same Box, so it draws on top of whichever
    // screen is active; safeDrawingPadding keeps both clear of the system bars and cutouts.
    Box(Modifier.fillMaxSize().background(fundo).safeDrawingPadding()) {
        when (a.tela) {
            Tela.CARREGANDO -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            Tela.SETUP -> TelaSetup(a)
            Tela.LOGIN -> TelaLogin(a)
            Tela.CODIGO -> TelaCodigo(a)
            Tela.BLOQUEADO -> TelaBloqueado(a)
            Tela.ACEITE -> TelaAceite(a)
            Tela.AGENDA -> TelaAgenda(a)
            Tela.ADMIN -> TelaAdmin(a)
            Tela.CONFIG -> TelaConfig(a)
            Tela.MODO -> TelaModo(a)
            Tela.PRAZOS -> TelaPrazos(a)
            Tela.APARENCIA -> TelaAparencia(a)
        }
        // Every way out of the dialog (confirm, dismiss button, tapping outside) sets atualizacao
        // to null, which removes it on the next recomposition; confirm first opens the "url"
        // value.
        a.atualizacao?.let { v ->
            AlertDialog(
                onDismissRequest = { a.atualizacao = null },
                confirmButton = {
                    Button({
                        a.abrirLink(v.optString("url"))
                        a.atualizacao = null
                    }) { Text("Atualizar") }
                },
                dismissButton = {
                    TextButton({ a.atualizacao = null }) { Text("Agora não") }
                },
                title = { Text("Nova versão!") },
                text = {
                    val n = v.optString("notas").let { if (it.isBlank()) "" else "\n\n$it" }
                    Text(
                        "A versão ${v.optString("versionName")} do aplicativo está disponível.$n\n\n" +
                            "Toque em Atualizar, baixe o arquivo e instale por cima. " +
                            "Seus compromissos continuam salvos."
                    )
                },
            )
        }
    }
}

@Composable
fun Cartao(conteudo: @Composable () -> Unit) {
    // imePadding shrinks the backdrop while the keyboard is open and the Column scrolls, so long
    // forms such as the setup screen stay reachable.
    Box(Modifier.fillMaxSize().background(barra).imePadding(), contentAlignment = Alignment.Center) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = superficie,
            contentColor = texto,
            modifier = Modifier.padding(16.dp).fillMaxWidth(),
        ) {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = { conteudo() },
            )
        }
    }
}

/**
 * Emits bare Texts with no container of its own, so the caller's Column spaces them; the subtitle
 * is skipped when blank, which is the default.
 */
@Composable
fun Titulo(t: String, subtitulo: String = "") {
    Text(t, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, lineHeight = 30.sp)
    if (subtitulo.isNotBlank()) Text(subtitulo, color = cinza, fontSize = 15.sp)
}

@Composable
fun Erro(a: MainActivity) {
    if (a.erro.isNotBlank()) Text(a.erro, color = vermelho, fontSize = 14.sp)
}

/**
 * While a.ocupado is true the button is disabled and shows a small spinner instead of the label,
 * so a running operation cannot be submitted again.
 */
@Composable
fun BotaoPrincipal(t: String, a: MainActivity, onClick: () -> Unit) {
    Button(onClick, enabled = !a.ocupado, modifier = Modifier.fillMaxWidth().height(50.dp)) {
        if (a.ocupado) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = sobreDestaque)
        } else {
            Text(t, fontSize = 16.sp)
        }
    }
}

/** Campo de senha; com mostrarRegras, lista as regras em verde quando cumpridas. */
@Composable
fun CampoSenha(rotulo: String, v: String, mudar: (String) -> Unit, mostrarRegras: Boolean = true) {
    // maxCaracteres matches the 11-character password length stated in the labels.
    Campo(rotulo, v, mudar, senha = true, maxCaracteres = 11)
    // The rule list is rebuilt from the current value on each recomposition; each pair is a rule
    // text and whether it is met, shown with ✓ and verde when met, ○ and cinza otherwise.
    if (mostrarRegras) {
        Column(Modifier.padding(start = 4.dp)) {
            for ((regra, ok) in regrasSenha(v)) {
                val t = (if (ok) "✓ " else "○ ") + regra
                Text(t, color = if (ok) verde else cinza, fontSize = 13.sp)
            }
        }
    }
}

@Composable
fun Aviso(
    a: MainActivity,
    aceito: Boolean,
    mudar: (Boolean) -> Unit,
) {
    // The notice sits in a box capped at 220dp with its own scroll, so long text does not push the
    // checkbox off the card.
    Box(
        Modifier.fillMaxWidth().heightIn(max = 220.dp)
            .border(1.dp, linha, RoundedCornerShape(8.dp))
            .background(painel),
    ) {
        Text(
            avisoPrivacidade(a.config),
            Modifier.verticalScroll(rememberScrollState()).padding(12.dp),
            fontSize = 14.sp,
        )
    }
    // The acceptance state is owned by the caller; tapping anywhere on the row sends the negated
    // value, while the Checkbox passes its new value directly.
    Row(Modifier.clickable { mudar(!aceito) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(aceito, mudar)
        Text("Li e aceito o aviso de privacidade")
    }
}

// PRIMEIRO USO
@Composable
fun TelaSetup(a: MainActivity) {
    // These values live only while TelaSetup stays in composition, so leaving the screen starts
    // the form empty again.
    var nome by remember { mutableStateOf("") }
    var nasc by remember { mutableStateOf("") }
    var celular by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var aceito by remember { mutableStateOf(false) }
    var s1 by remember { mutableStateOf("") }
    var s2 by remember { mutableStateOf("") }
    var local by remember { mutableStateOf("") }
    Cartao {
        Titulo("Primeiro administrador", "Ainda não há usuários. Cadastre você mesmo como administrador.")
        Campo("Nome completo", nome, { nome = it })
        // Ten characters fit a full dd/mm/aaaa date including both slashes.
        Campo("Data de nascimento (dd/mm/aaaa)", nasc, { nasc = it }, tipoTeclado = KeyboardType.Number, maxCaracteres = 10)
        Campo("Celular com DDD", celular, { celular = it }, tipoTeclado = KeyboardType.Phone)
        Campo("E-mail", email, { email = it }, tipoTeclado = KeyboardType.Email)
        Aviso(a, aceito, { aceito = it })
        CampoSenha("Senha (exatamente 11 caracteres)", s1, { s1 = it })
        CampoSenha("Repita a senha", s2, { s2 = it }, mostrarRegras = false)
        if (local.isNotBlank()) Text(local, color = vermelho, fontSize = 14.sp)
        Erro(a)
        BotaoPrincipal("Criar e entrar", a) {
            val iso = dataIso(nasc)
            local = when {
                nome.isBlank() || email.isBlank() -> "Preencha todos os campos."
                iso == null -> "Data de nascimento inválida."
                digitos(celular).length < 10 -> "Informe o celular com DDD."
                !aceito -> "É preciso aceitar o aviso de privacidade."
                !senhaValida(s1) -> "A senha não cumpre todas as regras indicadas abaixo do campo."
                s1 != s2 -> "As senhas não são iguais."
                else -> ""
            }
            // iso cannot be null here, because the iso == null branch would have left local
            // non-empty; name and e-mail are trimmed, while the phone and password go as typed.
            if (local.isEmpty()) a.setupAdmin(nome.trim(), iso!!, celular, email.trim(), s1)
        }
    }
}

/**
 * Takes exactly eight characters from digitos as day, month and year; for 25121990 it parses
 * 1990-12-25, and impossible dates such as 31022000 make LocalDate.parse throw, which runCatching
 * turns into null.
 */
fun dataIso(br: String): String? {
    val d = digitos(br)
    if (d.length != 8) return null
    return runCatching { LocalDate.parse("${d.substring(4)}-${d.substring(2, 4)}-${d.take(2)}").toString() }.getOrNull()
}

/** Data ISO formatada com fData; vazia se em branco. */
fun dataBr(iso: String): String = if (iso.isBlank()) "" else fData(iso)

// LOGIN
@Composable
fun TelaLogin(a: MainActivity) {
    var id by remember { mutableStateOf("") }
    var s by remember { mutableStateOf("") }
    Cartao {
        Titulo("Agenda de Compromissos", "Entre com seu celular ou código de usuário.")
        Campo("Celular ou código", id, { id = it })
        // The supporting text counts typed characters, e.g. seven typed shows "7 de 11."
        Campo(
            "Senha", s, { s = it }, senha = true, maxCaracteres = 11,
            suporte = "A senha tem exatamente 11 caracteres, com pelo menos 2 letras, 1 maiúscula, " +
                "1 minúscula e 1 símbolo. ${s.length} de 11.",
        )
        Erro(a)
        BotaoPrincipal("Entrar", a) { a.login(id, s) }
        // Clearing codNome makes TelaCodigo open on its code-entry step, and clearing erro drops
        // any stale login error.
        TextButton({ a.erro = ""; a.codNome = ""; a.tela = Tela.CODIGO }) {
            Text("Primeiro acesso ou atualizar app? Use o código enviado por e-mail")
        }
        Text(
            "Esqueceu a senha? Peça ao administrador um novo código de acesso.",
            color = cinza,
            fontSize = 14.sp,
        )
    }
}

@Composable
fun TelaCodigo(a: MainActivity) {
    // System back returns to login and clears codNome, so the next visit starts at the code step
    // again.
    BackHandler { a.erro = ""; a.codNome = ""; a.tela = Tela.LOGIN }
    // Two steps share this screen: with codNome blank the user enters identity and code; once
    // a.codNome is non-blank the password-creation step is shown instead.
    if (a.codNome.isBlank()) {
        // a.codIdent is read only when this state is first created; later changes to it do not
        // refill the field.
        var id by remember { mutableStateOf(a.codIdent) }
        var c by remember { mutableStateOf("") }
        Cartao {
            Titulo("Primeiro acesso", "Use o código de 8 caracteres que chegou no seu e-mail.")
            Campo("Celular ou código de usuário", id, { id = it })
            // The code is uppercased as it is typed, so the value sent never contains lowercase
            // letters.
            Campo("Código de acesso", c, { c = it.uppercase() }, maxCaracteres = 9)
            Erro(a)
            BotaoPrincipal("Continuar", a) { a.validarCodigo(id, c) }
            TextButton({ a.erro = ""; a.tela = Tela.LOGIN }) { Text("Já sei minha senha") }
        }
    } else {
        var aceito by remember { mutableStateOf(false) }
        var s1 by remember { mutableStateOf("") }
        var s2 by remember { mutableStateOf("") }
        var local by remember { mutableStateOf("") }
        Cartao {
            Titulo(
                "Crie sua senha",
                "Olá, ${a.codNome.split(" ").first()}. Leia o aviso de privacidade e crie a senha que você vai usar para entrar.",
            )
            Aviso(a, aceito, { aceito = it })
            CampoSenha("Nova senha (exatamente 11 caracteres)", s1, { s1 = it })
            CampoSenha("Repita a senha", s2, { s2 = it }, mostrarRegras = false)
            if (local.isNotBlank()) Text(local, color = vermelho, fontSize = 14.sp)
            Erro(a)
            BotaoPrincipal("Salvar e entrar", a) {
                // ORDEM DA TELA: AVISO, SENHA 1, SENHA 2
                local = when {
                    !aceito -> "É preciso aceitar o aviso de privacidade."
                    !senhaValida(s1) -> "A senha não cumpre todas as regras indicadas abaixo do campo."
                    s1 != s2 -> "As senhas não são iguais."
                    else -> ""
                }
                // Only s1 is passed on; s2 serves just for the equality check.
                if (local.isEmpty()) a.concluirCodigo(s1)
            }
        }
    }
}

@Composable
fun TelaAceite(a: MainActivity) {
    var aceito by remember { mutableStateOf(false) }
    Cartao {
        Titulo("Aviso de privacidade", "O aviso foi atualizado. Leia e aceite para continuar.")
        Aviso(a, aceito, { aceito = it })
        Erro(a)
        BotaoPrincipal("Aceitar e entrar", a) {
            // This screen has no local message; the missing-acceptance error goes into a.erro and
            // is shown by Erro above the button.
            if (aceito) a.aceitarAviso() else a.erro = "É preciso aceitar o aviso de privacidade."
        }
        TextButton({ a.sair() }) { Text("Sair") }
    }
}

@Composable
fun TelaBloqueado(a: MainActivity) {
    // u may be null, so every use of it goes through a safe call or a null check.
    val u = a.bloqueado
    val c = a.config
    Cartao {
        Titulo(
            "Acesso bloqueado",
            "${u?.primeiroNome ?: ""}, seu acesso está suspenso até a mensalidade ser regularizada.",
        )
        // The panel's background colour depends on TemaApp.escuro.
        Column(
            Modifier.fillMaxWidth()
                .background(
                    if (TemaApp.escuro) Color(0xFF3A1A20) else Color(0xFFFDE7EA), RoundedCornerShape(8.dp),
                ).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The end date is shown only for an automatic block that has a non-blank end date.
            if (u != null && u.bloqueioAutomatico && u.assinaturaFim.isNotBlank()) {
                Text(
                    "Sua assinatura terminou em ${fData(u.assinaturaFim)}.",
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // Uses the user's own monthly value when present; with u null or its value null,
            // c.valor is used.
            val valor = u?.valorMensalidade ?: c.valor
            Text(
                "Faça um Pix de ${brl(valor)}" + if (c.pix.isNotBlank()) " para a chave:" else ".",
                fontSize = 16.sp,
            )
            // SelectionContainer lets the user select and copy the key, and likewise the user code
            // below.
            if (c.pix.isNotBlank()) SelectionContainer { TextoPixChave(c) }
            if (c.recebedor.isNotBlank()) Text("Recebedor: ${c.recebedor}", color = cinza, fontSize = 14.sp)
            Spacer(Modifier.height(6.dp))
            Text("No campo de mensagem ou informações adicionais do Pix, escreva seu código:", fontSize = 15.sp)
            SelectionContainer { TextoPixCodigo(u) }
        }
        Text(
            "Assim que o pagamento for identificado, o administrador libera o seu acesso.",
            color = cinza, fontSize = 14.sp,
        )
        // This button is also disabled while a.ocupado is true; it clears erro and returns to
        // login.
        BotaoPrincipal("Voltar ao início", a) {
            a.erro = ""; a.tela = Tela.LOGIN
        }
    }
}

/** A chave Pix, em destaque para copiar. */
@Composable
fun TextoPixChave(c: Config) = Text(c.pix, fontSize = 18.sp, fontWeight = FontWeight.Bold)

/** O código do usuário, que vai na mensagem do Pix. */
@Composable
fun TextoPixCodigo(u: Usuario?) = Text(u?.codigo ?: "", fontSize = 22.sp, fontWeight = FontWeight.Bold)

/**
 * The 99dp corner radius exceeds half the text height, so both ends are drawn fully round.
 */
@Composable
fun Pilula(t: String, corFundo: Color, corTexto: Color) {
    Text(
        t, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = corTexto,
        modifier = Modifier.background(corFundo, RoundedCornerShape(99.dp)).padding(horizontal = 9.dp, vertical = 2.dp),
    )
}

/**
 * Draws a filled circle tam dp across, 10dp by default.
 */
@Composable fun Bolinha(cor: Color, tam: Int = 10) =
    Box(Modifier.size(tam.dp).background(cor, CircleShape))

/**
 * Adds a horizontal gap of the given width in dp, for use inside a Row.
 */
@Composable fun Espaco(largura: Int) = Spacer(Modifier.width(largura.dp))
