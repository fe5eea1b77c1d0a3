/*
 * Checks DeltaGateDataAccess over two soft gates on one shared image of two shots. In the plain
 * mode, a peak's time is the gap between the two gates' peak times and its value is the first
 * peak's value minus the second's. Windows span every time difference the two gate windows allow.
 * In the synchronized mode, the second gate's own peaks and windows are served.
 */
package fr.pelnenia.impact.access.dataAccess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.m2m.capture.collection.list.FloatArrayList;
import fr.m2m.capture.review.data.standard.ISampleData;
import fr.pelnenia.impact.access.dataAccess.base.IDataAccess;
import fr.pelnenia.impact.uimodel.EnumModeDetection;
import fr.pelnenia.impact.uimodel.EnumThresholdType;
import fr.pelnenia.impact.uimodel.SoundpathRange;
import fr.pelnenia.impact.uimodel.Threshold;
import java.io.IOException;
import org.junit.jupiter.api.Test;

/** Tests of DeltaGateDataAccess over two soft gates on one image. */
class DeltaGateDataAccessTest {

	/** One frame, two shots; row j at j µs. */
	private static final AtfmProfilDataAccess ACCESS = TestAcquisitions.open(new float[][][] {{{1, 5, 2, 0, 3}, {0, 2, 0, 7, 1}}}, null, 1);

	/**
	 * Each gate keeps the whole sound path, picks the greatest sample above a zero threshold, and
	 * has no gain and no floating gate. starts[k] and ends[k] give shot k's window in µs.
	 */
	private static IDataAccess gate(float[] starts, float[] ends) {
		final SoftGateFromFtpDataAccess gate = new SoftGateFromFtpDataAccess(ACCESS);
		gate.setSoftGate(new SoundpathRange(), EnumModeDetection.PIC_MAX, new Threshold(0, EnumThresholdType.POSITIVE), 0, null,
				new FloatArrayList(starts), new FloatArrayList(ends));
		return gate;
	}

	/**
	 * Only shot 0's window is compared.
	 */
	private static void assertWindow(float start, float end, DeltaGateDataAccess delta) {
		assertEquals(start, delta.getStartTime(0), 1e-6);
		assertEquals(end, delta.getEndTime(0), 1e-6);
	}

	@Test
	void peaksAreDeltasOfTheTwoGates() throws IOException {
		final IDataAccess first = gate(new float[] {0, 3}, new float[] {1, 4});
		final IDataAccess second = gate(new float[] {3, 1}, new float[] {4, 2});
		final DeltaGateDataAccess delta = new DeltaGateDataAccess(first, second, 1, false);
		// shot 0: first 5 at 1 µs, second 3 at 4 µs; shot 1: first 7 at 3 µs, second 2 at 1 µs
		ISampleData peak = delta.getPeakData(10, 0);
		// Shot 0 gives 4 - 1 = 3 µs and 5 - 3 = 2. In shot 1 the second peak comes first, yet the
		// time is still positive: 3 - 1 = 2, and the value is 7 - 2 = 5.
		assertEquals(3, peak.getTime(), 1e-6);
		assertEquals(2, peak.getValue(), 1e-6);
		peak = delta.getPeakData(10, 1);
		assertEquals(2, peak.getTime(), 1e-6);
		assertEquals(5, peak.getValue(), 1e-6);
		// shot 1: [3, 4] and [1, 2] give deltas from 3 - 2 = 1 to 4 - 1 = 3
		assertEquals(1, delta.getStartTime(1), 1e-6);
		assertEquals(3, delta.getEndTime(1), 1e-6);
		// all shots: [0, 4] and [1, 4] overlap, giving 0 to 4 - 0 = 4
		assertEquals(0, delta.getMinStartTime(), 1e-6);
		assertEquals(4, delta.getMaxTimeEnd(), 1e-6);

		// The last argument turns synchronization on. Shot 0's peak and window are then the second
		// gate's own, 3 at 4 µs over [3, 4], and the bounds over all shots are its least start, 1,
		// and its greatest end, 4.
		final DeltaGateDataAccess sync = new DeltaGateDataAccess(first, second, 1, true);
		peak = sync.getPeakData(10, 0);
		assertEquals(4, peak.getTime(), 1e-6);
		assertEquals(3, peak.getValue(), 1e-6);
		assertWindow(3, 4, sync);
		assertEquals(1, sync.getMinStartTime(), 1e-6);
		assertEquals(4, sync.getMaxTimeEnd(), 1e-6);
	}

	@Test
	void windowSpansDeltasOfOverlappingAndSeparateGates() {
		// The expected spans match what ImpactTools.getMinDeltaGateTime and getMaxDeltaGateTime
		// give. The minimum drops to 0 on overlap, and swapping the gates leaves both bounds
		// unchanged.
		final IDataAccess early = gate(new float[] {0}, new float[] {1});
		final IDataAccess middle = gate(new float[] {1}, new float[] {3});
		final IDataAccess late = gate(new float[] {2}, new float[] {4});
		// overlapping [1, 3] and [2, 4]: from 0 to 4 - 1 = 3
		assertWindow(0, 3, new DeltaGateDataAccess(middle, late, 1, false));
		// separate [0, 1] and [2, 4]: from 2 - 1 = 1 to 4 - 0 = 4, in either order
		assertWindow(1, 4, new DeltaGateDataAccess(early, late, 1, false));
		assertWindow(1, 4, new DeltaGateDataAccess(late, early, 1, false));
	}
}
