/*
 * Content-type function that returns null for every item, whatever it is.
 */
package xyz.lanmeno.searxist

public object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
