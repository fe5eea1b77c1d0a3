package fr.pelnenia.impact.access.dataAccess.data;

import fr.m2m.capture.review.data.tfm.IEchoData;
import fr.m2m.capture.review.data.tfm.IPixelData;

import java.util.AbstractList;
import java.util.List;

/**
 * Echo of pixelCount pixels, whose coordinates and values subclasses give by pixel index.
 */
public abstract class ARegularEchoData implements IEchoData {

	private final int pixelCount;

	public ARegularEchoData(int pixelCount) {
		this.pixelCount = pixelCount;
	}

	public abstract float getPixelHorizontalCoord(int index);

	public abstract float getPixelVerticalCoord(int index);

	public abstract float getPixelValue(int index);

	/**
	 * @return a view of the pixels, read through the three getters above
	 */
	@Override
	public List<IPixelData> getPixels() {
		return new AbstractList<IPixelData>() {

			@Override
			public IPixelData get(final int index) {
				return new IPixelData() {

					@Override
					public float getHorizontalCoord() {
						return getPixelHorizontalCoord(index);
					}

					@Override
					public float getVerticalCoord() {
						return getPixelVerticalCoord(index);
					}

					@Override
					public float getValue() {
						return getPixelValue(index);
					}
				};
			}

			@Override
			public int size() {
				return pixelCount;
			}
		};
	}
}
