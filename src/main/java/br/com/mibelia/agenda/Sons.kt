/*
 * Synthesizes short sounds from lists of notes into 16-bit mono PCM and plays them on the alarm
 * audio usage. de picks a Som by key, gerar mixes that Som's notes into one sample buffer, and
 * tocar loads the buffer into a static AudioTrack. The field atual holds the one track in use.
 * tocar calls parar before it stores a new track, so starting a sound always stops the previous
 * one.
 */
package br.com.mibelia.agenda

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin

/** Sons procedurais via AudioTrack */
object Sons {
  /**
   * Sample rate in Hz. gerar, the AudioFormat and the duration returned by tocar all rely on this
   * one value.
   */
  private const val sampleRate = 22050
  /**
   * Track that is playing now; null when nothing is playing or after parar.
   */
  private var atual: AudioTrack? = null

  /**
   * The order here matters because de falls back to index 0. Keys should be unique, since
   * firstOrNull returns only the first match.
   */
  private val lista = listOf(
    Som("sino", "Sino", 0xFFA9C7FF, listOf(
      Nota(880.0, 0.0, 1.4, "sine", 0.35),
      Nota(1760.0, 0.0, 0.9, "sine", 0.12),
      Nota(2637.0, 0.0, 0.5, "sine", 0.06))),
    Som("campainha", "Campainha", 0xFFFFD08A, listOf(
      Nota(659.0, 0.0, 0.8, "sine", 0.35),
      Nota(523.0, 0.45, 1.2, "sine", 0.35))),
    Som("digital", "Bipe digital", 0xFFB8F0C4, listOf(0.0, 0.16, 0.32, 0.8, 0.96, 1.12).map { Nota(1046.0, it, 0.09, "square", 0.08) }),
    Som("marimba", "Marimba", 0xFFF7B7A3, listOf(
      Nota(523.0, 0.0, 0.4, "triangle", 0.4),
      Nota(659.0, 0.14, 0.4, "triangle", 0.4),
      Nota(784.0, 0.28, 0.4, "triangle", 0.4),
      Nota(1046.0, 0.42, 0.7, "triangle", 0.4))),
    Som("alarme", "Alarme", 0xFFFF9B9B, (0..2).map { Nota(600.0, it * 0.45, 0.35, "saw", 0.09, 950.0) }),
    Som("harpa", "Harpa", 0xFFD7B8FF, listOf(392.0, 494.0, 587.0, 698.0, 784.0, 988.0, 1175.0, 1397.0)
      .mapIndexed { i, f -> Nota(f, i * 0.07, 0.9, "sine", 0.18) }),
    Som("gota", "Gota", 0xFF9FE6EF, listOf(
      Nota(1500.0, 0.0, 0.16, "sine", 0.35, 450.0),
      Nota(1500.0, 0.3, 0.16, "sine", 0.35, 450.0))),
    Som("fanfarra", "Fanfarra", 0xFFFFE27A, listOf(
      Nota(523.0, 0.0, 0.14, "square", 0.07),
      Nota(659.0, 0.15, 0.14, "square", 0.07),
      Nota(784.0, 0.3, 0.14, "square", 0.07),
      Nota(1046.0, 0.45, 0.6, "square", 0.07)))
  )

  fun getLista(): List<Som> = lista
  /**
   * An unknown key or an empty string yields the first entry, so this never throws on a bad key.
   */
  fun de(k: String): Som = lista.firstOrNull { it.k == k } ?: lista[0]
  /** A chave de um som que existe: a dada, ou "sino". */
  fun valido(k: String?): String = de(k ?: "").k

  private fun gerar(s: Som): ShortArray {
    // Adds a 0.1 s tail after the latest note ends. For example, at=0.45 and d=1.2 give 1.75 s,
    // which is 38587 samples.
    val total = (s.notas.maxOf { it.at + it.d } + 0.1)
    val n = (total * sampleRate).toInt()
    val buf = DoubleArray(n)
    for (nota in s.notas) {
      val i0 = (nota.at * sampleRate).toInt()
      val nn = (nota.d * sampleRate).toInt()
      var fase = 0.0
      for (j in 0 until nn) {
        val t = j / sampleRate.toDouble()
        // When f2>0, the pitch sweeps exponentially from f to f2 over the note. With f=1500 and
        // f2=450, the pitch at t=d/2 is 1500·√0.3 ≈ 822 Hz.
        val f = if (nota.f2 > 0) nota.f * exp(ln(nota.f2 / nota.f) * (t / nota.d)) else nota.f
        // Phase is accumulated sample by sample instead of computed as f·t, so the wave stays
        // continuous while the pitch changes.
        fase += 2 * PI * f / sampleRate
        // Any unknown onda plays as a sine wave.
        val v = when (nota.onda) {
          "square" -> if (sin(fase) >= 0) 1.0 else -1.0
          "saw" -> ((fase / (2 * PI)) % 1.0) * 2 - 1
          "triangle" -> (2 / PI) * asin(sin(fase))
          else -> sin(fase)
        }
        // The envelope is a linear 10 ms attack followed by exponential decay; at t=d it has
        // fallen to e⁻⁵ ≈ 0.7%.
        val env = minOf(1.0, t / 0.01) * exp(-5.0 * t / nota.d)
        // Overlapping notes add together. This check drops any sample that would fall past the
        // buffer end.
        if (i0 + j < n) buf[i0 + j] += v * nota.v * env
      }
    }
    // Clips the mix to [-1,1] and scales it to 32000, which is below Short.MAX_VALUE, so the
    // result cannot overflow.
    return ShortArray(n) { i -> (buf[i].coerceIn(-1.0, 1.0) * 32000).toInt().toShort() }
  }

  /** Toca o som e devolve a duração (ms) pra cronometrar o fim */
  fun tocar(k: String): Long {
    // Synthesis runs before parar, so the old sound keeps playing while the new buffer is
    // computed.
    val buf = gerar(de(k))
    parar()
    // USAGE_ALARM: o som sai pelo canal de alarme
    val track = AudioTrack.Builder()
      .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
      .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
      .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(buf.size * 2).build()
    // In MODE_STATIC, the data must be written before play. The buffer size is the sample count ×
    // 2 bytes.
    track.write(buf, 0, buf.size)
    track.play()
    atual = track
    // Integer milliseconds. For example, 38587 samples give 1749 ms.
    return buf.size * 1000L / sampleRate
  }

  fun parar() {
    // stop can throw if the track is in a bad state. runCatching lets release and the reset to
    // null still run.
    runCatching { atual?.stop() }
    atual?.release()
    atual = null
  }
}
