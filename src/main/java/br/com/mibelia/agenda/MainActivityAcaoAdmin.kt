package br.com.mibelia.agenda

import org.json.JSONObject

/** Uma ação do administrador sobre um usuário; depois dela, pronto e a lista recarregada. */
fun MainActivity.acaoAdmin(nome: String, args: JSONObject, pronto: () -> Unit = {}) {
    executar {
        Api.rpc(nome, args.put("p_token", st.token))
        pronto()
        recarregarUsuarios()
    }
}
