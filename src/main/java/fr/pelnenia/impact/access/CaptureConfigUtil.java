/*
 * Looks up one salvo by its index in the inspection's calibration, through
 * CaptureCartoUtil.getRafale, and returns its sequence or shot count as ImpactTools computes it.
 */
package fr.pelnenia.impact.access;

import fr.pelnenia.impact.uimodel.Impact;
import fr.pelnenia.impact.util.ImpactTools;

/**
 * Acquisition settings of the salvos.
 */
public final class CaptureConfigUtil {

	private CaptureConfigUtil() {
	}

	public static int getSequenceCount(Impact impact, int salvoIndex) {
		return ImpactTools.getSequenceCount(CaptureCartoUtil.getRafale(impact, salvoIndex));
	}

	public static int getShotCount(Impact impact, int salvoIndex) {
		return ImpactTools.getShotCount(CaptureCartoUtil.getRafale(impact, salvoIndex));
	}
}
