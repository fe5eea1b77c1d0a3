/*
 * Pairs a floating gate with a reference threshold as an immutable value. Two structs are equal
 * when their gates are deep-equal and their thresholds are equal under ==, and the hash is taken
 * from the threshold alone.
 */
package fr.pelnenia.impact.access.dataAccess.base;

import fr.pelnenia.impact.core.Pojo;
import fr.pelnenia.impact.uimodel.FloatingGate;

public class FloatingGateStruct {

	private final FloatingGate floatingGate;
	private final double thresholdRef;


	public FloatingGateStruct(FloatingGate floatingGate, double thresholdRef) {
		this.floatingGate = floatingGate;
		this.thresholdRef = thresholdRef;
	}

	public FloatingGate getFloatingGate() {
		return floatingGate;
	}

	public double getThresholdRef() {
		return thresholdRef;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FloatingGateStruct) {
			final FloatingGateStruct cast = (FloatingGateStruct) obj;
			// The & operator does not short-circuit, so the deep comparison always runs. Under the
			// double ==, a NaN threshold never matches while 0.0 and -0.0 do.
			return Pojo.deepEquals(floatingGate, cast.getFloatingGate())
					& (thresholdRef == cast.getThresholdRef());
		} else {
			return false;
		}
	}

	/**
	 * Equal structs have equal thresholds; both zeros, equal under '==', share one hash.
	 */
	@Override
	public int hashCode() {
		return Double.hashCode(thresholdRef + 0.0);
	}

}
