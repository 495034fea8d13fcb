/*
 * Small comparison helpers: a float check against an absolute tolerance (inclusive), and a
 * null-safe equality in which two nulls count as equal.
 */
package app.measure;

public class Comparisons {
	public static boolean isWithinTolerance(float a, float b, float tolerance) {
		float diff = Math.abs(a - b);
		return diff <= tolerance;
	}

	public static boolean areEqual(Object a, Object b) {
		if (a == null && b == null) {
			return true;
		} else if (a == null || b == null) {
			return false;
		} else {
			return a.equals(b);
		}
	}
}
