package io.github.quaralor.playondlna.ui

/**
 * Maps an index in [items] to the key of the item at that index.
 */
internal class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<*>) :
    (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
