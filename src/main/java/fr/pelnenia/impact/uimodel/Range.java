package fr.pelnenia.impact.uimodel;

/**
 * Extent of a soft gate on an image.
 */
public abstract class Range implements Cloneable {

	/**
	 * @return a copy of this range
	 */
	public Range deepClone() {
		try {
			return (Range) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
