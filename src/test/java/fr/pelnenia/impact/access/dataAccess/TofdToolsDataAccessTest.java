package fr.pelnenia.impact.access.dataAccess;

import static fr.pelnenia.impact.uimodel.EnumModeDetection.PIC_MAX;
import static fr.pelnenia.impact.uimodel.EnumThresholdType.POSITIVE;
import static fr.pelnenia.impact.uimodel.EnumTofdStraighteningType.LATERAL_WAVE_SYNCHRO;
import static fr.pelnenia.impact.uimodel.EnumTofdStraighteningType.LATERAL_WAVE_SYNCHRO_AND_REMOVAL;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import fr.m2m.capture.review.data.standard.ISampleData;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

/** Tests of TofdToolsDataAccess. */
class TofdToolsDataAccessTest {

	private static void assertSignal(TofdToolsDataAccess tofd, int shot, float... expected) throws IOException {
		final List<ISampleData> samples = tofd.getSignalData(10, shot).getSamples();
		final float[] values = new float[samples.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = samples.get(i).getValue();
		}
		assertArrayEquals(expected, values, 1e-6f);
	}

	@Test
	void signalsAreStraightenedOnTheReferenceShot() throws Exception {
		// over [1, 4] µs, the reference shot 0 peaks at 3 µs, shot 1 at 1 µs and shot 2 never
		final TofdToolsDataAccess tofd = new TofdToolsDataAccess(TestAcquisitions.open(
				new float[][][] {{{4, 0, 1, 8, 2, 3}, {7, 9, 3, 1, 5, 5}, {5, 0, 0, 0, 0, 6}}}, null, 1));
		tofd.setTofdToolsGate(10, 0, 1, 4, PIC_MAX, 1, POSITIVE, LATERAL_WAVE_SYNCHRO, 1);
		// 2 samples later: sample i reads source sample i - 2, and sample 2 the source's first;
		// samples 0 and 1 keep their own
		assertSignal(tofd, 1, 7, 9, 7, 9, 3, 1);
		assertSignal(tofd, 2, 5, 0, 0, 0, 0, 6);
		tofd.setTofdToolsGate(10, 0, 1, 4, PIC_MAX, 1, POSITIVE, LATERAL_WAVE_SYNCHRO_AND_REMOVAL, 1);
		// minus the reference's 0, 1, 8, 2 on samples 1 to 4
		assertSignal(tofd, 1, 7, 9, 6, 1, 1, 1);
		// with no peak, neither shifted nor subtracted
		assertSignal(tofd, 2, 5, 0, 0, 0, 0, 6);
		// an interrupted read gives no signal
		assertNull(TestAcquisitions.readInterrupted(() -> tofd.getSignalData(10, 1)));
		tofd.resetTofdToolsGate();
		assertSignal(tofd, 1, 7, 9, 3, 1, 5, 5);
	}
}
