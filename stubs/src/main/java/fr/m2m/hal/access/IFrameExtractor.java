// Stand-in for the acquisition SDK's frame reader (a device's data layer), which no registry serves: only the members that the project calls.
package fr.m2m.hal.access;

/**
 * One frame read from an acquisition: its parts per salvo and image.
 */
public interface IFrameExtractor {

	/**
	 * @return the image of that salvo and image, or null when the frame holds none
	 */
	IImageData getImageData(int salvoId, int imageId);

	/**
	 * @return the profile curve of that salvo and image, or null when the frame holds none
	 */
	ICurveData getProfileData(int salvoId, int imageId);

	/**
	 * A curve: one value per sample.
	 */
	interface ICurveData {

		float getValue(int index);

		int getSampleCount();
	}

	/**
	 * An image: one value per column and row.
	 */
	interface IImageData {

		float getValue(int columnIndex, int rowIndex);

		int getColumnCount();

		int getRowCount();
	}
}
