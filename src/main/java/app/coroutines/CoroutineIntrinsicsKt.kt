package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Only a ContinuationImpl can be intercepted; any other continuation is returned unchanged.
 */
fun <T> Continuation<T>.intercepted(): Continuation<T> =
  (this as? ContinuationImpl)?.intercepted() ?: this
