/*
 * An agenda event kept as a data class and carried as a JSONObject. toJson writes all twelve
 * fields under their own names, and from reads them back. minutos turns the start time into
 * minutes since midnight through hm.
 */
package br.com.mibelia.agenda

import org.json.JSONObject

/** Um evento da agenda, lido e gravado como JSON. */
data class Evento(
    val id: String,
    val titulo: String,
    val tipo: String = "compromisso",
    val data: String,
    val inicio: String,          // "HH:MM"
    val fim: String = "",
    val antes: Int = 0,
    val som: String = "sino",
    val voz: String = "",
    val falar: Boolean = true,
    val repetir: String = "nao",
    val obs: String = "",
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("titulo", titulo).put("tipo", tipo).put("data", data)
        .put("inicio", inicio).put("fim", fim).put("antes", antes).put("som", som)
        .put("voz", voz).put("falar", falar).put("repetir", repetir).put("obs", obs)

    /**
     * For example, "09:00" gives 540, and a malformed start time counts its unreadable parts as 0.
     */
    val minutos: Int get() = hm(inicio)

    companion object {
        // A missing key gets the constructor's default, except inicio, which becomes "09:00". Only
        // fim, voz and obs go through optStr, so a JSON null in those three fields becomes an
        // empty string.
        fun from(o: JSONObject) = Evento(
            id = o.optString("id"),
            titulo = o.optString("titulo"),
            tipo = o.optString("tipo", "compromisso"),
            data = o.optString("data"),
            inicio = o.optString("inicio", "09:00"),
            fim = o.optStr("fim"),
            antes = o.optInt("antes", 0),
            som = o.optString("som", "sino"),
            voz = o.optStr("voz"),
            falar = o.optBoolean("falar", true),
            repetir = o.optString("repetir", "nao"),
            obs = o.optStr("obs"),
        )
    }
}
