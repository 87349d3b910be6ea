/*
 * Turns a list index into the content-type result for that item.
 */
package br.com.mibelia.agenda

class TelaAdminItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
