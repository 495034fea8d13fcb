/*
 * Holds the inside and outside samples from splitByPerimeter.
 */
package app.geometry

import app.timber.model.Sample

class SplitDetections(val inside: List<Sample>, private val outside: List<Sample>) {

}
