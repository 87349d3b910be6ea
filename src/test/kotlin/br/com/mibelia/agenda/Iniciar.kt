package br.com.mibelia.agenda

import java.io.File
import org.junit.Test

/**
 * O início do app para uma pessoa (README): a MainActivity no Robolectric, ligada ao servidor falso
 * de stubs/; imprime os textos da tela e deixa a imagem em target/tela.png.
 */
class Iniciar : ComApp() {
    @Test fun iniciar() {
        abrir()
        foto(File("target/tela.png"))
        println("=== Tela ${a.tela} ===")
        textos().forEach { println(it) }
    }
}
