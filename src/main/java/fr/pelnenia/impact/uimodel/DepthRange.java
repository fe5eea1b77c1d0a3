package fr.pelnenia.impact.uimodel;

/**
 * Range over the depth only, in mm.
 */
public class DepthRange extends Range {

	private final double start;
	private final double end;

	public DepthRange(double start, double end) {
		this.start = start;
		this.end = end;
	}

	public double getStart() {
		return start;
	}

	public double getEnd() {
		return end;
	}
}
