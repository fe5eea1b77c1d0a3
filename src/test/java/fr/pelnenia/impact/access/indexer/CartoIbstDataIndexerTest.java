package fr.pelnenia.impact.access.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.pelnenia.impact.access.dataAccess.base.IDataAccess;
import fr.pelnenia.impact.uimodel.Axis;
import fr.pelnenia.impact.uimodel.Impact;
import fr.pelnenia.impact.uimodel.Rafale;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

/**
 * Tests of {@link CartoIbstDataIndexer}.
 */
class CartoIbstDataIndexerTest {

	/**
	 * Scanning axis 0 .. 3 (coder 0), increment axis 0, 4 (coder 1), rotary coder 2; salvo 1 of 2
	 * shots x 2 sequences, scan and index offsets 1, skew 30 degrees. Pseudo transducer i: {0, i}.
	 */
	private static Impact impact() {
		final Impact impact = new Impact();
		impact.setScanningAxis(new Axis(0, 1, 4, 0, 1));
		impact.setIncrementAxis(new Axis(0, 4, 2, 1, 1));
		impact.setRotaryAxis(new Axis(0, 1, 1, 2, 1));
		final List<Rafale> salvos = impact.getCalibration().getRafales().getRafale();
		salvos.add(new Rafale(1, 1, 0, 0, 0));
		salvos.add(new Rafale(2, 2, 1, 1, 30));
		return impact;
	}

	/**
	 * Frames 10 to 13 of 4 shots at scanning 3, 0, 2, increment 3, 4, 7 and skew 90, 0, -90
	 * degrees; frame 13 has no coders.
	 */
	private static final IDataAccess FRAMES = TestFrames.open(4, new float[4],
			new int[] {2, 2, 60}, new int[] {-1, 3, -30}, new int[] {1, 6, -120}, null);

	@Test
	void fillsCartoGrid() throws IOException {
		// Second axis: 4 / (2*2) = 1 by 1, 2*4 = 8 positions; cell increment*4 + scanning.
		// Frame 10: offset {-i, 0}, scanning 3 - i at increment 3: cells 15 .. 12. Frame 11:
		// offset {0, i}, increment 4 + i: cells 16, 20, 24, 28. Frame 12: offset {i, 0},
		// scanning 2 + i at increment 7: cells 30, 31, then off the axis.
		assertEquals("12:10/3 13:10/2 14:10/1 15:10/0 16:11/0 20:11/1 24:11/2 28:11/3 30:12/0 31:12/1",
				TestFrames.fill(CartoIbstDataIndexer.buildCartoIbstDataIndexer(impact(), 1, new TestFrames.Merge(false), false), FRAMES, 32));
	}

	@Test
	void brasSinusUsesPlainAxes() throws IOException {
		final Impact impact = impact();
		impact.setBrasSinus(true);
		final CartoIbstDataIndexer indexer = CartoIbstDataIndexer.buildCartoIbstDataIndexer(impact, 1, new TestFrames.Merge(false), false);
		assertEquals(2, indexer.getIncrementMaxCount());
		assertEquals(4, indexer.getScanningMaxCount());
		// frame 11, shot 1: increment 5 -> round(5 / 4) = 1, scanning 0: cell 4
		assertEquals(4, indexer.getFrameShotGlobalIndex(FRAMES, 11, 1));
	}

	@Test
	void mergesWithEnabledManager() throws IOException {
		// frame 11, shot 1: skew 0 + 90, offset {-1, 0}: scanning 0 + 3 - 1 = 2, increment 4 + 1 = 5
		final TestFrames.Merge merge = new TestFrames.Merge(true, 3, 1, 90);
		final Impact impact = impact();
		final CartoIbstDataIndexer indexer = CartoIbstDataIndexer.buildCartoIbstDataIndexer(impact, 1, merge, false);
		assertEquals(5 * 4 + 2, indexer.getFrameShotGlobalIndex(FRAMES, 11, 1));
		// after update, still merged, on scanning by 0.5: index 4 of 8
		impact.setScanningAxis(new Axis(0, 0.5, 8, 0, 1));
		indexer.updateOffset();
		assertEquals(8, indexer.getScanningMaxCount());
		assertEquals(5 * 8 + 4, indexer.getFrameShotGlobalIndex(FRAMES, 11, 1));
	}
}
