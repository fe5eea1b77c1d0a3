package fr.pelnenia.impact.core.position;

/**
 * Positions of an inspection axis, by index.
 */
public interface IAxisPositionAccessor {

	/**
	 * @param position a position on the axis
	 * @return the index of the nearest axis position; outside 0 .. count - 1 for a position off
	 * the axis
	 */
	int getIndex(double position);

	double getFirstPosition();

	int getPositionCount();
}
