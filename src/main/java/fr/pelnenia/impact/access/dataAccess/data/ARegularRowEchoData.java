package fr.pelnenia.impact.access.dataAccess.data;

/**
 * Echo with one pixel per image column: pixel i lies at i step horizontally, at the depth that
 * subclasses give.
 */
public abstract class ARegularRowEchoData extends ARegularEchoData {

	private final float step;

	public ARegularRowEchoData(float step, int pixelCount) {
		super(pixelCount);
		this.step = step;
	}

	@Override
	public float getPixelHorizontalCoord(int index) {
		return index * step;
	}
}
