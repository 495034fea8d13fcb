/*
 * Base for function objects: holds their arity and uses Kotlin's reflection helper for toString.
 */
package app.runtime

import java.io.Serializable
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

abstract class Lambda<R>(override val arity: Int) : FunctionMarker<R>, FunctionBase<R>, Serializable {

    override fun toString(): String = Reflection.renderLambdaToString(this)
}
