/*
 * Maps each frame and shot of a data access to one cell of a four-dimension grid (increment,
 * scanning, sequence, shot). It reads the frame's timer and coder values, turns them into two axis
 * positions with position extractors, and turns those positions into indices with axis accessors.
 * The static build picks the first axis from the trajectory mode and wraps both extractors in
 * merged extractors when the merged manager's service is enabled. A frame with no coders, or with
 * any index out of range, gets getGlobalIndexMaxCount() as its index, and fillGlobalIndexGrids
 * skips that value. update() swaps in freshly built extractors and accessors but keeps the
 * sequence and shot counts read at construction.
 */
package fr.pelnenia.impact.access.indexer;

import fr.pelnenia.impact.access.CaptureConfigUtil;
import fr.pelnenia.impact.access.GekkoPosUtil;
import fr.pelnenia.impact.access.dataAccess.base.IDataAccess;
import fr.pelnenia.impact.core.merge.IMergedManager;
import fr.pelnenia.impact.core.position.IAxisPositionAccessor;
import fr.pelnenia.impact.core.position.extractor.AMergedPositionExtractor;
import fr.pelnenia.impact.core.position.extractor.IPositionExtractor;
import fr.pelnenia.impact.core.utils.maths.MathUtil;
import fr.pelnenia.impact.uimodel.Impact;
import fr.pelnenia.impact.util.ImpactReferenceTools;
import fr.m2m.capture.collection.iterator.IntIterator;
import fr.m2m.capture.collection.list.IntList;

import java.io.IOException;

/**
 * Default IBSt data indexer implementation.
 */
public class BasicIbstDataIndexer extends AIbstDataIndexer {

	/**
	 * Build a new IBSt data indexer for the given 'impact'
	 * @param impact impact data model
	 * @param salvoIndex salvo index
	 * @param manager merged manager
	 * @param hardwareAxisInversion true if hardware axis must be inversed, false otherwise
	 * @return new IBSt data indexer
	 */
	public static BasicIbstDataIndexer build(Impact impact, int salvoIndex, IMergedManager manager, boolean hardwareAxisInversion) {
		// The first axis follows the trajectory mode. Time mode derives its position from the
		// timer source, and Scanning mode uses the scanning axis shifted by the analysis scan
		// offset. Any other mode throws before an indexer is built.
		final IPositionExtractor firstAxisPositionExtractor;
		final IAxisPositionAccessor firstAxisPositionAccessor;
		switch (GekkoPosUtil.getTrajectoryMode(impact)) {
			case Time:
				firstAxisPositionExtractor = GekkoPosUtil.getTimePositionExtractor(impact);
				firstAxisPositionAccessor = GekkoPosUtil.getTimePositionAccessor(impact);
				break;
			case Scanning:
				final double scanOffset = ImpactReferenceTools.computeAnalysisScanOffset(impact, salvoIndex);
				firstAxisPositionExtractor = GekkoPosUtil.getScanningPositionExtractor(impact, scanOffset, hardwareAxisInversion);
				firstAxisPositionAccessor = GekkoPosUtil.getScanningPositionAccessor(impact);
				break;
			default:
				throw new UnsupportedOperationException();
		}

		final IPositionExtractor secondAxisPositionExtractor;
		final IAxisPositionAccessor secondAxisPositionAccessor;
		// The second axis is always the increment axis shifted by the analysis index offset,
		// whatever the trajectory mode.
		final double indexOffset = ImpactReferenceTools.computeAnalysisIndexOffset(impact, salvoIndex);
		secondAxisPositionExtractor = GekkoPosUtil.getIncrementPositionExtractor(impact, indexOffset, hardwareAxisInversion);
		secondAxisPositionAccessor = GekkoPosUtil.getIncrementPositionAccessor(impact);

		final IPositionExtractor extractor1;
		final IPositionExtractor extractor2;
		// With a null manager or a disabled service the raw extractors are used as they are.
		// Otherwise each extractor is wrapped with its own result of manager.build(salvoIndex), so
		// build is called twice. The accessors are never wrapped.
		if(manager!=null && manager.isServiceEnabled()) {
			extractor1 = new AMergedPositionExtractor.MergedScanningPositionExtractor(manager.build(salvoIndex), firstAxisPositionExtractor, firstAxisPositionAccessor);
			extractor2 = new AMergedPositionExtractor.MergedIncrementPositionExtractor(manager.build(salvoIndex), secondAxisPositionExtractor, secondAxisPositionAccessor);
		} else {
			extractor1 = firstAxisPositionExtractor;
			extractor2 = secondAxisPositionExtractor;
		}
		return new BasicIbstDataIndexer(impact, salvoIndex, manager, extractor1, extractor2, firstAxisPositionAccessor, secondAxisPositionAccessor, hardwareAxisInversion);
	}

	/**
	 * These four fields are not final because update() replaces them with those of a newly built
	 * indexer.
	 */
	private IPositionExtractor firstAxisPositionExtractor;
	private IPositionExtractor secondAxisPositionExtractor;
	private IAxisPositionAccessor firstAxisPositionAccessor;
	private IAxisPositionAccessor secondAxisPositionAccessor;

	/**
	 * Read once from the capture configuration when the indexer is made. update() does not refresh
	 * them.
	 */
	private final int sequenceCount;
	private final int shotCount;

	public final IMergedManager mergedManager;

	/**
	 * Takes ready-made extractors and accessors, which is how build() creates its result.
	 */
	public BasicIbstDataIndexer(Impact impact, int salvoIndex, IMergedManager mergedManager, IPositionExtractor firstAxisPositionExtractor, IPositionExtractor secondAxisPositionExtractor, IAxisPositionAccessor firstAxisPositionAccessor, IAxisPositionAccessor secondAxisPositionAccessor, boolean hardwareAxisInversion) {
		super(impact, salvoIndex, hardwareAxisInversion);
		this.mergedManager = mergedManager;
		this.firstAxisPositionExtractor = firstAxisPositionExtractor;
		this.secondAxisPositionExtractor = secondAxisPositionExtractor;
		this.firstAxisPositionAccessor = firstAxisPositionAccessor;
		this.secondAxisPositionAccessor = secondAxisPositionAccessor;

		sequenceCount = CaptureConfigUtil.getSequenceCount(impact, salvoIndex);
		shotCount = CaptureConfigUtil.getShotCount(impact, salvoIndex);
	}

	/**
	 * Repeats build()'s axis selection without a merged manager, so the extractors are never
	 * merged. Because mergedManager is null, a later update() calls build with null and relies on
	 * its null check.
	 */
	public BasicIbstDataIndexer(Impact impact, int salvoIndex, boolean hardwareAxisInversion) {
		super(impact, salvoIndex, hardwareAxisInversion);
		this.mergedManager = null;
		switch (GekkoPosUtil.getTrajectoryMode(impact)) {
			case Time:
				firstAxisPositionExtractor = GekkoPosUtil.getTimePositionExtractor(impact);
				firstAxisPositionAccessor = GekkoPosUtil.getTimePositionAccessor(impact);
				break;
			case Scanning:
				final double scanOffset = computeScanOffset(impact, salvoIndex);
				firstAxisPositionExtractor = GekkoPosUtil.getScanningPositionExtractor(impact, scanOffset, hardwareAxisInversion);
				firstAxisPositionAccessor = GekkoPosUtil.getScanningPositionAccessor(impact);
				break;
			default:
				throw new UnsupportedOperationException();
		}

		final double indexOffset = computeIndexOffset(impact, salvoIndex);
		secondAxisPositionExtractor = GekkoPosUtil.getIncrementPositionExtractor(impact, indexOffset, hardwareAxisInversion);
		secondAxisPositionAccessor = GekkoPosUtil.getIncrementPositionAccessor(impact);

		sequenceCount = CaptureConfigUtil.getSequenceCount(impact, salvoIndex);
		shotCount = CaptureConfigUtil.getShotCount(impact, salvoIndex);
	}

	/**
	 * Each grid must hold at least getGlobalIndexMaxCount() entries. Cells that no frame and shot
	 * reach keep whatever they held before. When two pairs land on the same cell, the one visited
	 * later overwrites the earlier one.
	 */
	@Override
	public void fillGlobalIndexGrids(IDataAccess access, int[] frameIndexGrid, int[] shotIndexGrid) throws IOException {
		final IntList frameIds = access.getFrameIds();
		// This local count comes from the access and hides the shotCount field. The range check in
		// getFrameShotGlobalIndex guards against it being larger.
		final int shotCount = access.getShotCount();
		for (IntIterator iter = frameIds.iterator(); iter.hasNext();) {
			final int frameId = iter.next();
			for (int shotIndex : MathUtil.count(shotCount)) {
				final int globalIndex = getFrameShotGlobalIndex(access, frameId, shotIndex);
				// Skips the out-of-range marker, which equals the grid size and would fall past
				// the end of the arrays.
				if (globalIndex < getGlobalIndexMaxCount()) {
					frameIndexGrid[globalIndex] = frameId;
					shotIndexGrid[globalIndex] = shotIndex;
				}
			}
		}
	}

	/**
	 * Example: with scanning count 10, sequence count 2 and shot count 4, shot index 6 gives
	 * sequence 1 and shot 2. A frame at increment 3 and scanning 5 then gets ((3*10+5)*2+1)*4+2 =
	 * 286.
	 */
	@Override
	public int getFrameShotGlobalIndex(IDataAccess access, int frameId, int shotIndex) throws IOException {
		final float timer = access.getTimer(frameId);
		final IntList coders = access.getCoders(frameId);
		final double firstAxisPosition;
		final int firstAxisIndex;
		final double secondAxisPosition;
		final int secondAxisIndex;
		if(coders!=null) {
			firstAxisPosition = firstAxisPositionExtractor.getPosition(timer, coders, frameId);
			firstAxisIndex = getIndex(firstAxisPositionAccessor, firstAxisPosition);
			secondAxisPosition = secondAxisPositionExtractor.getPosition(timer, coders, frameId);
			secondAxisIndex = getIndex(secondAxisPositionAccessor, secondAxisPosition);

			// shotIndex is a flat index over sequence by shot, so its bound is the product of the
			// two counts. A negative index on either axis, as getIndex can produce, is rejected
			// here as well.
			if(secondAxisIndex<0 || secondAxisIndex>=getIncrementMaxCount() ||
					firstAxisIndex<0 || firstAxisIndex>=getScanningMaxCount() ||
					shotIndex<0 || shotIndex>=getSequenceMaxCount()*getShotMaxCount()) {
				return getGlobalIndexMaxCount();
			} else {
				return getGlobalIndex(secondAxisIndex, firstAxisIndex, shotIndex / getShotMaxCount(), shotIndex % getShotMaxCount());
			}
		} else {
			// A frame without coder values cannot be placed, so it gets the out-of-range marker.
			return getGlobalIndexMaxCount();
		}
	}

	@Override
	public int getIncrementMaxCount() {
		// The counts come from the current accessors, so the grid size follows any accessors that
		// update() installs.
		return secondAxisPositionAccessor.getPositionCount();
	}

	@Override
	public int getScanningMaxCount() {
		return firstAxisPositionAccessor.getPositionCount();
	}

	@Override
	public int getSequenceMaxCount() {
		return sequenceCount;
	}

	@Override
	public int getShotMaxCount() {
		return shotCount;
	}

	/**
	 * Rebuilds through build() with the stored manager and flag, then copies only the extractors
	 * and accessors.
	 */
	@Override
	public void update() {
		BasicIbstDataIndexer dataIndexer = BasicIbstDataIndexer.build(impact, salvoIndex, mergedManager, hardwareAxisInversion);
		firstAxisPositionExtractor = dataIndexer.firstAxisPositionExtractor;
		secondAxisPositionExtractor = dataIndexer.secondAxisPositionExtractor;
		firstAxisPositionAccessor = dataIndexer.firstAxisPositionAccessor;
		secondAxisPositionAccessor = dataIndexer.secondAxisPositionAccessor;
	}
}
