package fr.pelnenia.impact.uimodel;

/**
 * How a gate picks its peak among the samples that cross its threshold.
 */
public enum EnumModeDetection {
	/** The greatest crossing sample. */
	PIC_MAX,
	/** The first crossing sample. */
	FRONT
}
