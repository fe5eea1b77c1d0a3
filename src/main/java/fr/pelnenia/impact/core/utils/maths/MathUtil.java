package fr.pelnenia.impact.core.utils.maths;

import java.util.stream.IntStream;

/**
 * Small maths helpers.
 */
public final class MathUtil {

	private MathUtil() {
	}

	/**
	 * @param count number of values
	 * @return 0, 1, ... count - 1, for a for-each loop
	 */
	public static Iterable<Integer> count(int count) {
		return () -> IntStream.range(0, count).iterator();
	}

	/**
	 * @return value, raised to min and lowered to max; min wins when the bounds cross
	 */
	public static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * @param cos cosine of the angle
	 * @param sin sine of the angle
	 * @param vector 2D vector
	 * @return the vector rotated by the angle, counterclockwise
	 */
	public static double[] rotate(double cos, double sin, double[] vector) {
		return new double[] {cos * vector[0] - sin * vector[1], sin * vector[0] + cos * vector[1]};
	}
}
