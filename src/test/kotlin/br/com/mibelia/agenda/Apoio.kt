package br.com.mibelia.agenda

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioTrack
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import br.com.mibelia.agenda.stubs.ServidorFalso
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** O AudioTrack do Robolectric não recebe áudio de 16 bits (short[]); aqui recebe, como no aparelho, e guarda o que ouviu. */
@Implements(AudioTrack::class)
class SombraFaixa : ShadowAudioTrack() {
    companion object { val ouvidos = mutableListOf<ShortArray>() }

    @Implementation
    protected fun native_write_short(dados: ShortArray, inicio: Int, tamanho: Int, formato: Int, bloquear: Boolean): Int {
        ouvidos += dados.copyOf()
        return tamanho
    }
}

/** O app de verdade (MainActivity) no Robolectric, ligado a um servidor falso novo a cada teste. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = [SombraFaixa::class])
abstract class ComApp {
    // O Robolectric não inicia os provedores do manifesto: o do androidx.startup liga o WorkManager.
    @get:Rule(order = 0) val inicio = TestRule { base, _ ->
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java); base }
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    val servidor = ServidorFalso().also { it.apontarApp() }
    val ctx: android.app.Application get() = ApplicationProvider.getApplicationContext()
    var cena: ActivityScenario<MainActivity>? = null

    @After fun fechar() {
        ui.waitForIdle()
        cena?.close()
        servidor.close()
    }

    val a: MainActivity get() {
        var x: MainActivity? = null
        cena!!.onActivity { x = it }
        return x!!
    }

    /** Abre o app (fechando o anterior); com esperar, até a primeira tela e as chamadas ao servidor. */
    fun abrir(esperar: Boolean = true): MainActivity {
        cena?.close()
        cena = ActivityScenario.launch(MainActivity::class.java)
        if (esperar) ui.waitUntil(10_000) { a.tela != Tela.CARREGANDO && !a.ocupado }
        return a
    }

    fun rpc(nome: String, args: JSONObject = JSONObject()): Any? = runBlocking { Api.rpc(nome, args) }

    /** Cria o primeiro administrador pelo servidor e devolve a sessão. */
    fun admin(senha: String = "Senha@12345"): JSONObject = rpc("agenda_setup_admin", JSONObject()
        .put("p_nome", "Ana Admin").put("p_nascimento", "1980-01-02").put("p_celular", "11987654321")
        .put("p_email", "ana@ex.com").put("p_senha", senha).put("p_aceite", "1.0")) as JSONObject

    /** Um usuário cadastrado pelo administrador (com o código no e-mail); devolve o usuário do servidor. */
    fun usuario(adm: JSONObject, nome: String, celular: String, prazo: String = ""): JSONObject =
        rpc("agenda_adm_usuario_salvar", JSONObject().put("p_token", adm.getString("token")).put("p_dados", JSONObject()
            .put("id", "").put("nome", nome).put("nascimento", "1990-05-06").put("celular", celular)
            .put("email", nome.lowercase().replace(" ", ".") + "@ex.com").put("perfil", "usuario")
            .put("vencimento", "10").put("prazo_id", prazo))) as JSONObject

    /** Um prazo de assinatura cadastrado pelo administrador. */
    fun prazo(adm: JSONObject, nome: String, qtd: Int, un: String, v: Double) = rpc("agenda_adm_prazo_salvar", JSONObject()
        .put("p_token", adm.getString("token")).put("p_dados", JSONObject().put("id", "").put("nome", nome)
            .put("quantidade", qtd).put("unidade", un).put("valor", v).put("ativo", true)))

    /** O último código de acesso mandado para o e-mail. */
    fun codigo(email: String) = servidor.caixaDeSaida.last { it.para == email }.codigo

    /** O usuário cria a senha com o código e fica com uma sessão. */
    fun comSenha(u: JSONObject, senha: String = "Outra#12345"): JSONObject = rpc("agenda_codigo_concluir", JSONObject()
        .put("p_ident", u.getString("codigo")).put("p_codigo", codigo(u.getString("email")))
        .put("p_senha", senha).put("p_aceite", "1.0")) as JSONObject

    /** Guarda a sessão no aparelho, como depois de um login. */
    fun guardar(sessao: JSONObject) = Store(ctx).run {
        token = sessao.getString("token")
        usuario = Usuario.from(sessao.getJSONObject("usuario"))
        config = Config.from(sessao.getJSONObject("config"))
    }

    /** Entra pela tela de login, como o usuário faz. */
    fun entrarPelaTela(ident: String, senha: String) {
        escrever("Celular ou código", ident); escrever("Senha", senha)
        clicar("Entrar"); esperar()
    }

    fun ver(t: String) = ui.onNodeWithText(t, substring = true).assertExists()
    fun clicar(t: String) = ui.onNodeWithText(t).also { n -> runCatching { n.performScrollTo() } }.performClick()
    fun escrever(rotulo: String, v: String) = ui.onNodeWithText(rotulo).performTextReplacement(v)
    fun tem(t: String) = ui.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Espera as chamadas ao servidor terminarem. */
    fun esperar() = ui.waitUntil(10_000) { !a.ocupado }
    fun esperar(t: String) = ui.waitUntil(10_000) { tem(t) }

    /** Os textos da tela, de cima para baixo. */
    fun textos(): List<String> = ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    fun foto(arquivo: File) {
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        arquivo.parentFile?.mkdirs()
        arquivo.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
