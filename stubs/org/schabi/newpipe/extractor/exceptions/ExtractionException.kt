// Stand-in for NewPipe Extractor's exceptions (not served by the registries here).
package org.schabi.newpipe.extractor.exceptions

/**
 * This stub has no constructor that takes only a cause, unlike the library's ExtractionException.
 */
open class ExtractionException(message: String, cause: Throwable? = null) : Exception(message, cause)

class ParsingException(message: String, cause: Throwable? = null) : ExtractionException(message, cause)
