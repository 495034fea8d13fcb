/*
 * Declares one operation that turns a TransformInput into a TransformResult.
 */
package app.tools

import app.transform.TransformInput
import app.transform.TransformResult

interface Transformer {
    fun transform(input: TransformInput): TransformResult
}
