package fr.pelnenia.impact.uimodel;

/**
 * TOFD straightening of the signals on a reference shot.
 */
public enum EnumTofdStraighteningType {
	/** Signals as acquired. */
	NONE,
	/** Each shot shifted so that its lateral wave meets the reference's. */
	LATERAL_WAVE_SYNCHRO,
	/** Shifted, then the reference subtracted inside the window. */
	LATERAL_WAVE_SYNCHRO_AND_REMOVAL
}
