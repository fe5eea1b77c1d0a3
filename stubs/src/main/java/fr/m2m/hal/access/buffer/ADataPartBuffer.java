// Stand-in for the acquisition SDK's frame buffers, which no registry serves: only the members that the project calls.
package fr.m2m.hal.access.buffer;

import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.IFrameExtractor;

import java.io.IOException;

/**
 * Holds one part (salvo and image) of the last frame read.
 */
public abstract class ADataPartBuffer {

	private final IFrameAccess frameAccess;
	protected final int salvoId;
	protected final int imageId;
	private int currentFrameId = -1;
	private Object currentFrameData;

	protected ADataPartBuffer(IFrameAccess frameAccess, int salvoId, int imageId) {
		this.frameAccess = frameAccess;
		this.salvoId = salvoId;
		this.imageId = imageId;
	}

	/**
	 * @return the identifier of the frame held, -1 before the first read
	 */
	public int getCurrentFrameId() {
		return currentFrameId;
	}

	/**
	 * Reads this buffer's part of the given frame.
	 */
	public void read(int frameId) throws IOException {
		currentFrameData = extract(frameAccess.readFrame(frameId));
		currentFrameId = frameId;
	}

	public Object getCurrentFrameData() {
		return currentFrameData;
	}

	protected abstract Object extract(IFrameExtractor frame);
}
