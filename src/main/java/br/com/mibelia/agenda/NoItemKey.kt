/*
 * Content-type function that returns null for every item it receives.
 */
package br.com.mibelia.agenda

private object NoItemKey : (Any) -> Any? {
  override fun invoke(value: Any): Any? = null
}
