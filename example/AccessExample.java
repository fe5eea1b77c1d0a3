/*
 * Runs the access chain end to end on a made-up acquisition of three frames: a profile data access
 * reads it, a cache saves its peaks to temporary files and a second cache loads them back, a soft
 * gate is set over that reload, and an indexer places the gated frames on the inspection grid.
 * Each access takes the previous one in its constructor, so every later read goes through the
 * earlier stages.
 */
import fr.m2m.capture.collection.list.FloatArrayList;
import fr.m2m.capture.collection.list.IntArrayList;
import fr.m2m.capture.review.data.standard.ISampleData;
import fr.m2m.capture.review.data.tfm.IImageData;
import fr.m2m.hal.access.MemoryFrameAccess;
import fr.m2m.hal.access.TriggerCacheAccess;
import fr.pelnenia.impact.access.HardwareInfoProperties;
import fr.pelnenia.impact.access.dataAccess.AtfmProfilDataAccess;
import fr.pelnenia.impact.access.dataAccess.PeakCacheDataAccess;
import fr.pelnenia.impact.access.dataAccess.SoftGateFromFtpDataAccess;
import fr.pelnenia.impact.access.indexer.BasicIbstDataIndexer;
import fr.pelnenia.impact.uimodel.Axis;
import fr.pelnenia.impact.uimodel.DepthRange;
import fr.pelnenia.impact.uimodel.EnumModeDetection;
import fr.pelnenia.impact.uimodel.EnumThresholdType;
import fr.pelnenia.impact.uimodel.EnumTrajectoryMode;
import fr.pelnenia.impact.uimodel.Impact;
import fr.pelnenia.impact.uimodel.Rafale;
import fr.pelnenia.impact.uimodel.Threshold;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A caller's part: a small acquisition opened, cached, soft-gated and placed on the inspection grid.
 */
public class AccessExample {

	public static void main(String[] args) throws Exception {
		// Three frames of 2 columns x 5 rows (depth 20 to 24 mm), each with its profile, at scanning
		// coder values 0, 2 and 4
		final MemoryFrameAccess frameAccess = new MemoryFrameAccess();
		final TriggerCacheAccess triggerAccess = new TriggerCacheAccess();
		for (int frame = 0; frame < 3; frame++) {
			// Column 0 peaks at its third row with 80, 60 and 40 over frames 0 to 2, while column
			// 1 peaks at its fourth row with 60, 80 and 100, so the two columns trade the stronger
			// echo across the frames.
			frameAccess.putImage(frame, 0, 0, new float[][] {{0, 40, 80 - 20 * frame, 10, 0}, {0, 10, 20, 60 + 20 * frame, 0}});
			frameAccess.putProfile(frame, 0, 0, new float[] {32 + frame, 33});
			// The timers are 0, 0.1 and 0.2 for frames 0 to 2, and the second coder stays 0.
			triggerAccess.put(frame, 0.1f * frame, new IntArrayList(2 * frame, 0));
		}
		// HardwareInfoProperties gives a reference amplitude of 2, a greatest raw amplitude of 200
		// and a least of -200.
		final AtfmProfilDataAccess atfm = new AtfmProfilDataAccess(frameAccess, triggerAccess, new HardwareInfoProperties(2, 200, -200),
				0, 0, 0f, 0.001f, 20, 24, 2, 5, 10, 6000);
		System.out.println("frames: " + atfm.getFrameIds().size() + ", profile peak time of frame 1 shot 0: " + atfm.getPeakData(1, 0).getTime() + " us");

		final PeakCacheDataAccess cache = new PeakCacheDataAccess(atfm);
		cache.buildCache();
		final File folder = Files.createTempDirectory("peak-cache").toFile();
		final File peakFile = new File(folder, "peak.bin");
		final File distanceEchoFile = new File(folder, "distance.bin");
		// The same three paths are handed to loadCache below in the same order, so the peak,
		// distance and depth files are read back from where they were written.
		cache.saveCache(peakFile, distanceEchoFile, new File(folder, "depth.bin"));
		final PeakCacheDataAccess loaded = new PeakCacheDataAccess(atfm);
		// Java evaluates the concatenation left to right, so loadCache runs and fills the fresh
		// cache before its getPeakData call reads from it.
		System.out.println("cache saved (" + peakFile.length() + " bytes of peaks), loaded: "
				+ loaded.loadCache(peakFile, distanceEchoFile, new File(folder, "depth.bin"))
				+ ", cached peak time of frame 2 shot 0: " + loaded.getPeakData(2, 0).getTime() + " us");

		final SoftGateFromFtpDataAccess gate = new SoftGateFromFtpDataAccess(loaded);
		gate.setSoftGate(new DepthRange(21, 23), EnumModeDetection.PIC_MAX, new Threshold(5, EnumThresholdType.POSITIVE), 0, null,
				new FloatArrayList(7f, 7f), new FloatArrayList(7.7f, 7.7f));
		final IImageData image = gate.getImageData(0);
		System.out.println("soft gate: " + gate.getHorizontalPixelCount() + " x " + gate.getVerticalPixelCount() + " pixels, image "
				+ image.getColumnCount() + " x " + image.getRowCount());
		// Walks the same frame ids 0 to 2 that were put above, for shot 0 only.
		for (int frame = 0; frame < 3; frame++) {
			final ISampleData peak = gate.getPeakData(frame, 0);
			System.out.println("  frame " + frame + " shot 0 peak: " + peak.getValue() + " at " + peak.getTime() + " us, depth echo of column 1 at "
					+ gate.getDistanceEchoData(frame).getPixels().get(1).getVerticalCoord() + " mm below the gate's top");
		}

		final Impact impact = new Impact();
		impact.setTrajectoryMode(EnumTrajectoryMode.Scanning);
		impact.setScanningAxis(new Axis(0, 1, 5, 0, 1));
		impact.setIncrementAxis(new Axis(0, 1, 1, 1, 1));
		impact.getCalibration().getRafales().getRafale().add(new Rafale(2, 1, 0, 0, 0));
		final BasicIbstDataIndexer indexer = BasicIbstDataIndexer.build(impact, 0, null, false);
		final int[] frameGrid = new int[indexer.getGlobalIndexMaxCount()];
		final int[] shotGrid = new int[frameGrid.length];
		// Cells that receive no frame keep -1, which sets them apart from frame 0; shotGrid keeps
		// Java's default 0 there, so read a shot only where its frame cell is not -1.
		Arrays.fill(frameGrid, -1);
		indexer.fillGlobalIndexGrids(gate, frameGrid, shotGrid);
		System.out.println("grid of " + frameGrid.length + " cells (scanning x shot), frames: " + Arrays.toString(frameGrid)
				+ ", shots: " + Arrays.toString(shotGrid));
	}
}
