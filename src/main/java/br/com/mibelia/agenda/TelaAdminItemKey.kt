/*
 * Turns a list index into the key function's result for that item.
 */
package br.com.mibelia.agenda

class TelaAdminItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
