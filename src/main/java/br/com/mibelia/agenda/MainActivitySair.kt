package br.com.mibelia.agenda

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun MainActivity.sair(t: String) {
    // Marca o acesso como encerrado no servidor. Melhor esforço: falhas são ignoradas.
    lifecycleScope.launch {
        // Any failure is swallowed, so leaving never waits on the server or shows an error.
        runCatching {
            Api.rpc("agenda_sair", JSONObject().put("p_token", t))
        }
    }
}

/** Menu Sair: encerra a sessão no servidor, esquece a sessão local e volta ao login. */
fun MainActivity.sair() {
    st.token?.let { sair(it) }
    limparSessao()
    tela = Tela.LOGIN
}
