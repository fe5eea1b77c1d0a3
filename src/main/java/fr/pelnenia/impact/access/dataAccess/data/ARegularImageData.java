package fr.pelnenia.impact.access.dataAccess.data;

import fr.m2m.capture.review.data.tfm.IImageData;
import fr.pelnenia.impact.core.utils.maths.MathUtil;

/**
 * Image on a regular grid: column i lies at i horizontalStep and row j at j verticalStep from the
 * image origin.
 */
public abstract class ARegularImageData implements IImageData {

	private final int columnCount;
	private final int rowCount;
	private final float horizontalStep;
	private final float verticalStep;

	public ARegularImageData(int columnCount, int rowCount, float horizontalStep, float verticalStep) {
		this.columnCount = columnCount;
		this.rowCount = rowCount;
		this.horizontalStep = horizontalStep;
		this.verticalStep = verticalStep;
	}

	@Override
	public int getColumnCount() {
		return columnCount;
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	@Override
	public float getHorizontalStep() {
		return horizontalStep;
	}

	@Override
	public float getVerticalStep() {
		return verticalStep;
	}

	/**
	 * Crops to the pixels inside the bounds, rounded inward: the first pixel is ceil(start / step)
	 * and the last floor(end / step), each clamped to the image, so that a bound between two pixels
	 * keeps only the one inside the bounds.
	 */
	@Override
	public IImageData limit(float startDistance, float endDistance, float startDepth, float endDepth) {
		final int firstColumn = MathUtil.clamp((int) Math.ceil(startDistance / horizontalStep), 0, columnCount - 1);
		final int lastColumn = MathUtil.clamp((int) Math.floor(endDistance / horizontalStep), 0, columnCount - 1);
		final int firstRow = MathUtil.clamp((int) Math.ceil(startDepth / verticalStep), 0, rowCount - 1);
		final int lastRow = MathUtil.clamp((int) Math.floor(endDepth / verticalStep), 0, rowCount - 1);
		return new ARegularImageData(lastColumn - firstColumn + 1, lastRow - firstRow + 1, horizontalStep, verticalStep) {

			@Override
			public float getPixelValue(int columnIndex, int rowIndex) {
				return ARegularImageData.this.getPixelValue(firstColumn + columnIndex, firstRow + rowIndex);
			}
		};
	}
}
