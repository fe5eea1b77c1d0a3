/*
 * Checks AtfmProfilDataAccess over in-memory frames and trigger caches. The first test stores
 * images and profiles for three frames, then reads back frame ids, timers, coders, samples,
 * echoes, peaks, images and the window and amplitude bounds. The second opens accesses that hold
 * only profiles or only images, and expects each getter of the kind that is not stored to throw
 * UnsupportedOperationException.
 */
package fr.pelnenia.impact.access.dataAccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.m2m.capture.collection.list.IntArrayList;
import fr.m2m.capture.review.data.standard.ISampleData;
import fr.m2m.capture.review.data.tfm.IPixelData;
import fr.m2m.hal.access.MemoryFrameAccess;
import fr.m2m.hal.access.TriggerCacheAccess;
import fr.pelnenia.impact.access.HardwareInfoProperties;
import java.io.IOException;
import org.junit.jupiter.api.Test;

/** Tests of AtfmProfilDataAccess over in-memory acquisitions. */
class AtfmProfilDataAccessTest {

	@Test
	void servesFramesOfOneSalvoAndImage() throws IOException {
		final MemoryFrameAccess frames = new MemoryFrameAccess();
		final TriggerCacheAccess triggers = new TriggerCacheAccess();
		final float[][][] images = {{{2, 4, 6, 8}, {10, 12, 14, 16}}, {{0, 2, 0, 4}, {6, 0, 8, 0}}, {{0, 0, 0, 0}, {0, 0, 0, 0}}};
		final float[][] profiles = {{41, 42}, {40, 43}, {42, 43}};
		// Frame ids start at 10, so frame 10 + i gets timer i and a single coder value i. That is
		// why frame 11 below reads timer 1 and coder 1.
		for (int i = 0; i < 3; i++) {
			frames.putImage(10 + i, 1, 2, images[i]);
			frames.putProfile(10 + i, 1, 2, profiles[i]);
			triggers.put(10 + i, i, new IntArrayList(i));
		}
		// Depth 30 to 33 mm over 4 rows at 6000 m/s (3 mm/µs): row j at 10 + j / 3 µs. Water height 10 mm,
		// so a profile height of 43 mm is 33 mm deep: 11 µs, 3 mm below the image's top. Amplitudes / 2.
		final AtfmProfilDataAccess access = new AtfmProfilDataAccess(frames, triggers, new HardwareInfoProperties(2, 100, -100), 1, 2,
				0, 0.002f, 30, 33, 2, 4, 10, 6000);
		assertEquals(3, access.getFrameIds().size());
		assertEquals(12, access.getFrameIds().get(2));
		assertEquals(1, access.getTimer(11), 0);
		assertEquals(1, access.getCoders(11).get(0));
		// Frame 11 is images[1]; shot 1 is {6, 0, 8, 0}, and its row 2 holds 8, at 10 + 2/3 µs.
		final ISampleData sample = access.getSignalData(11, 1).getSamples().get(2);
		assertEquals(10 + 2 / 3f, sample.getTime(), 1e-5);
		assertEquals(4, sample.getValue(), 1e-6); // 8 / 2
		// Frame 10's profile is {41, 42}, so pixel 1 comes from shot 1's height of 42.
		final IPixelData echo = access.getDistanceEchoData(10).getPixels().get(1);
		assertEquals(0.002, echo.getHorizontalCoord(), 1e-6);
		assertEquals(2, echo.getVerticalCoord(), 1e-5); // 42 - 10 - 30
		final ISampleData peak = access.getPeakData(11, 1);
		assertEquals(11, peak.getTime(), 1e-5);
		// The peak built from a profile carries a time but no amplitude, so its value is expected
		// to be 0.
		assertEquals(0, peak.getValue(), 0);
		// getPixelValue takes the shot and then the row. Reading frame 11 and then frame 10 checks
		// that each read follows the requested frame, not the last frame read.
		assertEquals(4, access.getImageData(11).getPixelValue(1, 2), 1e-6); // 8 / 2
		// back to frame 10: 14 / 2
		assertEquals(7, access.getImageData(10).getPixelValue(1, 2), 1e-6);
		// With four rows at 10 + j/3 µs, shot 0's window runs from row 0 at 10 µs to row 3 at 11
		// µs, one third of a µs apart.
		assertEquals(10, access.getStartTime(0), 1e-5);
		assertEquals(11, access.getEndTime(0), 1e-5);
		assertEquals(1 / 3f, access.getTimeStep(), 1e-6);
		assertEquals(0.002, access.getEndDistance(), 1e-6);
		assertEquals(33, access.getEndDepth(), 1e-5);
		assertEquals(50, access.getMaxValue(), 1e-6); // 100 / 2
		assertEquals(-50, access.getMinValue(), 1e-6);
	}

	@Test
	void gettersOfDataNotStoredThrow() {
		// A null in place of the images or the profiles leaves that kind of data unstored in the
		// opened access.
		final AtfmProfilDataAccess profileOnly = TestAcquisitions.open(null, new float[][] {{1, 2}}, 1);
		final AtfmProfilDataAccess imageOnly = TestAcquisitions.open(new float[][][] {{{1, 2}, {3, 4}}}, null, 1);
		assertThrows(UnsupportedOperationException.class, () -> profileOnly.getSignalData(10, 0));
		assertThrows(UnsupportedOperationException.class, () -> profileOnly.getImageData(10));
		assertThrows(UnsupportedOperationException.class, () -> profileOnly.getDepthEchoData(10));
		assertThrows(UnsupportedOperationException.class, () -> imageOnly.getPeakData(10, 0));
		assertThrows(UnsupportedOperationException.class, () -> imageOnly.getDistanceEchoData(10));
	}
}
