/*
 * Exposes the standard library's continuation interception as a public extension function.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.intercepted as interceptedImpl

fun <T> Continuation<T>.intercepted(): Continuation<T> =
  interceptedImpl()
