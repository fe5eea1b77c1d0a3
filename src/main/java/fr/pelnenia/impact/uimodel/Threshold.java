package fr.pelnenia.impact.uimodel;

/**
 * Gate threshold: a level and the sign of its crossing.
 */
public class Threshold implements Cloneable {

	private final double level;
	private final EnumThresholdType type;

	public Threshold(double level, EnumThresholdType type) {
		this.level = level;
		this.type = type;
	}

	public double getLevel() {
		return level;
	}

	public EnumThresholdType getType() {
		return type;
	}

	/**
	 * @return a copy of this threshold
	 */
	public Threshold deepClone() {
		try {
			return (Threshold) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
