/*
 * JSONObject helpers. putNullableValue stores JSONObject.NULL for null, so the key stays present.
 */
package json

import org.json.JSONObject

fun JSONObject.putValue(key: String, value: Any?) {
    put(key, value)
}

fun JSONObject.putNullableValue(key: String, value: Any?) {
    if (value == null) {
        put(key, JSONObject.NULL)
    } else {
        put(key, value)
    }
}
