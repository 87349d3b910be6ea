package br.com.mibelia.agenda

import org.json.JSONObject

/** Erro de chamada à API, identificado pelo código. */
class ErroApi(val codigo: String, val extra: JSONObject? = null) : Exception(codigo)
