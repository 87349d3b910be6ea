package br.com.mibelia.agenda

import android.Manifest
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** O início do app: guarda o estado das telas e faz a ponte com o servidor e o aparelho. */
class MainActivity : ComponentActivity() {
    var tela by mutableStateOf(Tela.CARREGANDO)
    var ocupado by mutableStateOf(false)
    var erro by mutableStateOf("")
    /** Aviso único sobre as permissões, mostrado na agenda. */
    var aviso by mutableStateOf("")
    var usuario by mutableStateOf<Usuario?>(null)
    /** Quem teve o acesso bloqueado, para a tela de bloqueio. */
    var bloqueado by mutableStateOf<Usuario?>(null)
    var config by mutableStateOf(Config())
    var eventos by mutableStateOf<List<Evento>>(emptyList())
    var usuarios by mutableStateOf<List<Usuario>>(emptyList())
    var prazos by mutableStateOf<List<Prazo>>(emptyList())
    // Primeiro acesso: quem teve o código confirmado (codNome em branco = ainda no passo do código).
    var codIdent by mutableStateOf("")
    var codCodigo by mutableStateOf("")
    var codNome by mutableStateOf("")
    /** version.json de uma versão mais nova, enquanto o aviso está aberto. */
    var atualizacao by mutableStateOf<JSONObject?>(null)
    var modoExibicao by mutableStateOf("agenda")
    var permissoesOk by mutableStateOf(true)
    /** A tela de onde as Configurações foram abertas. */
    var origemConfig = Tela.AGENDA
    val st by lazy { Store(this) }

    private lateinit var voz: Voz
    private var vozOk by mutableStateOf(false)
    private var aoDitar: ((String) -> Unit)? = null
    private val ditado = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { aoDitar?.invoke(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TemaApp.carregar(this)
        voz = Voz(this) { vozOk = voz.disponivel }
        config = st.config
        val salvo = st.usuario
        if (st.token != null && salvo != null) {
            // Sessão salva: mostra o retrato guardado na hora e atualiza pelo servidor.
            usuario = salvo
            eventos = st.eventos
            tela = Tela.AGENDA
            executar { carregarEventos() }
        } else executar {
            try {
                val r = Api.rpc("agenda_estado") as JSONObject
                r.optJSONObject("config")?.let { config = Config.from(it); st.config = config }
                tela = if (r.optBoolean("tem_admin")) Tela.LOGIN else Tela.SETUP
            } finally {
                // Sem resposta do servidor, o login mostra o erro.
                if (tela == Tela.CARREGANDO) tela = Tela.LOGIN
            }
        }
        lifecycleScope.launch {
            Api.versao()?.let { if (it.optInt("versionCode") > BuildConfig.VERSION_CODE) atualizacao = it }
        }
        setContent { Tema { Conteudo() } }
    }

    override fun onResume() {
        super.onResume()
        conferirPermissoes()
    }

    override fun onDestroy() {
        voz.fechar()
        super.onDestroy()
    }

    /** As permissões que faltavam na última conferência: "notif", "tela", "bateria". */
    private var faltam by mutableStateOf(emptySet<String>())

    /** Confere as permissões (a faixa mostra as que faltam) e, na primeira vez na agenda com alguma faltando, avisa. */
    fun conferirPermissoes() {
        faltam = setOfNotNull(
            "notif".takeIf { Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED },
            "tela".takeIf { Build.VERSION.SDK_INT >= 34 &&
                !(getSystemService(NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent() },
            "bateria".takeIf { !(getSystemService(POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(packageName) })
        permissoesOk = faltam.isEmpty()
        if (tela == Tela.AGENDA && !permissoesOk && !st.avisoPermissoesVisto) {
            st.avisoPermissoesVisto = true
            aviso = "Para os avisos tocarem e falarem na hora certa, mesmo com o celular bloqueado, " +
                "libere as permissões indicadas na faixa amarela."
        }
    }

    fun faltaNotificacao() = "notif" in faltam

    fun faltaTelaCheia() = "tela" in faltam

    fun faltaBateria() = "bateria" in faltam

    /** "notif" pede a permissão; "tela" e "bateria" abrem a página do sistema. */
    fun pedirPermissao(tipo: String) {
        val pacote = Uri.parse("package:$packageName")
        when (tipo) {
            "notif" -> requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            "tela" -> startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pacote))
            "bateria" -> startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pacote))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        conferirPermissoes()
    }

    /** Ditado pelo reconhecimento de voz do sistema, em português; pronto recebe o texto ouvido. */
    fun ditar(pronto: (String) -> Unit) {
        aoDitar = pronto
        try {
            ditado.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR"))
        } catch (_: ActivityNotFoundException) {
            erro = "Este celular não tem reconhecimento de voz."
        }
    }

    /** Toca o alarme do evento como ele tocaria: som, depois o texto falado. */
    fun testar(ev: Evento) {
        startService(Intent(this, AlarmService::class.java).putExtra("evento", ev.toJson().toString()))
    }

    fun vozDisponivel() = vozOk

    fun abrirLink(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
