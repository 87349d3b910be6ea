/*
 * Holds the app settings read from a JSON object; from maps each JSON field to a Config property
 * and returns an all-default Config when the object is null.
 */
package br.com.mibelia.agenda

import org.json.JSONObject

data class Config(
    val valor: Double = 0.0,
    val pix: String = "",
    val recebedor: String = "",
    val resp: String = "",
    val contato: String = "",
    val avisoVersao: String = "1.0"
) {
    companion object {
        // Leitura defensiva: campo ausente ou invalido vira o valor padrao.
        fun from(o: JSONObject?): Config {
            if (o == null) return Config()
            // A NaN valor falls back to 0.0, and a missing aviso_versao falls back to "1.0".
            return Config(
                valor = o.optDouble("valor", 0.0).takeUnless { it.isNaN() } ?: 0.0,
                pix = o.optStr("pix"),
                recebedor = o.optStr("recebedor"),
                resp = o.optStr("resp"),
                contato = o.optStr("contato"),
                avisoVersao = o.optString("aviso_versao", "1.0")
            )
        }
    }
}
