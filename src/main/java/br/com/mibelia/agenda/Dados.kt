/*
 * Shared helpers for the agenda: converting "HH:MM" text into minutes, reading JSON strings so
 * that null becomes empty, turning API error codes into Portuguese messages, reading the current
 * date and time, and checking password rules. mensagemErro takes the code from an ErroApi when it
 * gets one and otherwise uses the exception message. senhaValida is built on regrasSenha, so the
 * rule list shown to the user and the final yes/no check stay the same.
 */
package br.com.mibelia.agenda

import java.time.LocalDate
import java.time.LocalDateTime
import org.json.JSONObject

/** Converte "HH:MM" em minutos desde meia-noite. */
fun hm(t: String): Int {
    // A missing or non-numeric part counts as 0 and the range is not checked: "09:30" gives 570,
    // "7" gives 420, and "25:00" gives 1500.
    val partes = t.split(":")
    val h = partes.getOrNull(0)?.toIntOrNull() ?: 0
    val m = partes.getOrNull(1)?.toIntOrNull() ?: 0
    return h * 60 + m
}

/** getString que converte JSON null em "" (optString devolveria a STRING "null"). */
fun JSONObject.optStr(k: String): String = if (isNull(k)) "" else optString(k, "")

const val AVISO_VERSAO = "1.0"

/** Traduz o código de erro da API pra mensagem em português. */
fun mensagemErro(e: Throwable): String = when ((e as? ErroApi)?.codigo ?: e.message ?: "") {
    "sem_permissao" -> "Você não tem permissão para isso."
    "login_invalido" -> "Celular, código ou senha incorretos."
    "login_travado" -> "Muitas tentativas erradas. Aguarde 15 minutos e tente de novo."
    "bloqueado" -> "Seu acesso está bloqueado."
    "sem_internet" -> "Sem conexão com a internet. Tente de novo."
    "primeiro_acesso" -> "Você ainda não criou sua senha. Use o código de acesso que recebeu por e-mail."
    "sessao_invalida" -> "Sua sessão terminou. Entre de novo."
    "celular_em_uso" -> "Já existe um usuário com este celular."
    "codigo_incorreto" -> "Código incorreto. Restam ${(e as? ErroApi)?.extra?.optInt("restantes") ?: 0} tentativas."
    "codigo_travado" -> "Código bloqueado após 5 tentativas. Peça um novo ao administrador."
    "codigo_vencido" -> "Este código venceu (vale 48 horas). Peça um novo ao administrador."
    "sem_codigo" -> "Não há código de acesso ativo. Peça um novo ao administrador."
    "ja_configurado" -> "O administrador já foi cadastrado. Entre com seu celular e senha."
    "celular_invalido" -> "Informe o celular com DDD."
    "senha_invalida" -> "A senha precisa ter exatamente 11 caracteres, com pelo menos 2 letras, 1 maiúscula, 1 minúscula e 1 símbolo."
    "prazo_invalido" -> "Preencha o nome e a duração do prazo."
    "nao_configurado" -> "O aplicativo ainda não foi ligado ao servidor."
    "email_nao_configurado" -> "O envio de e-mail ainda não foi configurado no servidor."
    else -> "Não foi possível concluir agora. Tente de novo."
}

/**
 * Uses the system clock and the default time zone.
 */
fun hoje(): LocalDate = LocalDate.now()

fun agora(): LocalDateTime = LocalDateTime.now()

/** Regras da senha. Devolve (regra, ok). */
fun regrasSenha(s: String): List<Pair<String, Boolean>> {
    // isLetter also accepts accented letters, and the symbol rule accepts any character that is
    // neither a letter nor a digit, including a space; "Abcdefghij!" (11 characters) passes all
    // five rules.
    val letras = s.count { it.isLetter() }
    return listOf(
        "Exatamente 11 caracteres (${s.length} de 11)" to (s.length == 11),
        "Pelo menos 2 letras" to (letras >= 2),
        "Pelo menos 1 letra maiúscula" to s.any { it.isUpperCase() },
        "Pelo menos 1 letra minúscula" to s.any { it.isLowerCase() },
        "Pelo menos 1 símbolo (ex.: @ # ! $ %)" to s.any { !it.isLetterOrDigit() },
    )
}

/**
 * True only when every rule in regrasSenha holds, so an empty string fails on the length rule.
 */
fun senhaValida(s: String): Boolean = regrasSenha(s).all { it.second }
