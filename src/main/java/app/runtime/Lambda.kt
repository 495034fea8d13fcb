package app.runtime

import java.io.Serializable

/**
 * Serializable function-object base whose text form comes from Reflection.renderLambdaToString.
 */
abstract class Lambda<R>(open val arity: Int) : FunctionMarker<R>, Serializable {

    override fun toString(): String = Reflection.renderLambdaToString(this)
}
