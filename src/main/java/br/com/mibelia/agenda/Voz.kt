/*
 * Wraps Android TextToSpeech to speak alerts in Brazilian Portuguese on the alarm audio stream.
 * The engine starts asynchronously: its init callback sets ok, then calls pronta. Until that
 * callback succeeds, falar skips speaking and only runs fim. Each falar call replaces any speech
 * in progress, and fechar releases the engine.
 */
package br.com.mibelia.agenda

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/** Fala em português do Brasil. Suporta tom (aguda/grave/padrão) e encadeamento. */
class Voz(ctx: Context, private val pronta: (() -> Unit)? = null) {

    private var ok = false
    private val tts: TextToSpeech = TextToSpeech(ctx.applicationContext) { status ->
        if (status == TextToSpeech.SUCCESS) {
            val r = tts.setLanguage(Locale("pt", "BR"))
            ok = (r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED)
            // If pt-BR data is missing or unsupported, generic Portuguese is tried, and any
            // non-negative result counts as usable.
            if (!ok) ok = tts.setLanguage(Locale("pt")) >= 0
            tts.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
        }
        // This runs even when init failed, so callers should check disponivel.
        pronta?.invoke()
    }

    val disponivel get() = ok

    /**
     * Fala o texto. tom: "aguda", "grave", "lenta" ou "" (padrão).
     * fim() é chamado quando terminar de falar (ou em erro).
     */
    fun falar(texto: String, tom: String = "", fim: (() -> Unit)? = null) {
        // Even without speech, fim still runs at once so chained calls keep going.
        if (!ok) { fim?.invoke(); return }
        when (tom) {
            "aguda" -> { tts.setPitch(1.25f); tts.setSpeechRate(1.0f) }
            "grave" -> { tts.setPitch(0.8f);  tts.setSpeechRate(0.95f) }
            "lenta" -> { tts.setPitch(1.0f);  tts.setSpeechRate(0.8f) }
            else    -> { tts.setPitch(1.0f);  tts.setSpeechRate(1.0f) }
        }
        // The listener is replaced on each call, so an earlier fim stops being reported once a
        // newer falar starts.
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) { fim?.invoke() }
            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) { fim?.invoke() }
        })
        tts.speak(texto, TextToSpeech.QUEUE_FLUSH, Bundle(), "aviso")
    }

    fun parar() { runCatching { tts.stop() } }

    fun fechar() {
        // Any exception from stop or shutdown is swallowed.
        runCatching {
            tts.stop()
            tts.shutdown()
        }
    }
}
