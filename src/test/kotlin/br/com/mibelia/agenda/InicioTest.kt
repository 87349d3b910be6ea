/*
 * Checks which screen the app opens on and what it loads at startup. Without a session, the
 * server's answer on whether an administrator exists chooses between first setup and login. With a
 * saved session, the stored snapshot of events is shown and then replaced by the server's list. A
 * newer version reported by the server shows a banner that opens the download link.
 */
package br.com.mibelia.agenda

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** O início: sem sessão o servidor diz se há administrador; com sessão, o retrato e a atualização; versão nova. */
class InicioTest : ComApp() {
    @Test fun semAdministradorMostraOPrimeiroCadastroComOAvisoDoServidor() {
        abrir()
        assertEquals(Tela.SETUP, a.tela)
        ver("Primeiro administrador")
        ver("O controlador dos dados é Agenda Exemplo, pessoa física, contato: contato@agenda.example.")
        // The fake server's default version is not newer, so no update banner appears.
        assertFalse(tem("Nova versão!"))
    }

    @Test fun comAdministradorESemSessaoMostraOLogin() {
        admin()
        abrir()
        assertEquals(Tela.LOGIN, a.tela)
        ver("Entre com seu celular ou código de usuário.")
    }

    @Test fun sessaoSalvaMostraORetratoNaHoraEAtualiza() {
        val adm = admin()
        val ev = Evento("e1", "Do servidor", data = hoje().toString(), inicio = "23:59")
        rpc("agenda_evento_salvar", JSONObject().put("p_token", adm.getString("token")).put("p_evento", ev.toJson()))
        guardar(adm)
        Store(ctx).avisoPermissoesVisto = true
        Store(ctx).eventos = listOf(ev.copy(id = "e0", titulo = "Do retrato"))
        abrir()
        assertEquals(Tela.AGENDA, a.tela)
        ver("Do servidor")
        // The server's list also replaces the snapshot kept in Store.
        assertEquals(listOf("Do servidor"), Store(ctx).eventos.map { it.titulo })
        // Sem servidor, o retrato guardado aparece do mesmo jeito.
        Store(ctx).eventos = listOf(ev.copy(id = "e0", titulo = "Do retrato"))
        // With the server closed, the saved snapshot still appears and the connection error is
        // set.
        servidor.close()
        abrir()
        assertEquals(Tela.AGENDA, a.tela)
        ver("Do retrato")
        assertEquals("Sem conexão com a internet. Tente de novo.", a.erro)
    }

    @Test fun versaoNovaAvisaEAtualizarAbreOLink() {
        // A versionCode one above the installed build's code is what triggers the banner.
        servidor.versao = JSONObject().put("versionCode", BuildConfig.VERSION_CODE + 1).put("versionName", "1.0.19")
            .put("url", "http://127.0.0.1/agenda-1.0.19.apk").put("notas", "Correções.")
        abrir()
        esperar("Nova versão!")
        ver("A versão 1.0.19 do aplicativo está disponível.")
        ver("Correções.")
        clicar("Atualizar")
        // Atualizar must start an ACTION_VIEW intent with the APK URL and then dismiss the banner.
        val i = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("http://127.0.0.1/agenda-1.0.19.apk", i.dataString)
        assertFalse(tem("Nova versão!"))
    }
}
