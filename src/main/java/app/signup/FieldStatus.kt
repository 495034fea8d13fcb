/*
 * Outcome of validating one form field: accepted, rejected, or empty.
 */
package app.signup

enum class FieldStatus { VALID, INVALID, BLANK }
