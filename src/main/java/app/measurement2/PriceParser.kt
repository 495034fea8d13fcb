/*
 * Turns a JSON array of packages into MeasurementPackage objects by searching each element's
 * serialized text for key strings rather than reading its fields. extractValue cuts the text after
 * a key up to the next comma. Numbers keep only digits, and prices also keep dots. formatPrice
 * then pads prices to two decimals. The headline loses underscores and quotes and is uppercased.
 */
package app.measurement2

import java.util.Locale
import org.json.JSONArray
import org.json.JSONException

@Throws(JSONException::class)
fun parsePrices(prices: JSONArray): List<MeasurementPackage> {
  val packageList = ArrayList<MeasurementPackage>()
  val length = prices.length()

  if (length > 0) {
    for (i in 0 until length) {
      val json = prices.get(i).toString()
      val pricePerPicture = extractPrice(json, "price_per_picture\":")
      val measurementCount = extractNumber(json, "measurements\":", false)
      val price = extractPrice(json, "price\":")
      val headline = extractHeadline(json)
      packageList.add(MeasurementPackage(pricePerPicture, measurementCount, price, headline))
    }
  }

  return packageList
}

private fun extractPrice(json: String, key: String): String {
  val value = extractNumber(json, key, true)
  return formatPrice(value)
}

private fun extractNumber(json: String, key: String, allowDot: Boolean): String {
  // A missing key makes the !! throw NullPointerException, so each element needs the price,
  // measurement and price-per-picture keys.
  val raw = extractValue(json, key)!!
  return filterDigits(raw, allowDot)
}

private fun extractHeadline(json: String): String? {
  val raw = extractValue(json, "headline\":\"") ?: return null
  return cleanHeadline(raw).uppercase(Locale.getDefault())
}

// Reads the raw text after the key up to the next comma (or up to the last character).
private fun extractValue(json: String, key: String): String? {
  val startIndex = json.indexOf(key)
  if (startIndex == -1) {
    return null
  }

  val valueStart = startIndex + key.length
  val remainder = json.substring(valueStart)
  val commaIndex = remainder.indexOf(",")
  // Without a following comma the last character is dropped, which for the final field is the
  // closing brace: "5}" yields "5".
  val valueEnd = if (commaIndex == -1) remainder.length - 1 else commaIndex
  return remainder.substring(0, valueEnd)
}

private fun filterDigits(input: String, allowDot: Boolean): String =
  input.filter { it in '0'..'9' || (allowDot && it == '.') }

private fun cleanHeadline(input: String): String =
  input.replace("_", " ").replace("\"", "")

// Pads the price to two decimal places.
private fun formatPrice(input: String): String {
  var price = input
  if (!price.contains(".")) {
    price += "."
  }

  val dotIndex = price.indexOf(".")
  when {
    // For "12.5" the dot sits at 2, and length minus 3 is 1, so one "0" gives "12.50". For "12" a
    // dot is appended first, and 2 exceeds length minus 2, giving "12.00". Three or more decimals
    // stay unchanged.
    dotIndex > price.length - 3 -> {
      if (dotIndex > price.length - 2) {
        price += "00"
      } else {
        price += "0"
      }
    }
  }

  return price
}
