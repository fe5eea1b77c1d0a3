package fr.pelnenia.impact.uimodel;

/**
 * What the first axis of an inspection follows.
 */
public enum EnumTrajectoryMode {
	/** The frames' timer. */
	Time,
	/** The scanning coder. */
	Scanning
}
