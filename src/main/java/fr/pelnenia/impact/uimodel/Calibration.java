package fr.pelnenia.impact.uimodel;

/**
 * Calibration of an inspection: its salvos.
 */
public class Calibration {

	private final Rafales rafales = new Rafales();

	public Rafales getRafales() {
		return rafales;
	}
}
