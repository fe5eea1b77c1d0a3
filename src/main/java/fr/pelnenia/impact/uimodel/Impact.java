package fr.pelnenia.impact.uimodel;

/**
 * Inspection model: its calibration, its trajectory mode and axes, and whether it runs on a bras
 * sinus.
 */
public class Impact {

	private final Calibration calibration = new Calibration();
	private EnumTrajectoryMode trajectoryMode;
	private Axis timeAxis;
	private Axis scanningAxis;
	private Axis incrementAxis;
	private Axis rotaryAxis;
	private boolean brasSinus;

	public Calibration getCalibration() {
		return calibration;
	}

	public EnumTrajectoryMode getTrajectoryMode() {
		return trajectoryMode;
	}

	public void setTrajectoryMode(EnumTrajectoryMode trajectoryMode) {
		this.trajectoryMode = trajectoryMode;
	}

	public Axis getTimeAxis() {
		return timeAxis;
	}

	public void setTimeAxis(Axis timeAxis) {
		this.timeAxis = timeAxis;
	}

	public Axis getScanningAxis() {
		return scanningAxis;
	}

	public void setScanningAxis(Axis scanningAxis) {
		this.scanningAxis = scanningAxis;
	}

	public Axis getIncrementAxis() {
		return incrementAxis;
	}

	public void setIncrementAxis(Axis incrementAxis) {
		this.incrementAxis = incrementAxis;
	}

	/**
	 * @return the rotary axis, whose coder reads the skew angle in degrees
	 */
	public Axis getRotaryAxis() {
		return rotaryAxis;
	}

	public void setRotaryAxis(Axis rotaryAxis) {
		this.rotaryAxis = rotaryAxis;
	}

	public boolean isBrasSinus() {
		return brasSinus;
	}

	public void setBrasSinus(boolean brasSinus) {
		this.brasSinus = brasSinus;
	}
}
