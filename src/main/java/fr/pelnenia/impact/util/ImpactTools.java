package fr.pelnenia.impact.util;

import fr.pelnenia.impact.uimodel.Impact;
import fr.pelnenia.impact.uimodel.Rafale;

/**
 * Helpers over the inspection model.
 */
public final class ImpactTools {

	private ImpactTools() {
	}

	/**
	 * @return the least |t2 - t1| for t1 in [start1, end1] and t2 in [start2, end2]: 0 when the
	 * windows overlap, else the gap between them
	 */
	public static double getMinDeltaGateTime(double start1, double end1, double start2, double end2) {
		return Math.max(0, Math.max(start2 - end1, start1 - end2));
	}

	/**
	 * @return the greatest |t2 - t1| for t1 in [start1, end1] and t2 in [start2, end2]
	 */
	public static double getMaxDeltaGateTime(double start1, double end1, double start2, double end2) {
		return Math.max(end2 - start1, end1 - start2);
	}

	public static boolean isBrasSinus(Impact impact) {
		return impact.isBrasSinus();
	}

	public static int getShotCount(Rafale rafale) {
		return rafale.getShotCount();
	}

	public static int getSequenceCount(Rafale rafale) {
		return rafale.getSequenceCount();
	}
}
