package br.com.mibelia.agenda

import org.json.JSONObject

/** Manda um código novo por e-mail; a senha ou o código anterior deixam de valer. */
fun MainActivity.novoCodigo(u: Usuario, pronto: () -> Unit) =
    acaoAdmin("agenda_adm_novo_codigo", JSONObject().put("p_id", u.id), pronto)
