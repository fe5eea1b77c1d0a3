// Stand-in for the acquisition SDK's frame reader (a device's data layer), which no registry serves: an acquisition held in memory.
package fr.m2m.hal.access;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acquisition whose frames its caller hands in: per frame, salvo and image, an image of columns x
 * rows and/or a profile curve. Frames are available in the order that they were first given.
 */
public class MemoryFrameAccess implements IFrameAccess, IFrameInfo {

	private final List<Integer> frameIds = new ArrayList<>();
	private final Map<List<Integer>, float[][]> images = new HashMap<>();
	private final Map<List<Integer>, float[]> profiles = new HashMap<>();

	/**
	 * @param columns the image, as columns of row values
	 */
	public void putImage(int frameId, int salvoId, int imageId, float[][] columns) {
		addFrame(frameId);
		images.put(Arrays.asList(frameId, salvoId, imageId), columns);
	}

	/**
	 * @param curve the profile, one value per column
	 */
	public void putProfile(int frameId, int salvoId, int imageId, float[] curve) {
		addFrame(frameId);
		profiles.put(Arrays.asList(frameId, salvoId, imageId), curve);
	}

	private void addFrame(int frameId) {
		if (!frameIds.contains(frameId)) {
			frameIds.add(frameId);
		}
	}

	@Override
	public IFrameInfo getFrameInfo() {
		return this;
	}

	@Override
	public boolean hasImageData(int salvoId, int imageId) {
		return images.keySet().stream().anyMatch(key -> key.subList(1, 3).equals(Arrays.asList(salvoId, imageId)));
	}

	@Override
	public boolean hasProfileData(int salvoId, int imageId) {
		return profiles.keySet().stream().anyMatch(key -> key.subList(1, 3).equals(Arrays.asList(salvoId, imageId)));
	}

	@Override
	public int getAvailableFrameCount() {
		return frameIds.size();
	}

	@Override
	public int getAvailableFrameId(int index) {
		return frameIds.get(index);
	}

	@Override
	public boolean isFrameAvailable(int frameId) {
		return frameIds.contains(frameId);
	}

	@Override
	public IFrameExtractor readFrame(int frameId) throws IOException {
		if (!isFrameAvailable(frameId)) {
			throw new IOException("Frame " + frameId + " is not available");
		}
		return new IFrameExtractor() {

			@Override
			public IImageData getImageData(int salvoId, int imageId) {
				final float[][] columns = images.get(Arrays.asList(frameId, salvoId, imageId));
				return columns == null ? null : new IImageData() {

					@Override
					public float getValue(int columnIndex, int rowIndex) {
						return columns[columnIndex][rowIndex];
					}

					@Override
					public int getColumnCount() {
						return columns.length;
					}

					@Override
					public int getRowCount() {
						return columns.length == 0 ? 0 : columns[0].length;
					}
				};
			}

			@Override
			public ICurveData getProfileData(int salvoId, int imageId) {
				final float[] curve = profiles.get(Arrays.asList(frameId, salvoId, imageId));
				return curve == null ? null : new ICurveData() {

					@Override
					public float getValue(int index) {
						return curve[index];
					}

					@Override
					public int getSampleCount() {
						return curve.length;
					}
				};
			}
		};
	}
}
