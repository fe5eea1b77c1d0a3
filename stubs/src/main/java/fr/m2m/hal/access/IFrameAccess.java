// Stand-in for the acquisition SDK's frame reader (a device's data layer), which no registry serves: only the members that the project calls.
package fr.m2m.hal.access;

import java.io.IOException;

/**
 * Reads the frames of an acquisition.
 */
public interface IFrameAccess {

	IFrameInfo getFrameInfo();

	int getAvailableFrameCount();

	int getAvailableFrameId(int index);

	boolean isFrameAvailable(int frameId);

	/**
	 * @param frameId frame identifier
	 * @return that frame
	 * @throws IOException when the frame is not available
	 */
	IFrameExtractor readFrame(int frameId) throws IOException;
}
