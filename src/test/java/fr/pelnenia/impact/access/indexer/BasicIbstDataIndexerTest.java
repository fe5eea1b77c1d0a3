package fr.pelnenia.impact.access.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.pelnenia.impact.access.dataAccess.base.IDataAccess;
import fr.pelnenia.impact.uimodel.Axis;
import fr.pelnenia.impact.uimodel.EnumTrajectoryMode;
import fr.pelnenia.impact.uimodel.Impact;
import fr.pelnenia.impact.uimodel.Rafale;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tests of {@link BasicIbstDataIndexer}.
 */
class BasicIbstDataIndexerTest {

	/**
	 * Time axis 0 .. 1.5 by 0.5, scanning axis 0 .. 3 (coder 0 x 0.5), increment axis 0, 2, 4
	 * (coder 1); salvo 1 of 2 shots x 2 sequences, scan offset 1, index offset 2. Grid: 3 x 4 x 2 x 2.
	 */
	private static Impact impact(EnumTrajectoryMode mode) {
		final Impact impact = new Impact();
		impact.setTrajectoryMode(mode);
		impact.setTimeAxis(new Axis(0, 0.5, 4, 0, 0));
		impact.setScanningAxis(new Axis(0, 1, 4, 0, 0.5));
		impact.setIncrementAxis(new Axis(0, 2, 3, 1, 1));
		final List<Rafale> salvos = impact.getCalibration().getRafales().getRafale();
		salvos.add(new Rafale(1, 1, 0, 0, 0));
		salvos.add(new Rafale(2, 2, 1, 2, 0));
		return impact;
	}

	/** Frame 10 at coders {0, 0}: scanning 0 * 0.5 + 1 = 1, increment 0 + 2 = 2, both index 1. */
	private static final IDataAccess ONE_FRAME = TestFrames.open(2, new float[] {0}, new int[] {0, 0});

	@Test
	void fillsScanningGrid() throws IOException {
		// Cell ((increment*4 + scanning)*2 + sequence)*2 + shot. Frame 10: scanning 4*0.5+1 = 3,
		// increment 2+2 = 4 -> index 2, cells 44.. ; frame 11: 0*0.5+1 = 1, -2+2 = 0, cells 4.. ;
		// shot 4 is beyond 2 x 2; frame 12 at scanning 6 is off the axis; frame 13 has no coders.
		final IDataAccess access = TestFrames.open(5, new float[4], new int[] {4, 2}, new int[] {0, -2}, new int[] {10, 0}, null);
		assertEquals("4:11/0 5:11/1 6:11/2 7:11/3 44:10/0 45:10/1 46:10/2 47:10/3",
				TestFrames.fill(BasicIbstDataIndexer.build(impact(EnumTrajectoryMode.Scanning), 1, null, false), access, 48));
	}

	@Test
	void fillsTimeGrid() throws IOException {
		// Inverted increment: -coder + 2. Frame 10: timer 1 -> index 2, -(-2)+2 = 4 -> index 2, cells
		// 40.. ; frame 11: timer 0, increment 0, its scanning coder unused, cells 0.. ; frame 12 at
		// timer 2 is off the axis; frame 13 has no coders.
		final IDataAccess access = TestFrames.open(4, new float[] {1, 0, 2, 0.5f}, new int[] {0, -2}, new int[] {9, 2}, new int[] {0, 0}, null);
		assertEquals("0:11/0 1:11/1 2:11/2 3:11/3 40:10/0 41:10/1 42:10/2 43:10/3",
				TestFrames.fill(BasicIbstDataIndexer.build(impact(EnumTrajectoryMode.Time), 1, new TestFrames.Merge(false), true), access, 48));
	}

	@Test
	void globalIndexArithmetic() {
		final BasicIbstDataIndexer indexer = BasicIbstDataIndexer.build(impact(EnumTrajectoryMode.Scanning), 1, null, false);
		assertEquals(Arrays.asList(3, 4, 2, 2), Arrays.asList(indexer.getDimIndexMaxCount(0), indexer.getDimIndexMaxCount(1),
				indexer.getDimIndexMaxCount(2), indexer.getDimIndexMaxCount(3)));
		assertEquals(48, indexer.getGlobalIndexMaxCount());
		// ((1*4 + 2)*2 + 1)*2 + 0 = 26
		assertEquals(26, indexer.getGlobalIndex(1, 2, 1, 0));
		assertEquals(Arrays.asList(1, 2, 1, 0), Arrays.asList(indexer.getIncrementIndex(26), indexer.getScanningIndex(26),
				indexer.getSequenceIndex(26), indexer.getShotIndex(26)));
		for (int cell = 0; cell < 48; cell++) {
			assertEquals(cell, indexer.getGlobalIndex(indexer.getIncrementIndex(cell), indexer.getScanningIndex(cell),
					indexer.getSequenceIndex(cell), indexer.getShotIndex(cell)));
		}
		// increments 1, 2 x scannings 2, 3 x sequence 0 x shot 1: (1*4+2)*4+1 = 25, 29, 41, 45
		final List<Integer> cells = new ArrayList<>();
		indexer.buildGlobalIndexIterator(1, 3, 2, 4, 0, 1, 1, 2).forEachRemaining(cells::add);
		assertEquals(Arrays.asList(25, 29, 41, 45), cells);
		assertEquals(4, indexer.getGlobalIndexCount(1, 3, 2, 4, 0, 1, 1, 2));
		assertThrows(UnsupportedOperationException.class, () -> indexer.getDimIndexMaxCount(4));
		assertThrows(UnsupportedOperationException.class, () -> indexer.getDimIndexMaxCount(-1));
	}

	@Test
	void mergesOnlyWithEnabledManager() throws IOException {
		final Impact impact = impact(EnumTrajectoryMode.Scanning);
		// unmerged: ((1*4 + 1)*2 + 0)*2 + 1 = 21; shifted by 1 and 2: indices 2, 2 -> (10*2)*2 + 1 = 41
		assertEquals(21, BasicIbstDataIndexer.build(impact, 1, null, false).getFrameShotGlobalIndex(ONE_FRAME, 10, 1));
		assertEquals(21, BasicIbstDataIndexer.build(impact, 1, new TestFrames.Merge(false, 1, 2, 0), false).getFrameShotGlobalIndex(ONE_FRAME, 10, 1));
		assertEquals(41, BasicIbstDataIndexer.build(impact, 1, new TestFrames.Merge(true, 1, 2, 0), false).getFrameShotGlobalIndex(ONE_FRAME, 10, 1));
		assertEquals(21, new BasicIbstDataIndexer(impact, 1, false).getFrameShotGlobalIndex(ONE_FRAME, 10, 1));
	}

	@Test
	void updateReadsChangedAxes() throws IOException {
		final Impact impact = impact(EnumTrajectoryMode.Scanning);
		final BasicIbstDataIndexer indexer = BasicIbstDataIndexer.build(impact, 1, new TestFrames.Merge(true, 1, 2, 0), false);
		impact.setScanningAxis(new Axis(0, 0.5, 8, 0, 0.5));
		indexer.update();
		assertEquals(8, indexer.getScanningMaxCount());
		// still merged: scanning 2 -> index 4, increment index 2: ((2*8 + 4)*2 + 0)*2 + 1 = 81
		assertEquals(81, indexer.getFrameShotGlobalIndex(ONE_FRAME, 10, 1));
	}
}
