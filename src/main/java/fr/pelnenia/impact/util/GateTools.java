package fr.pelnenia.impact.util;

import fr.pelnenia.impact.uimodel.Rafale;

/**
 * Helpers over the gates of a salvo.
 */
public final class GateTools {

	private GateTools() {
	}

	/**
	 * @return the id of the gate that gate gateId is synchronized on
	 */
	public static int getSynchroId(Rafale rafale, int gateId) {
		return rafale.getSynchroIds().get(gateId);
	}
}
