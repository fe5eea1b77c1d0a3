package fr.pelnenia.impact.access;

import fr.pelnenia.impact.core.position.IAxisPositionAccessor;
import fr.pelnenia.impact.core.position.RegularAxisPositionAccessor;
import fr.pelnenia.impact.core.position.extractor.IPositionExtractor;
import fr.pelnenia.impact.uimodel.Axis;
import fr.pelnenia.impact.uimodel.EnumTrajectoryMode;
import fr.pelnenia.impact.uimodel.Impact;

/**
 * Position extractors and axis accessors of an inspection's trajectory. A coder axis places a
 * frame at its coder value times the axis resolution, mirrored when the hardware axis is inverted,
 * plus an offset.
 */
public final class GekkoPosUtil {

	private GekkoPosUtil() {
	}

	public static EnumTrajectoryMode getTrajectoryMode(Impact impact) {
		return impact.getTrajectoryMode();
	}

	/**
	 * @return the frame's timer
	 */
	public static IPositionExtractor getTimePositionExtractor(Impact impact) {
		return (timer, coders, frameId) -> timer;
	}

	public static IAxisPositionAccessor getTimePositionAccessor(Impact impact) {
		return buildAxisPositionAccessor(impact.getTimeAxis());
	}

	public static IPositionExtractor getScanningPositionExtractor(Impact impact, double scanOffset, boolean hardwareAxisInversion) {
		return buildCoderPositionExtractor(impact.getScanningAxis(), scanOffset, hardwareAxisInversion);
	}

	public static IAxisPositionAccessor getScanningPositionAccessor(Impact impact) {
		return buildAxisPositionAccessor(impact.getScanningAxis());
	}

	public static IPositionExtractor getIncrementPositionExtractor(Impact impact, double indexOffset, boolean hardwareAxisInversion) {
		return buildCoderPositionExtractor(impact.getIncrementAxis(), indexOffset, hardwareAxisInversion);
	}

	public static IAxisPositionAccessor getIncrementPositionAccessor(Impact impact) {
		return buildAxisPositionAccessor(impact.getIncrementAxis());
	}

	/**
	 * @return the skew angle in degrees: the rotary axis position plus the salvo's skew
	 */
	public static IPositionExtractor getSkewPositionExtractor(Impact impact, int salvoIndex, boolean hardwareAxisInversion) {
		return buildCoderPositionExtractor(impact.getRotaryAxis(), CaptureCartoUtil.getRafale(impact, salvoIndex).getSkew(), hardwareAxisInversion);
	}

	private static IPositionExtractor buildCoderPositionExtractor(Axis axis, double offset, boolean hardwareAxisInversion) {
		final int coderIndex = axis.getCoderIndex();
		final double resolution = hardwareAxisInversion ? -axis.getResolution() : axis.getResolution();
		return (timer, coders, frameId) -> coders.get(coderIndex) * resolution + offset;
	}

	private static IAxisPositionAccessor buildAxisPositionAccessor(Axis axis) {
		return new RegularAxisPositionAccessor(axis.getFirstPosition(), axis.getStep(), axis.getCount());
	}
}
