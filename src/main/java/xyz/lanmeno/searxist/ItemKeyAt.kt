/*
 * Maps a list index to a key computed from the item there.
 */
package xyz.lanmeno.searxist

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
