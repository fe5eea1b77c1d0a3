package fr.pelnenia.impact.core.position.extractor;

import fr.m2m.capture.collection.list.IntList;
import fr.pelnenia.impact.core.merge.IMerge;
import fr.pelnenia.impact.core.position.IAxisPositionAccessor;

/**
 * Wraps an extractor and adds the shift that a merge gives each frame on the extractor's axis.
 */
public abstract class AMergedPositionExtractor implements IPositionExtractor {

	protected final IMerge merge;
	private final IPositionExtractor extractor;

	protected AMergedPositionExtractor(IMerge merge, IPositionExtractor extractor) {
		this.merge = merge;
		this.extractor = extractor;
	}

	@Override
	public double getPosition(float timer, IntList coders, int frameId) {
		return extractor.getPosition(timer, coders, frameId) + getShift(frameId);
	}

	/**
	 * @return the merge's shift of that frame on this axis
	 */
	protected abstract double getShift(int frameId);

	/**
	 * Scanning position shifted by the merge. The accessor is the axis that the positions are
	 * placed on; the merge gives the shifts in its unit.
	 */
	public static class MergedScanningPositionExtractor extends AMergedPositionExtractor {

		public MergedScanningPositionExtractor(IMerge merge, IPositionExtractor extractor, IAxisPositionAccessor accessor) {
			super(merge, extractor);
		}

		@Override
		protected double getShift(int frameId) {
			return merge.getScanningShift(frameId);
		}
	}

	/**
	 * Increment position shifted by the merge. The accessor is the axis that the positions are
	 * placed on; the merge gives the shifts in its unit.
	 */
	public static class MergedIncrementPositionExtractor extends AMergedPositionExtractor {

		public MergedIncrementPositionExtractor(IMerge merge, IPositionExtractor extractor, IAxisPositionAccessor accessor) {
			super(merge, extractor);
		}

		@Override
		protected double getShift(int frameId) {
			return merge.getIncrementShift(frameId);
		}
	}

	/**
	 * Skew angle shifted by the merge, which was built for the given salvo.
	 */
	public static class MergedSkewPositionExtractor extends AMergedPositionExtractor {

		public MergedSkewPositionExtractor(IMerge merge, IPositionExtractor extractor, int salvoIndex) {
			super(merge, extractor);
		}

		@Override
		protected double getShift(int frameId) {
			return merge.getSkewShift(frameId);
		}
	}
}
