/*
 * Checks the soft gate cropped out of a one-frame TFM image of three columns (distances 0 to 2) by
 * five rows (depths and times 0 to 4 µs). Each test applies a range through set, with PIC_MAX
 * detection, then reads back pixel counts, the cropped image, both echo curves, a shot's peak and
 * its signal. Calling resetSoftGate brings back the full image and signals.
 */
package fr.pelnenia.impact.access.dataAccess;

import static fr.pelnenia.impact.access.dataAccess.SoftGateFromDigitDataAccessTest.assertPeak;
import static fr.pelnenia.impact.uimodel.EnumModeDetection.PIC_MAX;
import static fr.pelnenia.impact.uimodel.EnumThresholdType.POSITIVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.capture.collection.list.FloatArrayList;
import fr.m2m.capture.review.data.tfm.IImageData;
import fr.m2m.capture.review.data.tfm.IPixelData;
import fr.pelnenia.impact.uimodel.DepthRange;
import fr.pelnenia.impact.uimodel.DistanceAndDepthRange;
import fr.pelnenia.impact.uimodel.Range;
import fr.pelnenia.impact.uimodel.SoundpathRange;
import fr.pelnenia.impact.uimodel.Threshold;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

/** Tests of SoftGateFromFtpDataAccess. */
class SoftGateFromFtpDataAccessTest {

	/** Columns at distances 0, 1, 2, rows at depths (and times) 0 to 4. */
	private final SoftGateFromFtpDataAccess softGate = new SoftGateFromFtpDataAccess(TestAcquisitions.open(
			new float[][][] {{{0, 1, 2, 3, 4}, {0, 5, 1, 7, 0}, {8, 3, 9, 2, 12}}}, null, 1));

	/** PIC_MAX at 20 dB over level 60: samples from 6 on cross. */
	private boolean set(Range range) {
		// The two lists give each of the three shots a window from 1 to 3 µs, which is why shot 2
		// peaks at 9 and not at 12.
		return softGate.setSoftGate(range, PIC_MAX, new Threshold(60, POSITIVE), 20, null,
				new FloatArrayList(1, 1, 1), new FloatArrayList(3, 3, 3));
	}

	/**
	 * Compares both coordinates and the value of one echo pixel, each to within 1e-6.
	 */
	private void assertPixel(float horizontal, float vertical, float value, IPixelData pixel) {
		assertEquals(horizontal, pixel.getHorizontalCoord(), 1e-6);
		assertEquals(vertical, pixel.getVerticalCoord(), 1e-6);
		assertEquals(value, pixel.getValue(), 1e-6);
	}

	/**
	 * Cropping keeps only the whole pixels inside the range, so the echoes are recomputed over the
	 * crop and not over the full image.
	 */
	@Test
	void softGateCropsImagesAndRecomputesPeaksAndEchoes() throws IOException {
		// columns 1 and 2 (ceil 0.5, floor 2.5), rows 1 to 3 (ceil 0.6, floor 3.4): {5, 1, 7}, {3, 9, 2}
		assertTrue(set(new DistanceAndDepthRange(0.5, 2.5, 0.6, 3.4)));
		assertEquals(2, softGate.getHorizontalPixelCount());
		assertEquals(3, softGate.getVerticalPixelCount());
		final IImageData image = softGate.getImageData(10);
		assertEquals(2, image.getColumnCount());
		// Crop pixel (0, 0) is source column 1, row 1, which holds 5; crop pixel (1, 2) is source
		// column 2, row 3, which holds 2.
		assertEquals(5, image.getPixelValue(0, 0), 1e-6);
		assertEquals(2, image.getPixelValue(1, 2), 1e-6);
		// per column, the greatest along the rows, at its depth from the top of the crop
		final List<IPixelData> distanceEcho = softGate.getDistanceEchoData(10).getPixels();
		assertEquals(2, distanceEcho.size());
		// Crop column 0 reads {5, 1, 7}, so its maximum 7 lies at crop row 2.
		assertPixel(0, 2, 7, distanceEcho.get(0));
		assertPixel(1, 1, 9, distanceEcho.get(1));
		// per row: {5, 3} never reaches 6, {1, 9}, {7, 2}
		final List<IPixelData> depthEcho = softGate.getDepthEchoData(10).getPixels();
		assertEquals(3, depthEcho.size());
		// With no sample reaching 6, the row still gets a pixel, with an infinite horizontal
		// coordinate and value 0.
		assertPixel(Float.POSITIVE_INFINITY, 0, 0, depthEcho.get(0));
		assertPixel(1, 1, 9, depthEcho.get(1));
		assertPixel(0, 2, 7, depthEcho.get(2));
		// shot 2 in [1, 3] µs: 9 at 2 µs, not 12 at 4 µs
		assertPeak(9, 2, softGate.getPeakData(10, 2));
		// Only the samples at 1, 2 and 3 µs fall in the window.
		assertEquals(3, softGate.getSignalData(10, 2).getSamples().size());
		assertTrue(softGate.resetSoftGate());
		assertEquals(3, softGate.getImageData(10).getColumnCount());
		assertEquals(5, softGate.getSignalData(10, 2).getSamples().size());
	}

	/**
	 * Each range kind chooses its own rows and columns, and a range lying between two pixels
	 * leaves an empty crop.
	 */
	@Test
	void rangesGiveThePixelCounts() {
		// all columns, rows 2 and 3
		set(new DepthRange(1.5, 3));
		// DepthRange keeps every column; ceil(1.5) = 2 up to 3 keeps two rows.
		assertEquals(3, softGate.getHorizontalPixelCount());
		assertEquals(2, softGate.getVerticalPixelCount());
		set(new SoundpathRange());
		// SoundpathRange with no bounds keeps the whole 3 x 5 image.
		assertEquals(3, softGate.getHorizontalPixelCount());
		assertEquals(5, softGate.getVerticalPixelCount());
		// between pixels: first ceil(0.2) = 1, last floor(0.8) = 0; ceil(3.1) = 4, floor(3.2) = 3
		assertTrue(set(new DistanceAndDepthRange(0.2, 0.8, 3.1, 3.2)));
		assertEquals(0, softGate.getHorizontalPixelCount());
		assertEquals(0, softGate.getVerticalPixelCount());
		// The first call with this range returned true; the same range set again returns false.
		assertFalse(set(new DistanceAndDepthRange(0.2, 0.8, 3.1, 3.2)));
		// An anonymous Range subclass matches none of the supported kinds.
		assertThrows(UnsupportedOperationException.class, () -> set(new Range() {
		}));
	}

	/**
	 * Under an interrupted read, both echo getters return null.
	 */
	@Test
	void missingImageGivesNoEchoes() throws Exception {
		set(new SoundpathRange());
		// an interrupted read gives no image
		assertNull(TestAcquisitions.readInterrupted(() -> softGate.getDistanceEchoData(10)));
		assertNull(TestAcquisitions.readInterrupted(() -> softGate.getDepthEchoData(10)));
	}

	@Test
	void floatingGateIsClampedAtBothBounds() throws IOException {
		// One column of five rising samples feeds the clamping check shared with the digit test.
		SoftGateFromDigitDataAccessTest.assertFloatingGateClamped(new SoftGateFromFtpDataAccess(
				TestAcquisitions.open(new float[][][] {{{0.1f, 0.5f, 1.2f, 4, 8}}}, null, 1)));
	}
}
