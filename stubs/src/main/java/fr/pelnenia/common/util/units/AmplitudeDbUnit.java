// Stand-in for the maker's shared units library, which no registry serves: only the members that the project calls.
package fr.pelnenia.common.util.units;

/**
 * Amplitude decibels against a reference amplitude.
 */
public class AmplitudeDbUnit {

	private final double ref;

	public AmplitudeDbUnit(double ref) {
		this.ref = ref;
	}

	/**
	 * @param raw amplitude
	 * @return 20 log10(|raw| / ref), in dB
	 */
	public double getDisplayed(double raw) {
		return 20 * Math.log10(Math.abs(raw) / ref);
	}

	/**
	 * @param displayed amplitude in dB
	 * @return ref 10^(displayed / 20)
	 */
	public double getRaw(double displayed) {
		return ref * Math.pow(10, displayed / 20);
	}
}
