/*
 * Checks a soft gate on gate 5 whose times are measured from a chain of synchronizing gates. The
 * open helpers put the chain 5 to 3 to 31 (and back to 5) in the calibration's only salvo. Gates 3
 * and 31 each hold one peak time per shot, and gate 5 holds the signals and its own stored peak
 * times. The tests show that peak and sample times are taken relative to the summed synchro times,
 * that setSoftGate places its windows from that sum, and what a missing signal or an interrupted
 * read returns.
 */
package fr.pelnenia.impact.access.dataAccess;

import static fr.pelnenia.impact.access.dataAccess.SoftGateFromDigitDataAccessTest.assertPeak;
import static fr.pelnenia.impact.uimodel.EnumModeDetection.PIC_MAX;
import static fr.pelnenia.impact.uimodel.EnumThresholdType.POSITIVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.capture.collection.list.FloatArrayList;
import fr.m2m.capture.review.data.standard.ISignalData;
import fr.pelnenia.impact.access.dataAccess.base.FloatingGateStruct;
import fr.pelnenia.impact.access.dataAccess.base.IDataAccess;
import fr.pelnenia.impact.uimodel.FloatingGate;
import fr.pelnenia.impact.uimodel.Impact;
import fr.pelnenia.impact.uimodel.Rafale;
import fr.pelnenia.impact.uimodel.Threshold;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/** Tests of SynchronizedSoftGateFromDigitDataAccess. */
class SynchronizedSoftGateFromDigitDataAccessTest {

	/**
	 * Gate 5 over the given signals and stored peak times, synchronized on gate 3, itself on gate
	 * 31, which ends the chain though it points back to gate 5.
	 */
	private static SynchronizedSoftGateFromDigitDataAccess open(float[][] signals, float[] stored, float[] peaks3,
			float[] peaks31) throws IOException {
		// Puts the signals, one per shot, into a single frame.
		return open(TestAcquisitions.open(new float[][][] {signals}, null, 1), stored, peaks3, peaks31);
	}

	private static SynchronizedSoftGateFromDigitDataAccess open(IDataAccess digit, float[] stored, float[] peaks3,
			float[] peaks31) throws IOException {
		// One shot per stored peak time.
		final Rafale rafale = new Rafale(stored.length, 1, 0, 0, 0);
		rafale.getSynchroIds().put(5, 3);
		rafale.getSynchroIds().put(3, 31);
		// The expected times count only gates 3 and 31, as 1 + 1 = 2 for shot 0 shows, so the
		// chain must stop at 31 and not add gate 5's own stored time.
		rafale.getSynchroIds().put(31, 5);
		final Impact impact = new Impact();
		impact.getCalibration().getRafales().getRafale().add(rafale);
		final Map<Integer, IDataAccess> gates = new HashMap<>();
		// Profile-only acquisitions: value i of a profile is the peak time of shot i in that gate.
		gates.put(3, TestAcquisitions.open(null, new float[][] {peaks3}, 1));
		gates.put(31, TestAcquisitions.open(null, new float[][] {peaks31}, 1));
		// The last acquisition holds gate 5's own stored peak times.
		return new SynchronizedSoftGateFromDigitDataAccess(impact, 0, 5, gates, digit, TestAcquisitions.open(null, new float[][] {stored}, 1));
	}

	@Test
	void timesAreMeasuredFromTheSynchroChain() throws IOException {
		// synchro times 1 + 1 = 2 µs for shot 0, 2 + 1 = 3 µs for shot 1
		final SynchronizedSoftGateFromDigitDataAccess gate = open(new float[][] {{0, 0, 5, 4, 7, 1}, {0, 0, 0, 6, 2, 9}},
				new float[] {4, 5}, new float[] {1, 2}, new float[] {1, 1});
		// Before any soft gate is set, the peak time is the stored one, 5 for shot 1.
		assertEquals(5, gate.getPeakData(10, 1).getTime(), 1e-6);
		// the stored gate's window [0, 1] from the synchro: samples at 2 and 3 µs
		final ISignalData stored = gate.getSignalData(10, 0);
		// Shot 0's synchro time is 2 µs, so the stored window [0, 1] keeps the samples at 2 and 3
		// µs, the first reported at time 0.
		assertEquals(2, stored.getSamples().size());
		assertPeak(5, 0, stored.getSamples().get(0));
		// Windows of [0, 2] for shot 0 and [0, 1] for shot 1, both counted from each shot's
		// synchro time.
		assertTrue(gate.setSoftGate(null, PIC_MAX, new Threshold(3, POSITIVE), 0, null, new FloatArrayList(0, 0),
				new FloatArrayList(2, 1)));
		// shot 0 over [2, 4] µs: 7 at 4 µs; shot 1 over [3, 4] µs: 6 at 3 µs
		assertPeak(7, 2, gate.getPeakData(10, 0));
		// Shot 1's 9 at 5 µs lies past its window end of 3 + 1 = 4 µs, so the peak is 6, at
		// relative time 0.
		assertPeak(6, 0, gate.getPeakData(10, 1));
		final ISignalData soft = gate.getSignalData(10, 1);
		assertEquals(2, soft.getSamples().size());
		assertPeak(6, 0, soft.getSamples().get(0));
	}

	@Test
	void floatingGateIsClampedAtBothBounds() throws IOException {
		// All-zero stored and synchro times put the synchro at 0 µs, so the shared clamping check
		// sees plain times.
		SoftGateFromDigitDataAccessTest.assertFloatingGateClamped(open(new float[][] {{0.1f, 0.5f, 1.2f, 4, 8}},
				new float[1], new float[1], new float[1]));
	}

	@Test
	void missingSignalGivesNoSignalAndTheStoredPeak() throws Exception {
		// One shot whose signal is {0, 0, 5}.
		final AtfmProfilDataAccess digit = TestAcquisitions.open(new float[][][] {{{0, 0, 5}}}, null, 1);
		// a digit gate holding no signal
		final IDataAccess noSignal = (IDataAccess) Proxy.newProxyInstance(IDataAccess.class.getClassLoader(), new Class<?>[] {IDataAccess.class},
				(proxy, method, args) -> "getSignalData".equals(method.getName()) ? null : method.invoke(digit, args));
		// The proxy passes every call but getSignalData on to the real acquisition.
		final SynchronizedSoftGateFromDigitDataAccess gate = open(noSignal, new float[] {4}, new float[] {1}, new float[] {1});
		// A null signal from the digit gate comes back as null.
		assertNull(gate.getSignalData(10, 0));
		gate.setSoftGate(null, PIC_MAX, new Threshold(3, POSITIVE), 0, new FloatingGateStruct(new FloatingGate(true, -6, 6), 1),
				new FloatArrayList(0), new FloatArrayList(2));
		// With no signal to search, the peak keeps the stored time of 4, even with the soft gate
		// and floating gate set.
		assertEquals(4, gate.getPeakData(10, 0).getTime(), 1e-6);
		// an interrupted read of the synchro chain's peaks, and of the stored one, gives no peak
		assertNull(TestAcquisitions.readInterrupted(() -> gate.getPeakData(10, 0)));
	}
}
