/*
 * Holds the four bounds of a soft gate's extent over distance and depth, fixed by the constructor
 * and read back through getters. No order between a start and its end is checked.
 */
package fr.pelnenia.impact.uimodel;

/**
 * Range over the distance and the depth.
 */
public class DistanceAndDepthRange extends Range {

	private final double startDistance;
	private final double endDistance;
	private final double startDepth;
	private final double endDepth;

	public DistanceAndDepthRange(double startDistance, double endDistance, double startDepth, double endDepth) {
		this.startDistance = startDistance;
		this.endDistance = endDistance;
		this.startDepth = startDepth;
		this.endDepth = endDepth;
	}

	public double getStartDistance() {
		return startDistance;
	}

	public double getEndDistance() {
		return endDistance;
	}

	public double getStartDepth() {
		return startDepth;
	}

	public double getEndDepth() {
		return endDepth;
	}
}
