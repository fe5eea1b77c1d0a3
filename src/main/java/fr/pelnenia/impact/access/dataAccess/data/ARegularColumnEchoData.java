package fr.pelnenia.impact.access.dataAccess.data;

/**
 * Echo with one pixel per image row: pixel i lies at i step vertically, at the distance that
 * subclasses give.
 */
public abstract class ARegularColumnEchoData extends ARegularEchoData {

	private final float step;

	public ARegularColumnEchoData(float step, int pixelCount) {
		super(pixelCount);
		this.step = step;
	}

	@Override
	public float getPixelVerticalCoord(int index) {
		return index * step;
	}
}
