/*
 * Declares a coroutine context element, looked up by its companion Key, that wraps continuations
 * and later releases the wrapped ones.
 */
package r8

import kotlin.coroutines.CoroutineContext

interface ContinuationInterceptor : CoroutineContext.Element {

    companion object Key : CoroutineContext.Key<ContinuationInterceptor>

    fun <T> interceptContinuation(
            continuation: Continuation<T>): Continuation<T>

    fun releaseInterceptedContinuation(continuation: Continuation<*>)
}
