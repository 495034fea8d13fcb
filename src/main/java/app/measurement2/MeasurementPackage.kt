/*
 * Holds one package's picture price, measurement count, total price and optional headline, all as
 * display strings.
 */
package app.measurement2

data class MeasurementPackage(
  val pricePerPicture: String,
  val measurementCount: String,
  val price: String,
  val headline: String?
)
