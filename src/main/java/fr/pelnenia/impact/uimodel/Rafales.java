package fr.pelnenia.impact.uimodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The salvos of a calibration, by salvo index.
 */
public class Rafales {

	private final List<Rafale> rafale = new ArrayList<>();

	public List<Rafale> getRafale() {
		return rafale;
	}
}
