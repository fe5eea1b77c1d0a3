package fr.pelnenia.impact.access.dataAccess;

import fr.m2m.capture.collection.list.IntArrayList;
import fr.m2m.hal.access.MemoryFrameAccess;
import fr.m2m.hal.access.TriggerCacheAccess;
import fr.pelnenia.impact.access.HardwareInfoProperties;

import java.util.concurrent.Callable;

/**
 * Small in-memory acquisitions, opened the way the program opens them.
 */
final class TestAcquisitions {

	/** Frame i has id FIRST_FRAME_ID + i, timer i and coders {i}. */
	static final int FIRST_FRAME_ID = 10;

	private TestAcquisitions() {
	}

	/**
	 * Opens salvo 0, image 0 of an acquisition whose frame i holds images[i] (columns of row
	 * values) and profiles[i], either array may be null. Distance and depth steps are 1 from 0, the
	 * water height is 0 and the speed 2000 m/s, so that row j lies at time j µs. Raw amplitudes are
	 * divided by refValue.
	 */
	static AtfmProfilDataAccess open(float[][][] images, float[][] profiles, double refValue) {
		final MemoryFrameAccess frameAccess = new MemoryFrameAccess();
		final TriggerCacheAccess triggerAccess = new TriggerCacheAccess();
		final int frameCount = images != null ? images.length : profiles.length;
		for (int i = 0; i < frameCount; i++) {
			if (images != null) {
				frameAccess.putImage(FIRST_FRAME_ID + i, 0, 0, images[i]);
			}
			if (profiles != null) {
				frameAccess.putProfile(FIRST_FRAME_ID + i, 0, 0, profiles[i]);
			}
			triggerAccess.put(FIRST_FRAME_ID + i, i, new IntArrayList(i));
		}
		final int columnCount = images != null ? images[0].length : profiles[0].length;
		final int rowCount = images != null ? images[0][0].length : 2;
		return new AtfmProfilDataAccess(frameAccess, triggerAccess, new HardwareInfoProperties(refValue, 100, -100), 0, 0,
				0, columnCount - 1, 0, rowCount - 1, columnCount, rowCount, 0, 2000);
	}

	/**
	 * Reads with the current thread interrupted, as when the program cancels a load, then clears
	 * the interrupt.
	 */
	static <T> T readInterrupted(Callable<T> read) throws Exception {
		Thread.currentThread().interrupt();
		try {
			return read.call();
		} finally {
			Thread.interrupted();
		}
	}
}
