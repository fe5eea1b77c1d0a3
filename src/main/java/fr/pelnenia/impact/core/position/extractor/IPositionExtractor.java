package fr.pelnenia.impact.core.position.extractor;

import fr.m2m.capture.collection.list.IntList;

/**
 * Position of a frame on one axis, from its trigger values.
 */
public interface IPositionExtractor {

	/**
	 * @param timer frame timer
	 * @param coders frame coder values
	 * @param frameId frame identifier
	 * @return the frame's position on the axis
	 */
	double getPosition(float timer, IntList coders, int frameId);
}
