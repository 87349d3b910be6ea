package br.com.mibelia.agenda

import org.json.JSONObject

/** status: "bloqueado" ou "ativo". */
fun MainActivity.mudarStatus(u: Usuario, status: String) =
    acaoAdmin("agenda_adm_status", JSONObject().put("p_id", u.id).put("p_status", status))
