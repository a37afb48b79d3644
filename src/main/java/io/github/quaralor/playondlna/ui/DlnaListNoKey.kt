package io.github.quaralor.playondlna.ui

// Item key selector that yields no key for any device entry.
internal val DlnaListNoKey = object : Function1<Any?, Nothing?> {
    // A null key leaves each item keyed by its position in the list.
    override fun invoke(item: Any?): Nothing? = null
}
