package fr.pelnenia.impact.access;

/**
 * Amplitude scale of the acquisition hardware's TFM images: the raw amplitude of the reference,
 * and the greatest and least raw amplitudes.
 */
public class HardwareInfoProperties {

	private final double tfmAmplitudeRefValue;
	private final double tfmAmplitudeMaxValue;
	private final double tfmAmplitudeMinValue;

	public HardwareInfoProperties(double tfmAmplitudeRefValue, double tfmAmplitudeMaxValue, double tfmAmplitudeMinValue) {
		this.tfmAmplitudeRefValue = tfmAmplitudeRefValue;
		this.tfmAmplitudeMaxValue = tfmAmplitudeMaxValue;
		this.tfmAmplitudeMinValue = tfmAmplitudeMinValue;
	}

	public double getTFMAmplitudeRefValue() {
		return tfmAmplitudeRefValue;
	}

	public double getTFMAmplitudeMaxValue() {
		return tfmAmplitudeMaxValue;
	}

	public double getTFMAmplitudeMinValue() {
		return tfmAmplitudeMinValue;
	}
}
