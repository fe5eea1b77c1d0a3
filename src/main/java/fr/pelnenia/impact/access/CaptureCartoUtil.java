package fr.pelnenia.impact.access;

import fr.pelnenia.impact.core.position.IAxisPositionAccessor;
import fr.pelnenia.impact.core.position.RegularAxisPositionAccessor;
import fr.pelnenia.impact.uimodel.Axis;
import fr.pelnenia.impact.uimodel.Impact;
import fr.pelnenia.impact.uimodel.Rafale;
import fr.pelnenia.impact.util.ImpactTools;

/**
 * Axes of the carto analysis: the scanning axis (MPOS.y1) first, then the increment axis (MPOS.y2)
 * with one position per pseudo transducer (sequence and shot) in each increment step.
 */
public final class CaptureCartoUtil {

	private CaptureCartoUtil() {
	}

	public static Rafale getRafale(Impact impact, int salvoIndex) {
		return impact.getCalibration().getRafales().getRafale().get(salvoIndex);
	}

	public static IAxisPositionAccessor buildFirstAxisPositionAccessor(Impact impact, int salvoIndex) {
		return GekkoPosUtil.getScanningPositionAccessor(impact);
	}

	/**
	 * @param positionCount positions per increment step
	 * @return the increment axis, each of its steps cut into positionCount positions
	 */
	public static IAxisPositionAccessor buildSecondAxisPositionAccessor(Impact impact, int salvoIndex, int positionCount) {
		final Axis axis = impact.getIncrementAxis();
		return new RegularAxisPositionAccessor(axis.getFirstPosition(), axis.getStep() / positionCount, axis.getCount() * positionCount);
	}

	/**
	 * @param pseudoTransducerIndex flat sequence and shot index
	 * @return the {scanning, increment} offset of that pseudo transducer: at no skew, it lands on
	 * its own position of the increment step
	 */
	public static double[] computePseudoTransducerOffset(Impact impact, int salvoIndex, int pseudoTransducerIndex) {
		final Rafale rafale = getRafale(impact, salvoIndex);
		final int positionCount = ImpactTools.getShotCount(rafale) * ImpactTools.getSequenceCount(rafale);
		return new double[] {0, pseudoTransducerIndex * impact.getIncrementAxis().getStep() / positionCount};
	}
}
