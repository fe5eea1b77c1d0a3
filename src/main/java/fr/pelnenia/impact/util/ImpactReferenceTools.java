package fr.pelnenia.impact.util;

import fr.pelnenia.impact.access.CaptureCartoUtil;
import fr.pelnenia.impact.uimodel.Impact;

/**
 * Analysis reference offsets of the salvos.
 */
public final class ImpactReferenceTools {

	private ImpactReferenceTools() {
	}

	/**
	 * @return the salvo's scan offset, added to its scanning positions
	 */
	public static double computeAnalysisScanOffset(Impact impact, int salvoIndex) {
		return CaptureCartoUtil.getRafale(impact, salvoIndex).getScanOffset();
	}

	/**
	 * @return the salvo's index offset, added to its increment positions
	 */
	public static double computeAnalysisIndexOffset(Impact impact, int salvoIndex) {
		return CaptureCartoUtil.getRafale(impact, salvoIndex).getIndexOffset();
	}
}
