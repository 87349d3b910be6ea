/*
 * Function object that ignores its argument and always returns null.
 */
package br.com.mibelia.agenda

object TelaAdminNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
