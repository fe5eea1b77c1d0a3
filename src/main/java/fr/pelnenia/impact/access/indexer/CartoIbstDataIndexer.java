/*
 * Places each frame and shot of a data access in a two-dimension grid for Carto analysis. The
 * sequence and shot dimensions are collapsed to size 1, so every shot is told apart by its
 * position alone. The probe's scanning and increment positions are shifted by a per-shot
 * pseudo-transducer offset that is turned by the frame's skew angle. The shifted positions are
 * mapped to indices through the two axis accessors. The static builder picks the accessors, builds
 * the three extractors, wraps them when the merge service is enabled, and precomputes one offset
 * per shot. update() swaps in new extractors and accessors from a fresh build.
 */
package fr.pelnenia.impact.access.indexer;

import fr.pelnenia.impact.access.CaptureCartoUtil;
import fr.pelnenia.impact.access.CaptureConfigUtil;
import fr.pelnenia.impact.access.GekkoPosUtil;
import fr.pelnenia.impact.access.dataAccess.base.IDataAccess;
import fr.pelnenia.impact.core.merge.IMergedManager;
import fr.pelnenia.impact.core.position.IAxisPositionAccessor;
import fr.pelnenia.impact.core.position.extractor.AMergedPositionExtractor;
import fr.pelnenia.impact.core.position.extractor.IPositionExtractor;
import fr.pelnenia.impact.core.utils.maths.MathUtil;
import fr.pelnenia.impact.uimodel.Impact;
import fr.pelnenia.impact.uimodel.Rafale;
import fr.pelnenia.impact.util.ImpactReferenceTools;
import fr.pelnenia.impact.util.ImpactTools;
import fr.m2m.capture.collection.iterator.IntIterator;
import fr.m2m.capture.collection.list.IntList;

import java.io.IOException;

/**
 * {@link IIbstDataIndexer} specific for Carto analysis.
 * <p/>
 * It is mainly used to construct global index grid See {@link #fillGlobalIndexGrids(IDataAccess, int[], int[])} in
 * an efficient way.
 * Indexes in each dimension are handle through {@link IAxisPositionAccessor}. More precisely it uses
 * {@link CaptureCartoUtil#buildFirstAxisPositionAccessor(Impact, int)} for first dimension and
 * {@link CaptureCartoUtil#buildSecondAxisPositionAccessor(Impact, int, int)} for the second dimension. position is
 * computed with the scanning and increment position extractors, shifted by the pseudo transducer offset rotated
 * by the skew position.
 * <p/>
 * In this case :
 * - sequence count is 1,
 * - shot index max is 1,
 * - first dimension is handle through MPOS.y1 position,
 * - second dimension is handle through the concatenation of MPOS.y2 and sequence/shot indices,
 *
 * @see IIbstDataIndexer
 * @see #fillGlobalIndexGrids(IDataAccess, int[], int[])
 * @see IAxisPositionAccessor
 * @see CaptureCartoUtil
 */
public class CartoIbstDataIndexer extends AIbstDataIndexer {

	/**
	 * Build an CARTO specific IBSt data indexer for the given 'impact'
	 * @param impact impact data model
	 * @param salvoIndex salvo index
	 * @param manager merged manager
	 * @param hardwareAxisInversion true if hardware axis must be inversed, false otherwise
	 * @return new IBSt data indexer
	 */
	public static CartoIbstDataIndexer buildCartoIbstDataIndexer(Impact impact, int salvoIndex, IMergedManager manager, boolean hardwareAxisInversion) {

		// In bras-sinus mode the standard scanning and increment accessors are used. Otherwise
		// Carto accessors are built, and the second one also receives the salvo's shot count times
		// its sequence count.
		final IAxisPositionAccessor firstAxisPositionAccessor;
		final IAxisPositionAccessor secondAxisPositionAccessor;
		if (ImpactTools.isBrasSinus(impact)) {
			firstAxisPositionAccessor = GekkoPosUtil.getScanningPositionAccessor(impact);
			secondAxisPositionAccessor = GekkoPosUtil.getIncrementPositionAccessor(impact);
		} else {
			firstAxisPositionAccessor = CaptureCartoUtil.buildFirstAxisPositionAccessor(impact, salvoIndex);
			final Rafale rafale = CaptureCartoUtil.getRafale(impact, salvoIndex);
			secondAxisPositionAccessor = CaptureCartoUtil.buildSecondAxisPositionAccessor(
					impact, salvoIndex, ImpactTools.getShotCount(rafale)*ImpactTools.getSequenceCount(rafale));
		}

		final double scanOffset = ImpactReferenceTools.computeAnalysisScanOffset(impact, salvoIndex);
		IPositionExtractor mposYPositionExtractor = GekkoPosUtil.getScanningPositionExtractor(impact, scanOffset, hardwareAxisInversion);
		final double indexOffset = ImpactReferenceTools.computeAnalysisIndexOffset(impact, salvoIndex);
		IPositionExtractor mposZPositionExtractor = GekkoPosUtil.getIncrementPositionExtractor(impact, indexOffset, hardwareAxisInversion);
		IPositionExtractor gearFeederRotPositionExtractor = GekkoPosUtil.getSkewPositionExtractor(impact, salvoIndex, hardwareAxisInversion);
		// The manager must be non-null, since isServiceEnabled() is called on it directly. When
		// the service is enabled, each of the three extractors gets its own
		// manager.build(salvoIndex).
		if(manager.isServiceEnabled()) {
			mposYPositionExtractor = new AMergedPositionExtractor.MergedScanningPositionExtractor(manager.build(salvoIndex), mposYPositionExtractor, firstAxisPositionAccessor);
			mposZPositionExtractor = new AMergedPositionExtractor.MergedIncrementPositionExtractor(manager.build(salvoIndex), mposZPositionExtractor, secondAxisPositionAccessor);
			gearFeederRotPositionExtractor = new AMergedPositionExtractor.MergedSkewPositionExtractor(manager.build(salvoIndex), gearFeederRotPositionExtractor, salvoIndex);
		}

		// One offset is computed for each flat shot index, from 0 to sequence count times shot
		// count minus one. getFrameShotGlobalIndex indexes this array by shotIndex, so any shot
		// index from the access must stay below this count.
		final int pseudoTransducerCount = CaptureConfigUtil.getSequenceCount(impact, salvoIndex)*CaptureConfigUtil.getShotCount(impact, salvoIndex);
		final double[][] pseudoTransducerOffsets = new double[pseudoTransducerCount][];
		for(int i=0;i<pseudoTransducerCount;i++) {
			pseudoTransducerOffsets[i] = CaptureCartoUtil.computePseudoTransducerOffset(impact, salvoIndex, i);
		}

		return new CartoIbstDataIndexer(
				impact, salvoIndex, manager,
				firstAxisPositionAccessor, secondAxisPositionAccessor,
				mposYPositionExtractor, mposZPositionExtractor, gearFeederRotPositionExtractor,
				pseudoTransducerOffsets, hardwareAxisInversion);
	}


	private IPositionExtractor scanningPositionExtractor;
	private IPositionExtractor incrementPositionExtractor;
	private IPositionExtractor skewPositionExtractor;
	private IAxisPositionAccessor firstAxisPositionAccessor;
	private IAxisPositionAccessor secondAxisPositionAccessor;

	/**
	 * Final and never refreshed: update() keeps the offsets computed when the indexer was built.
	 */
	private final double[][] pseudoTransducerOffsets;

	public final IMergedManager mergedManager;

	/**
	 * Private, so instances come only from buildCartoIbstDataIndexer.
	 */
	private CartoIbstDataIndexer(Impact impact, int salvoIndex, IMergedManager mergedManager,
			IAxisPositionAccessor firstAxisPositionAccessor, IAxisPositionAccessor secondAxisPositionAccessor,
			IPositionExtractor mposYPositionExtractor, IPositionExtractor mposZPositionExtractor, IPositionExtractor gearFeederRotPositionExtractor, double[][] pseudoTransducerOffsets,
			boolean hardwareAxisInversion) {
		super(impact, salvoIndex, hardwareAxisInversion);
		this.mergedManager = mergedManager;
		this.firstAxisPositionAccessor = firstAxisPositionAccessor;
		this.secondAxisPositionAccessor = secondAxisPositionAccessor;
		this.scanningPositionExtractor = mposYPositionExtractor;
		this.incrementPositionExtractor = mposZPositionExtractor;
		this.skewPositionExtractor = gearFeederRotPositionExtractor;
		this.pseudoTransducerOffsets = pseudoTransducerOffsets;
	}

	/**
	 * The grid size is read once before the loops. Each shot of a frame can reach its own cell
	 * because every shot is shifted by a different offset. A later pair overwrites an earlier one
	 * that falls on the same cell.
	 */
	@Override
	public void fillGlobalIndexGrids(IDataAccess access, int[] frameIndexGrid, int[] shotIndexGrid) throws IOException {
		final int globalMax = getGlobalIndexMaxCount();
		final IntList frameIds = access.getFrameIds();
		final int shotCount = access.getShotCount();
		for (IntIterator iter = frameIds.iterator(); iter.hasNext();) {
			final int frameId = iter.next();
			for (int shotIndex=0; shotIndex<shotCount; shotIndex++) {
				final int globalIndex = getFrameShotGlobalIndex(access, frameId, shotIndex);
				if (globalIndex < globalMax) {
					frameIndexGrid[globalIndex] = frameId;
					shotIndexGrid[globalIndex] = shotIndex;
				}
			}
		}
	}

	@Override
	public int getFrameShotGlobalIndex(IDataAccess access, int frameId, int shotIndex) throws IOException {
		final float timer = access.getTimer(frameId);
		final IntList coders = access.getCoders(frameId);
		if(coders!=null) {
			final double gearFeederRotPosition = skewPositionExtractor.getPosition(timer, coders, frameId);
			// The skew position is taken in degrees and converted to radians. Its cosine and sine
			// are passed together with this shot's offset, and element 0 of the result shifts the
			// scanning position while element 1 shifts the increment position.
			final double[] transducerOffset = MathUtil.rotate(
					Math.cos(Math.toRadians(gearFeederRotPosition)),
					Math.sin(Math.toRadians(gearFeederRotPosition)),
					pseudoTransducerOffsets[shotIndex]);
			final double scanningPosition = scanningPositionExtractor.getPosition(timer, coders, frameId)+transducerOffset[0];
			final int firstAxisIndex = getIndex(firstAxisPositionAccessor, scanningPosition);
			final double incrementPosition = incrementPositionExtractor.getPosition(timer, coders, frameId)+transducerOffset[1];
			final int secondAxisIndex = getIndex(secondAxisPositionAccessor, incrementPosition);

			// The bounds are the accessor position counts, which are the same values
			// getScanningMaxCount() and getIncrementMaxCount() return.
			if (firstAxisIndex>=0 && firstAxisIndex< firstAxisPositionAccessor.getPositionCount() && secondAxisIndex>=0 && secondAxisIndex< secondAxisPositionAccessor.getPositionCount()) {
				// With sequence and shot counts of 1 the index is increment times scanning count
				// plus scanning. For example, increment 2 and scanning 7 with 100 scanning
				// positions give 207.
				return getGlobalIndex(secondAxisIndex, firstAxisIndex, 0, 0);
			} else {
				return getGlobalIndexMaxCount();
			}
		} else {
			return getGlobalIndexMaxCount();
		}
	}

	/**
	 * Returns the accessor currently held. After update() a reference obtained earlier still
	 * points to the old accessor.
	 */
	public IAxisPositionAccessor getFirstAxisPositionAccessor() {
		return firstAxisPositionAccessor;
	}

	public IAxisPositionAccessor getSecondAxisPositionAccessor() {
		return secondAxisPositionAccessor;
	}

	@Override
	public int getIncrementMaxCount() {
		return secondAxisPositionAccessor.getPositionCount();
	}

	@Override
	public int getScanningMaxCount() {
		return firstAxisPositionAccessor.getPositionCount();
	}

	/**
	 * Fixed at 1 because the per-shot offsets replace the sequence and shot dimensions in the
	 * grid.
	 */
	@Override
	public int getSequenceMaxCount() {
		return 1;
	}

	@Override
	public int getShotMaxCount() {
		return 1;
	}

	/**
	 * Builds a new indexer with the stored manager and flag, then copies its extractors and
	 * accessors. The pseudo-transducer offsets and the manager stay as they were.
	 */
	@Override
	public void update() {
		CartoIbstDataIndexer dataIndexer = buildCartoIbstDataIndexer(impact, salvoIndex, mergedManager, hardwareAxisInversion);
		scanningPositionExtractor = dataIndexer.scanningPositionExtractor;
		incrementPositionExtractor = dataIndexer.incrementPositionExtractor;
		skewPositionExtractor = dataIndexer.skewPositionExtractor;
		firstAxisPositionAccessor = dataIndexer.firstAxisPositionAccessor;
		secondAxisPositionAccessor = dataIndexer.secondAxisPositionAccessor;
	}

}
