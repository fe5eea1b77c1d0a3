/*
 * Checks SoftGateFromDigitDataAccess, which reads samples from one access and its stored gate from
 * another. It also holds the peak rules that other soft gate tests reuse through set, assertPeak
 * and assertFloatingGateClamped. The tests cover recomputed peaks and signals trimmed to new
 * windows, a reset back to the stored gate, PIC_MAX against FRONT under positive and negative
 * thresholds and gain, floating thresholds clamped to their dB bounds, and setSoftGate returning
 * true only when a setting changes.
 */
package fr.pelnenia.impact.access.dataAccess;

import static fr.pelnenia.impact.uimodel.EnumModeDetection.FRONT;
import static fr.pelnenia.impact.uimodel.EnumModeDetection.PIC_MAX;
import static fr.pelnenia.impact.uimodel.EnumThresholdType.NEGATIVE;
import static fr.pelnenia.impact.uimodel.EnumThresholdType.POSITIVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.capture.collection.list.FloatArrayList;
import fr.m2m.capture.collection.list.FloatList;
import fr.m2m.capture.review.data.standard.ISampleData;
import fr.m2m.capture.review.data.standard.ISignalData;
import fr.pelnenia.impact.access.dataAccess.base.FloatingGateStruct;
import fr.pelnenia.impact.access.dataAccess.base.ISoftGateDataAccess;
import fr.pelnenia.impact.uimodel.EnumModeDetection;
import fr.pelnenia.impact.uimodel.FloatingGate;
import fr.pelnenia.impact.uimodel.SoundpathRange;
import fr.pelnenia.impact.uimodel.Threshold;
import org.junit.jupiter.api.Test;

import java.io.IOException;

/** Tests of SoftGateFromDigitDataAccess, and of the peak rules shared by the soft gates. */
class SoftGateFromDigitDataAccessTest {

	/**
	 * One-element lists, so only shot 0 gets a window, [0, 5] µs.
	 */
	private static final FloatList START = new FloatArrayList(0);
	private static final FloatList END = new FloatArrayList(5);

	/** Soft gate over one shot whose signal holds the given samples, at 0, 1, ... µs. */
	private static SoftGateFromDigitDataAccess open(float... samples) {
		// The same access serves as both sample source and stored gate. Its one-value profile only
		// fills the gate side.
		final AtfmProfilDataAccess access = TestAcquisitions.open(new float[][][] {{samples}}, new float[][] {{0}}, 1);
		return new SoftGateFromDigitDataAccess(access, access);
	}

	/** Sets a gate over [0, 5] µs on shot 0. */
	static boolean set(ISoftGateDataAccess softGate, EnumModeDetection detection, Threshold threshold, double gainDB, FloatingGateStruct floating) {
		// Returns whether setSoftGate saw any setting change.
		return softGate.setSoftGate(new SoundpathRange(), detection, threshold, gainDB, floating, START, END);
	}

	/**
	 * Checks the value first and the time second.
	 */
	static void assertPeak(float value, float time, ISampleData peak) {
		assertEquals(value, peak.getValue(), 1e-6);
		assertEquals(time, peak.getTime(), 1e-6);
	}

	/**
	 * FRONT over 0.1, 0.5, 1.2, 4, 8 at level 1, the threshold moved by the peak 8 in dB against
	 * the reference, within -9 and +6 dB of the level.
	 */
	static void assertFloatingGateClamped(ISoftGateDataAccess softGate) throws IOException {
		// The FloatingGateStruct's second argument is the reference value that the peak is
		// compared with in dB.
		final FloatingGate bounds = new FloatingGate(true, -9, 6);
		// ref 1: 0 + 18.1 dB lowered to 6 dB, threshold 2.0: 4 (unclamped 8: 8, fixed: 1.2)
		set(softGate, FRONT, new Threshold(1, POSITIVE), 0, new FloatingGateStruct(bounds, 1));
		assertPeak(4, 3, softGate.getPeakData(10, 0));
		// ref 100: -40 - 21.9 dB raised to -49 dB, threshold 0.35: 0.5 (unclamped 0.08: 0.1)
		set(softGate, FRONT, new Threshold(1, POSITIVE), 0, new FloatingGateStruct(bounds, 100));
		assertPeak(0.5f, 1, softGate.getPeakData(10, 0));
	}

	@Test
	void softGateRecomputesPeaksInItsWindowsAndTrimsSignals() throws IOException {
		// The stored gate's profiles give frame 11 a shot 1 peak at 4 µs. That time is what
		// getPeakData returns whenever no soft gate is set.
		final AtfmProfilDataAccess gate = TestAcquisitions.open(null, new float[][] {{0, 0}, {1, 4}}, 1);
		// frame 11: the 9s lie outside the windows [1, 3] of shot 0 and [2, 4] of shot 1
		final float[][] frame = {{9, 1, 3, 2, 9}, {9, 9, 1, 4, 2}};
		final SoftGateFromDigitDataAccess softGate = new SoftGateFromDigitDataAccess(
				TestAcquisitions.open(new float[][][] {new float[2][5], frame}, null, 1), gate);
		// resetSoftGate returns false while no soft gate has been set.
		assertFalse(softGate.resetSoftGate());
		assertEquals(4, softGate.getPeakData(11, 1).getTime(), 1e-6);
		// the stored gate's window, [0, 1]
		assertEquals(2, softGate.getSignalData(11, 1).getSamples().size());
		// A null range is accepted here. The call returns true because the windows and settings
		// differ from the unset state.
		assertTrue(softGate.setSoftGate(null, PIC_MAX, new Threshold(0.5, POSITIVE), 0, null,
				new FloatArrayList(1, 2), new FloatArrayList(3, 4)));
		// Shot 0 keeps {1, 3, 2} from 1 to 3 µs, so its peak is 3 at 2 µs. Shot 1 keeps {1, 4, 2}
		// from 2 to 4 µs, so its peak is 4 at 3 µs.
		assertPeak(3, 2, softGate.getPeakData(11, 0));
		assertPeak(4, 3, softGate.getPeakData(11, 1));
		final ISignalData signal = softGate.getSignalData(11, 1);
		// The trimmed signal keeps only the three samples inside [2, 4], and the first sample
		// keeps its original time of 2 µs.
		assertEquals(3, signal.getSamples().size());
		assertPeak(1, 2, signal.getSamples().get(0));
		// After a gate was set, reset returns true, and peaks come from the stored gate again.
		assertTrue(softGate.resetSoftGate());
		assertEquals(4, softGate.getPeakData(11, 1).getTime(), 1e-6);
	}

	@Test
	void peakFollowsDetectionModeAndThresholdType() throws IOException {
		// The samples sit at 0 to 5 µs. At level 2, the positive crossings are 2, 5 and 4, and the
		// negative ones are -3 and -8.
		final SoftGateFromDigitDataAccess softGate = open(0, 2, -3, 5, -8, 4);
		set(softGate, PIC_MAX, new Threshold(2, POSITIVE), 0, null);
		assertPeak(5, 3, softGate.getPeakData(10, 0));
		set(softGate, FRONT, new Threshold(2, POSITIVE), 0, null);
		assertPeak(2, 1, softGate.getPeakData(10, 0));
		set(softGate, PIC_MAX, new Threshold(2, NEGATIVE), 0, null);
		// For a negative threshold, PIC_MAX takes the most negative crossing sample, and FRONT
		// takes the first one.
		assertPeak(-8, 4, softGate.getPeakData(10, 0));
		set(softGate, FRONT, new Threshold(2, NEGATIVE), 0, null);
		assertPeak(-3, 2, softGate.getPeakData(10, 0));
		// 20 dB: 10 * 5 >= 50, and the peak keeps the sample's own value
		set(softGate, FRONT, new Threshold(50, POSITIVE), 20, null);
		assertPeak(5, 3, softGate.getPeakData(10, 0));
		set(softGate, FRONT, new Threshold(8, NEGATIVE), 0, null);
		assertPeak(-8, 4, softGate.getPeakData(10, 0));
		set(softGate, PIC_MAX, new Threshold(9, POSITIVE), 0, null);
		final ISampleData none = softGate.getPeakData(10, 0);
		assertPeak(0, Float.POSITIVE_INFINITY, none);
		assertFalse(none.isValid());
	}

	@Test
	void floatingGateIsClampedAtBothBounds() throws IOException {
		assertFloatingGateClamped(open(0.1f, 0.5f, 1.2f, 4, 8));
	}

	@Test
	void setSoftGateReportsOnlyChanges() {
		final SoftGateFromDigitDataAccess softGate = open(0);
		final FloatingGate floating = new FloatingGate(true, -6, 6);
		// Gain 6 dB and a floating gate with reference 1.
		assertTrue(set(softGate, PIC_MAX, new Threshold(1, POSITIVE), 6, new FloatingGateStruct(floating, 1)));
		// equal copies of each setting, the time lists included
		assertFalse(softGate.setSoftGate(new SoundpathRange(), PIC_MAX, new Threshold(1, POSITIVE), 6, new FloatingGateStruct(floating, 1),
				new FloatArrayList(0), new FloatArrayList(5)));
		// Changing only the gain, then the threshold level, then the floating reference each
		// returns true.
		assertTrue(set(softGate, PIC_MAX, new Threshold(1, POSITIVE), 0, new FloatingGateStruct(floating, 1)));
		assertTrue(set(softGate, PIC_MAX, new Threshold(2, POSITIVE), 0, new FloatingGateStruct(floating, 1)));
		assertTrue(set(softGate, PIC_MAX, new Threshold(2, POSITIVE), 0, new FloatingGateStruct(floating, 2)));
	}
}
