package app.runtime

/**
 * Marker for function objects returning [R].
 */
interface FunctionMarker<R>
