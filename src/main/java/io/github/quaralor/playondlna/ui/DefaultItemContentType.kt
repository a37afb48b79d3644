package io.github.quaralor.playondlna.ui

/**
 * A contentType lambda used as the default value in [items], shared as a single instance.
 */
internal val DefaultItemContentType: (Any?) -> Any? = { null }
