// Stand-in for the acquisition SDK's review data types, which no registry serves: only the members that the project calls.
package fr.m2m.capture.review.data.standard;

/**
 * One sample of a signal: a value at a time.
 */
public interface ISampleData {

	float getValue();

	float getTime();

	/**
	 * @return true unless the time is NaN or infinite
	 */
	default boolean isValid() {
		return !Float.isNaN(getTime()) && !Float.isInfinite(getTime());
	}
}
