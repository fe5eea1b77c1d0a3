package fr.pelnenia.impact.access.indexer;

import fr.pelnenia.impact.core.position.IAxisPositionAccessor;
import fr.pelnenia.impact.uimodel.Impact;
import fr.pelnenia.impact.util.ImpactReferenceTools;

import java.util.Iterator;

/**
 * Generic abstract implementation for IBSt indexer.
 * IBSt indexer is able to compute maximum position indices according to IBSt global indexer.
 * IBSt maximum position index depends on maximum shot index (see 'getShotMaxCount'), used sequence
 * index count (see 'getSequenceMaxCount'), scanning maximum index (see 'getScanningMaxCount') and
 * increment maximum index (see 'getIncrementMaxCount')
 */
public abstract class AIbstDataIndexer extends ADataIndexer implements IIbstDataIndexer {

	/**
	 * Dimension ids for getDimIndexMaxCount. getGlobalIndex nests them with increment outermost
	 * (slowest changing) and shot innermost (fastest changing).
	 */
	public static final int INCREMENT_DIM = 0;
	public static final int SCANNING_DIM = 1;
	public static final int SEQUENCE_DIM = 2;
	public static final int SHOT_DIM = 3;
	public static final int DIM_COUNT = 4;


	public final Impact impact;
	public final int salvoIndex;
	public final boolean hardwareAxisInversion;

	public AIbstDataIndexer(Impact impact, int salvoIndex) {
		this(impact, salvoIndex, true);
	}

	public AIbstDataIndexer(Impact impact, int salvoIndex, boolean hardwareAxisInversion) {
		this.impact = impact;
		this.salvoIndex = salvoIndex;
		this.hardwareAxisInversion = hardwareAxisInversion;
	}

	@Override
	public int getGlobalIndex(int increment, int scanning, int sequence, int shot) {
		// Row-major flattening. With scanning max 10, sequence max 2 and shot max 3, (1, 4, 1, 2)
		// gives ((1*10+4)*2+1)*3+2 = 89. No range check is made, so callers must keep each index
		// below its max count.
		return (((increment*getScanningMaxCount() + scanning) * getSequenceMaxCount() + sequence) * getShotMaxCount()) + shot;
	}

	@Override
	public int getGlobalIndexCount(int incrementStart, int incrementEnd, int scanningStart, int scanningEnd,
			int sequenceStart, int sequenceEnd, int shotStart, int shotEnd) {
		// End bounds are exclusive, so increment 0..2, scanning 0..3 and single sequence and shot
		// ranges give 2*3*1*1 = 6. Any empty range gives 0.
		return (incrementEnd-incrementStart)*(scanningEnd-scanningStart)*(sequenceEnd-sequenceStart)*(shotEnd-shotStart);
	}

	@Override
	public Iterator<Integer> buildGlobalIndexIterator(int incrementStart, int incrementEnd, int scanningStart, int scanningEnd,
			int sequenceStart, int sequenceEnd, int shotStart, int shotEnd) {
		return super.buildGlobalIndexIterator(incrementStart, incrementEnd, scanningStart, scanningEnd,
				sequenceStart, sequenceEnd, shotStart, shotEnd);
	}

	@Override
	public final int getIncrementIndex(int globalIndex) {
		return getDimIndex(INCREMENT_DIM, globalIndex);
	}

	@Override
	public final int getScanningIndex(int globalIndex) {
		return getDimIndex(SCANNING_DIM, globalIndex);
	}

	@Override
	public final int getSequenceIndex(int globalIndex) {
		return getDimIndex(SEQUENCE_DIM, globalIndex);
	}

	@Override
	public final int getShotIndex(int globalIndex) {
		return getDimIndex(SHOT_DIM, globalIndex);
	}

	@Override
	public final int getDimIndexMaxCount(int dim) {
		switch(dim) {
			case INCREMENT_DIM:
				return getIncrementMaxCount();
			case SCANNING_DIM:
				return getScanningMaxCount();
			case SEQUENCE_DIM:
				return getSequenceMaxCount();
			case SHOT_DIM:
				return getShotMaxCount();
			default:
				// Only the four ids 0..3 are valid dimensions.
				throw new UnsupportedOperationException();
		}
	}

	@Override
	public final int getDimCount() {
		return DIM_COUNT;
	}

	@Override
	public void updateOffset() {
		update();
	}

	public abstract void update();

	/**
	 * Return scan offset the in given 'impact' and for given 'salvoIndex'
	 * @param impact impact data model
	 * @param salvoIndex salvo index
	 * @return scan offset
	 */
	public final double computeScanOffset(Impact impact, int salvoIndex) {
		return ImpactReferenceTools.computeAnalysisScanOffset(impact, salvoIndex);
	}

	/**
	 * Return index offset the in given 'impact' and for given 'salvoIndex'
	 * @param impact impact data model
	 * @param salvoIndex salvo index
	 * @return index offset
	 */
	public final double computeIndexOffset(Impact impact, int salvoIndex) {
		return ImpactReferenceTools.computeAnalysisIndexOffset(impact, salvoIndex);
	}

	/**
	 * With inversion, the accessor's raw index is returned. Without it, the index is shifted so
	 * that the accessor's first position maps to 0.
	 */
	public int getIndex(IAxisPositionAccessor accessor, double position) {
		final int index;
		if (hardwareAxisInversion) {
			index = accessor.getIndex(position);
		} else {
			// index relative to the index of the accessor's first position
			index = accessor.getIndex(position)-accessor.getIndex(accessor.getFirstPosition());
		}
		return index;
	}
}
