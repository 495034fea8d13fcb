/*
 * Turns a JSON object string into multipart form fields. flattenInto parses the string, and the
 * three private functions recurse through objects and arrays, building bracketed keys and
 * collecting each leaf as one key and text pair in a shared list. The pairs are added to the
 * builder only after the whole tree is walked, so a JSONException leaves the builder untouched.
 */
package app.measurement2

import okhttp3.MultipartBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Flattens nested JSON into form keys such as "parent[child]" and "parent[]".
fun flattenInto(builder: MultipartBody.Builder, json: String) {
  // Example: {"a":{"b":1,"c":[2,3]}} gives a[b]=1, a[c][]=2 and a[c][]=3, added in that order.
  val result = mutableListOf<Pair<String, String>>()
  // The input must be a JSON object; an array or malformed text throws JSONException here.
  flattenObject(JSONObject(json), "", result)
  for ((key, value) in result) {
    builder.addFormDataPart(key, value)
  }
}

@Throws(JSONException::class)
private fun flattenObject(
  obj: JSONObject,
  parentKey: String,
  result: MutableList<Pair<String, String>>
) {
  val keys = obj.keys()
  while (keys.hasNext()) {
    val key = keys.next()
    // Top-level keys are sent without brackets.
    val newKey = if (parentKey.isEmpty()) {
      key
    } else {
      "$parentKey[$key]"
    }
    flattenValue(obj.get(key), newKey, result)
  }
}

@Throws(JSONException::class)
private fun flattenArray(
  array: JSONArray,
  parentKey: String,
  result: MutableList<Pair<String, String>>
) {
  // Elements share one key with no index, so {"l":[{"x":1}]} gives l[][x]=1. An empty array adds
  // nothing.
  val newKey = "$parentKey[]"
  val length = array.length()
  if (length > 0) {
    for (i in 0 until length) {
      flattenValue(array.get(i), newKey, result)
    }
  }
}

@Throws(JSONException::class)
private fun flattenValue(
  value: Any?,
  key: String,
  result: MutableList<Pair<String, String>>
) {
  // Objects and arrays recurse with the key built so far, so recursion depth follows the JSON
  // nesting. Anything else becomes one pair, which sends JSONObject.NULL as the text "null".
  when {
    value is JSONObject -> flattenObject(value, key, result)
    value is JSONArray -> flattenArray(value, key, result)
    // A JSON null is JSONObject.NULL, not a Kotlin null, so it takes the else branch.
    value == null -> result.add(key to "")
    else -> result.add(key to value.toString())
  }
}
