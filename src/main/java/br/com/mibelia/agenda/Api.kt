package br.com.mibelia.agenda

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener

/** Modulo de rede que conversa com o Supabase. */
object Api {
    // URL and key come from the settings agenda.url / agenda.chave (system properties); the
    // defaults are the app's own values.
    internal val url get() = System.getProperty("agenda.url", "https://agenda-backend.example").trimEnd('/')
    internal val anon get() = System.getProperty("agenda.chave", "YOUR_SUPABASE_ANON_KEY")

    /** Chama uma funcao RPC do banco e devolve o valor JSON da resposta (ou null se vazia). */
    suspend fun rpc(nome: String, args: JSONObject = JSONObject()): Any? =
        withContext(Dispatchers.IO) {
            // Fails before any network call when the URL or key is blank, so a missing setup never
            // shows up as a connection error.
            if (url.isBlank() || anon.isBlank()) throw ErroApi("nao_configurado")
            val con = try {
                (URL("$url/rest/v1/rpc/$nome").openConnection() as HttpURLConnection)
            } catch (_: IOException) {
                throw ErroApi("sem_internet")
            }
            con.requestMethod = "POST"
            con.connectTimeout = 15000
            con.readTimeout = 25000
            con.doOutput = true
            con.setRequestProperty("apikey", anon)
            // The Bearer header is sent only for keys starting with "eyJ"; other keys travel only
            // in apikey.
            if (anon.startsWith("eyJ")) con.setRequestProperty("Authorization", "Bearer $anon")
            con.setRequestProperty("Content-Type", "application/json")
            try {
                con.outputStream.use { it.write(args.toString().toByteArray()) }
                val codigo = con.responseCode
                val texto = (if (codigo in 200..299) con.inputStream
                             else con.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
                if (codigo !in 200..299) {
                    // A body that is not JSON, or has no message, falls back to "erro_servidor".
                    val msg = runCatching { JSONObject(texto).optString("message") }
                        .getOrDefault("").ifBlank { "erro_servidor" }
                    throw ErroApi(msg)
                }
                // Resposta vazia vira null; um objeto com "erro" vira ErroApi.
                val valor = if (texto.isBlank()) null else JSONTokener(texto).nextValue()
                // A 2xx reply can still be a failure: an object with "erro" throws and carries the
                // whole object.
                if (valor is JSONObject && valor.has("erro")) {
                    throw ErroApi(valor.getString("erro"), valor)
                }
                valor
            } catch (e: IOException) {
                throw ErroApi("sem_internet")
            } finally {
                // Runs on success and on every thrown error.
                con.disconnect()
            }
        }

    /** GET publico do version.json; null em qualquer falha. */
    suspend fun versao(): JSONObject? = withContext(Dispatchers.IO) {
        if (url.isBlank()) return@withContext null
        try {
            // The timestamp makes each URL unique so caches never serve a stale version.
            val con = (URL("$url/storage/v1/object/public/agenda-app/version.json?t=${System.currentTimeMillis()}")
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000; readTimeout = 10000
            }
            if (con.responseCode != 200) return@withContext null
            JSONObject(con.inputStream.bufferedReader().use { it.readText() })
        } catch (_: Exception) { null }
    }
}
