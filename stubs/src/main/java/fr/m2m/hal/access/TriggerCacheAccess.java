// Stand-in for the acquisition SDK's trigger cache (a device's data layer), which no registry serves: only the members that the project calls.
package fr.m2m.hal.access;

import fr.m2m.capture.collection.list.IntList;

import java.util.HashMap;
import java.util.Map;

/**
 * Timer and coder values of each frame, as its caller hands them in.
 */
public class TriggerCacheAccess {

	private final Map<Integer, Float> timers = new HashMap<>();
	private final Map<Integer, IntList> coders = new HashMap<>();

	/**
	 * @param frameCoders coder values, or null for a frame that has none
	 */
	public void put(int frameId, float timer, IntList frameCoders) {
		timers.put(frameId, timer);
		coders.put(frameId, frameCoders);
	}

	public float getTimer(int frameId) {
		return timers.get(frameId);
	}

	/**
	 * @return the frame's coder values, or null when it has none
	 */
	public IntList getCoders(int frameId) {
		return coders.get(frameId);
	}
}
