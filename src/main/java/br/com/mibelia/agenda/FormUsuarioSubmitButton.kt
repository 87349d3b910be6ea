/*
 * A button that validates the user form and, only when every check passes, sends the fields to the
 * activity's save call as JSON. The validation message goes into the local state, and an empty
 * message is what allows the save. The save result is passed on to fechar.
 */
package br.com.mibelia.agenda

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
fun FormUsuarioSubmitButton(
    activity: MainActivity,
    usuario: Usuario?,
    prazo: Prazo?,
    fechar: (Boolean) -> Unit,
    nasc: MutableState<String>,
    nome: MutableState<String>,
    email: MutableState<String>,
    cel: MutableState<String>,
    local: MutableState<String>,
    perfil: MutableState<String>,
    venc: MutableState<Int>,
    conteudo: @Composable RowScope.() -> Unit
) {
    Button(onClick = {
        val iso: String? = dataIso(nasc.value)
        // Mensagem de validação; vazia quando o formulário está correto
        local.value = (if (nome.value.isBlank() || email.value.isBlank()) "Preencha todos os campos." else if (iso == null) "Data de nascimento inválida." else if (digitos(cel.value).length < 10) "Informe o celular com DDD." else "")
        if (local.value.isEmpty()) activity.salvarUsuario(JSONObject().put("id", (usuario?.id ?: "")).put("nome", nome.value.trim()).put("nascimento", iso).put("celular", digitos(cel.value)).put("email", email.value.trim()).put("perfil", perfil.value).put("vencimento", (if (venc.value == 0) "" else venc.value.toString())).put("prazo_id", (if (usuario == null && prazo != null) prazo.id.toString() else ""))) { fechar(it) }
    }, enabled = (activity.ocupado.not()), content = conteudo)
}
