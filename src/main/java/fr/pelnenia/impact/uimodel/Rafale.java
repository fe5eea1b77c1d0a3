package fr.pelnenia.impact.uimodel;

import java.util.HashMap;
import java.util.Map;

/**
 * Salvo settings: its shot and sequence counts, its analysis reference offsets, its skew and the
 * synchro gate of each of its gates.
 */
public class Rafale {

	private final int shotCount;
	private final int sequenceCount;
	private final double scanOffset;
	private final double indexOffset;
	private final double skew;
	private final Map<Integer, Integer> synchroIds = new HashMap<>();

	public Rafale(int shotCount, int sequenceCount, double scanOffset, double indexOffset, double skew) {
		this.shotCount = shotCount;
		this.sequenceCount = sequenceCount;
		this.scanOffset = scanOffset;
		this.indexOffset = indexOffset;
		this.skew = skew;
	}

	public int getShotCount() {
		return shotCount;
	}

	public int getSequenceCount() {
		return sequenceCount;
	}

	public double getScanOffset() {
		return scanOffset;
	}

	public double getIndexOffset() {
		return indexOffset;
	}

	/**
	 * @return skew angle, in degrees
	 */
	public double getSkew() {
		return skew;
	}

	/**
	 * @return the id of the gate that each gate id is synchronized on
	 */
	public Map<Integer, Integer> getSynchroIds() {
		return synchroIds;
	}
}
