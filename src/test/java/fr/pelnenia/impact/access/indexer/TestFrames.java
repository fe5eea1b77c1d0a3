package fr.pelnenia.impact.access.indexer;

import fr.m2m.capture.collection.list.IntArrayList;
import fr.m2m.hal.access.MemoryFrameAccess;
import fr.m2m.hal.access.TriggerCacheAccess;
import fr.pelnenia.impact.access.HardwareInfoProperties;
import fr.pelnenia.impact.access.dataAccess.AtfmProfilDataAccess;
import fr.pelnenia.impact.access.dataAccess.base.IDataAccess;
import fr.pelnenia.impact.core.merge.IMerge;
import fr.pelnenia.impact.core.merge.IMergedManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.StringJoiner;

/**
 * Frames at chosen timers and coders, the grids that an indexer fills with them, and a merge.
 */
final class TestFrames {

	private TestFrames() {
	}

	/**
	 * Opens an acquisition of shotCount shots whose frame 10 + i has timers[i] and coders[i]
	 * (null: none).
	 */
	static IDataAccess open(int shotCount, float[] timers, int[]... coders) {
		final MemoryFrameAccess frameAccess = new MemoryFrameAccess();
		final TriggerCacheAccess triggerAccess = new TriggerCacheAccess();
		for (int i = 0; i < timers.length; i++) {
			frameAccess.putProfile(10 + i, 0, 0, new float[shotCount]);
			triggerAccess.put(10 + i, timers[i], coders[i] == null ? null : new IntArrayList(coders[i]));
		}
		return new AtfmProfilDataAccess(frameAccess, triggerAccess, new HardwareInfoProperties(1, 1, -1), 0, 0,
				0, 1, 0, 1, shotCount, 2, 0, 2000);
	}

	/**
	 * Fills grids of cellCount cells and lists the filled ones as "cell:frame/shot".
	 */
	static String fill(IIbstDataIndexer indexer, IDataAccess access, int cellCount) throws IOException {
		final int[] frames = new int[cellCount];
		final int[] shots = new int[cellCount];
		Arrays.fill(frames, -1);
		indexer.fillGlobalIndexGrids(access, frames, shots);
		final StringJoiner cells = new StringJoiner(" ");
		for (int i = 0; i < cellCount; i++) {
			if (frames[i] >= 0) {
				cells.add(i + ":" + frames[i] + "/" + shots[i]);
			}
		}
		return cells.toString();
	}

	/**
	 * Merge of salvo 1 shifting every frame by fixed amounts; its own manager.
	 */
	static final class Merge implements IMergedManager, IMerge {

		private final boolean enabled;
		private final double[] shifts;

		/**
		 * @param shifts scanning, increment and skew shifts
		 */
		Merge(boolean enabled, double... shifts) {
			this.enabled = enabled;
			this.shifts = shifts;
		}

		@Override
		public boolean isServiceEnabled() {
			return enabled;
		}

		@Override
		public IMerge build(int salvoIndex) {
			return salvoIndex == 1 ? this : null;
		}

		@Override
		public double getScanningShift(int frameId) {
			return shifts[0];
		}

		@Override
		public double getIncrementShift(int frameId) {
			return shifts[1];
		}

		@Override
		public double getSkewShift(int frameId) {
			return shifts[2];
		}
	}
}
