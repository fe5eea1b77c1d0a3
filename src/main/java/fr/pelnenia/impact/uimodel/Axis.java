package fr.pelnenia.impact.uimodel;

/**
 * Inspection axis: its positions (first position, step and count) and, for an axis that a coder
 * reads, the coder's index in the frame's coders and its resolution (position per coder step).
 */
public class Axis {

	private final double firstPosition;
	private final double step;
	private final int count;
	private final int coderIndex;
	private final double resolution;

	public Axis(double firstPosition, double step, int count, int coderIndex, double resolution) {
		this.firstPosition = firstPosition;
		this.step = step;
		this.count = count;
		this.coderIndex = coderIndex;
		this.resolution = resolution;
	}

	public double getFirstPosition() {
		return firstPosition;
	}

	public double getStep() {
		return step;
	}

	public int getCount() {
		return count;
	}

	public int getCoderIndex() {
		return coderIndex;
	}

	public double getResolution() {
		return resolution;
	}
}
