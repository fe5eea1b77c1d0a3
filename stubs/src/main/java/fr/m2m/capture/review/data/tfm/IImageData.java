// Stand-in for the acquisition SDK's review data types, which no registry serves: only the members that the project calls.
package fr.m2m.capture.review.data.tfm;

/**
 * A TFM image: columns along the distance, rows along the depth, on a regular grid.
 */
public interface IImageData {

	int getColumnCount();

	int getRowCount();

	float getHorizontalStep();

	float getVerticalStep();

	float getPixelValue(int columnIndex, int rowIndex);

	/**
	 * Crops the image; all bounds are offsets from the image origin.
	 * @param startDistance first distance kept
	 * @param endDistance last distance kept
	 * @param startDepth first depth kept
	 * @param endDepth last depth kept
	 * @return the pixels inside the bounds
	 */
	IImageData limit(float startDistance, float endDistance, float startDepth, float endDepth);
}
