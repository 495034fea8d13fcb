/*
 * Declares a callback that is resumed with a Result and carries its coroutine context.
 */
package r8

import kotlin.coroutines.CoroutineContext

interface Continuation<in T> {

    val context: CoroutineContext

    fun resumeWith(result: Result<T>)
}
