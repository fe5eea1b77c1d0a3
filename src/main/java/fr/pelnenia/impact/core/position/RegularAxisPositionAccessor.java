/*
 * Maps a position to its axis index by rounding its distance from the first position, counted in
 * steps.
 */
package fr.pelnenia.impact.core.position;

/**
 * Axis of count positions, step apart from the first one.
 */
public class RegularAxisPositionAccessor implements IAxisPositionAccessor {

	private final double firstPosition;
	private final double step;
	private final int count;

	public RegularAxisPositionAccessor(double firstPosition, double step, int count) {
		this.firstPosition = firstPosition;
		this.step = step;
		this.count = count;
	}

	@Override
	public int getIndex(double position) {
		// There is no clamping: with first 0 and step 1.5, position 4 gives round(2.67) = 3, and
		// position -1 gives -1, which is off the axis.
		return (int) Math.round((position - firstPosition) / step);
	}

	@Override
	public double getFirstPosition() {
		return firstPosition;
	}

	@Override
	public int getPositionCount() {
		return count;
	}
}
