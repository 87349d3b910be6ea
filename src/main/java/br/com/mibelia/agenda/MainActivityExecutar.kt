package br.com.mibelia.agenda

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** Roda uma ação, trata o erro de sessão e só depois libera a tela. */
fun MainActivity.executar(bloco: suspend () -> Unit) {
    // The busy flag is raised and the old error cleared before the coroutine starts, so the screen
    // shows the pending state at once.
    ocupado = true
    erro = ""
    lifecycleScope.launch {
        try {
            bloco()
        } catch (e: Exception) {
            // Sessão inválida: a sessão local deixou de valer. Volta ao login.
            if ((e as? ErroApi)?.codigo == "sessao_invalida") { limparSessao(); tela = Tela.LOGIN }
            if ((e as? ErroApi)?.codigo == "bloqueado") {
                // Conta bloqueada: guarda o usuário, derruba a sessão local e
                // mostra a tela de bloqueado.
                bloqueado = usuario
                limparSessao()
                tela = Tela.BLOQUEADO
            }
            erro = mensagemErro(e)
        } finally {
            // This runs after success, failure or cancellation, so the busy flag is always
            // released.
            ocupado = false
        }
    }
}
