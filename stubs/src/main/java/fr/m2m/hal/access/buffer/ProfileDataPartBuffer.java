// Stand-in for the acquisition SDK's frame buffers, which no registry serves: only the members that the project calls.
package fr.m2m.hal.access.buffer;

import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.IFrameExtractor;

/**
 * Holds the profile curve of one salvo and image of the last frame read.
 */
public class ProfileDataPartBuffer extends ADataPartBuffer {

	public ProfileDataPartBuffer(IFrameAccess frameAccess, int salvoId, int imageId) {
		super(frameAccess, salvoId, imageId);
	}

	@Override
	protected Object extract(IFrameExtractor frame) {
		return frame.getProfileData(salvoId, imageId);
	}
}
