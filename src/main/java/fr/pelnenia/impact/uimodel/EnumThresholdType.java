package fr.pelnenia.impact.uimodel;

/**
 * Sign of a threshold crossing.
 */
public enum EnumThresholdType {
	/** Samples at or above the level cross. */
	POSITIVE,
	/** Samples at or below minus the level cross. */
	NEGATIVE
}
