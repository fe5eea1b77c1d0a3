package fr.pelnenia.impact.core.merge;

/**
 * Merge of the acquisitions behind one salvo: the shift that it gives each frame on each axis.
 */
public interface IMerge {

	double getScanningShift(int frameId);

	double getIncrementShift(int frameId);

	/**
	 * @return the skew shift, in degrees
	 */
	double getSkewShift(int frameId);
}
