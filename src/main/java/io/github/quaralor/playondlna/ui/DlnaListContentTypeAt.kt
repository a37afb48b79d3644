package io.github.quaralor.playondlna.ui

// Resolves the content type of the item at the given index.
internal class DlnaListContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * The index must lie within items, otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
