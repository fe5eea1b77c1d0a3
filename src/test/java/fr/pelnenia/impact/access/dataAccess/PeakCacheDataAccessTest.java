/*
 * Checks PeakCacheDataAccess on temporary directories. A cache built from a soft gate is saved to
 * peak, distance and depth files, and a fresh instance loads them back. Loading returns false when
 * a file is missing and throws on files saved for another frame count or frame width. The static
 * reBuild either rewrites a peak file down to a set of frame ids, or deletes it, and its temporary
 * copy, when the given frames no longer match the file's frame count.
 */
package fr.pelnenia.impact.access.dataAccess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.capture.collection.list.FloatArrayList;
import fr.m2m.capture.review.data.tfm.IPixelData;
import fr.m2m.hal.access.MemoryFrameAccess;
import fr.pelnenia.impact.access.dataAccess.base.IDataAccess;
import fr.pelnenia.impact.uimodel.EnumModeDetection;
import fr.pelnenia.impact.uimodel.EnumThresholdType;
import fr.pelnenia.impact.uimodel.SoundpathRange;
import fr.pelnenia.impact.uimodel.Threshold;
import fr.pelnenia.impact.util.CaptureCacheFileLoadException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests of PeakCacheDataAccess: building, saving, loading and rebuilding cache files. */
class PeakCacheDataAccessTest {

	/** Three frames of two profile values, whose peaks (time, value) are (value, 0). */
	private static final float[][] PROFILES = {{1, 2}, {3, 4}, {5, 6}};

	/**
	 * The parent access holds profiles only, with no image.
	 */
	private static PeakCacheDataAccess cache(float[][] profiles) {
		return new PeakCacheDataAccess(TestAcquisitions.open(null, profiles, 1));
	}

	/**
	 * Source of frames for reBuild: count frames with consecutive ids from FIRST_FRAME_ID, each
	 * with a two-value profile of zeros.
	 */
	private static MemoryFrameAccess frames(int count) {
		final MemoryFrameAccess frames = new MemoryFrameAccess();
		for (int i = 0; i < count; i++) {
			frames.putProfile(TestAcquisitions.FIRST_FRAME_ID + i, 0, 0, new float[2]);
		}
		return frames;
	}

	/**
	 * horizontal picks the coordinate to compare. Distance echoes carry the peak time vertically,
	 * and depth echoes carry the shot index horizontally.
	 */
	private static void assertPixel(float coord, float value, IPixelData pixel, boolean horizontal) {
		assertEquals(coord, horizontal ? pixel.getHorizontalCoord() : pixel.getVerticalCoord(), 1e-6);
		assertEquals(value, pixel.getValue(), 1e-6);
	}

	@Test
	void savedCacheLoadsBackParentValues(@TempDir Path dir) throws IOException {
		final AtfmProfilDataAccess image = TestAcquisitions.open(new float[][][] {{{1, 0, 0, 0}, {0, 0, 0, 1}},
				{{0, 3, 6, 2}, {4, 0, 0, 8}}, {{0, 0, 0, 0}, {0, 0, 0, 0}}}, null, 1);
		// Every first-commit access takes its reference value from its source, down to the image's
		// 1, so the soft gate's source is a proxy of the image claiming 2.
		final IDataAccess source = (IDataAccess) Proxy.newProxyInstance(IDataAccess.class.getClassLoader(),
				new Class<?>[] {IDataAccess.class}, (proxy, method, args) -> "getRefValue".equals(method.getName()) ? 2f : method.invoke(image, args));
		// Every call other than getRefValue is passed to the image access by reflection.
		final SoftGateFromFtpDataAccess gate = new SoftGateFromFtpDataAccess(source);
		// Both shots get the window [0, 3], which covers all four rows, with the greatest sample
		// above a zero threshold.
		gate.setSoftGate(new SoundpathRange(), EnumModeDetection.PIC_MAX, new Threshold(0, EnumThresholdType.POSITIVE), 0, null,
				new FloatArrayList(0, 0), new FloatArrayList(3, 3));
		// saveCache and loadCache take the files in the order peak, distance, depth.
		final File[] files = {dir.resolve("peak").toFile(), dir.resolve("distance").toFile(), dir.resolve("depth").toFile()};
		final PeakCacheDataAccess built = new PeakCacheDataAccess(gate);
		built.buildCache();
		built.saveCache(files[0], files[1], files[2]);
		// A new instance over the same gate is used, so the values checked below can only come
		// from the loaded files.
		final PeakCacheDataAccess cache = new PeakCacheDataAccess(gate);
		assertTrue(cache.loadCache(files[0], files[1], files[2]));
		// frame 11, columns {0, 3, 6, 2} and {4, 0, 0, 8}: shot peaks 6 at 2 µs and 8 at 3 µs
		assertEquals(2, cache.getPeakData(11, 0).getTime(), 1e-6);
		assertEquals(6, cache.getPeakData(11, 0).getValue(), 1e-6);
		assertEquals(8, cache.getPeakData(11, 1).getValue(), 1e-6);
		assertPixel(3, 8, cache.getDistanceEchoData(11).getPixels().get(1), false);
		// rows {0, 4} and {3, 0}: 4 at distance 1, 3 at distance 0
		assertPixel(1, 4, cache.getDepthEchoData(11).getPixels().get(0), true);
		assertPixel(0, 3, cache.getDepthEchoData(11).getPixels().get(1), true);
	}

	@Test
	void loadCacheRejectsMissingAndForeignFiles(@TempDir Path dir) throws IOException {
		final File peaks = dir.resolve("peak").toFile();
		final File echoes = dir.resolve("echo").toFile();
		final PeakCacheDataAccess cache = cache(PROFILES);
		// With no files on disk, loadCache returns false rather than throwing. A null depth file
		// is accepted throughout this test.
		assertFalse(cache.loadCache(peaks, echoes, null));
		// two frames instead of three, then three values a frame instead of two
		cache(new float[][] {{1, 2}, {3, 4}}).saveCache(peaks, echoes, null);
		assertThrows(CaptureCacheFileLoadException.class, () -> cache.loadCache(peaks, echoes, null));
		cache(new float[][] {{1, 2, 0}, {3, 4, 0}, {5, 6, 0}}).saveCache(peaks, echoes, null);
		assertThrows(CaptureCacheFileLoadException.class, () -> cache.loadCache(peaks, echoes, null));
		cache.saveCache(peaks, echoes, null);
		// delete returning true proves the echo file existed. Without it, the peak file alone is
		// not loaded.
		assertTrue(echoes.delete());
		assertFalse(cache.loadCache(peaks, echoes, null));
	}

	@Test
	void reBuildKeepsFramesOfTheSet(@TempDir Path dir) throws IOException {
		final File file = dir.resolve("peak").toFile();
		final PeakCacheDataAccess cache = cache(PROFILES);
		cache.buildCache();
		cache.saveCache(file, dir.resolve("echo").toFile(), null);
		// 99 is no frame: the header counts the 2 frames kept
		PeakCacheDataAccess.reBuild(file, new HashSet<>(Arrays.asList(10, 12, 99)), frames(3));
		// The file is read in native byte order. The first int is the count of kept frames, and
		// the float data begins after a 20-byte header.
		final ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.nativeOrder());
		assertEquals(2, bytes.getInt());
		assertEquals(2, bytes.getInt());
		bytes.position(20);
		final float[] values = new float[bytes.remaining() / 4];
		bytes.asFloatBuffer().get(values);
		// Each kept frame stores two (time, value) pairs: frame 10 gives (1, 0) and (2, 0), and
		// frame 12 gives (5, 0) and (6, 0). Frame 11's 3 and 4 are gone.
		assertArrayEquals(new float[] {1, 0, 2, 0, 5, 0, 6, 0}, values);
	}

	@Test
	void reBuildDropsCacheOfAnotherFrameCount(@TempDir Path dir) throws IOException {
		final File file = dir.resolve("peak").toFile();
		cache(PROFILES).saveCache(file, dir.resolve("echo").toFile(), null);
		// The file was saved from three frames, but frames(2) supplies two, so reBuild deletes it
		// instead of rewriting it.
		PeakCacheDataAccess.reBuild(file, new HashSet<>(Arrays.asList(10, 11)), frames(2));
		// the file and its temporary copy are gone
		assertArrayEquals(new String[] {"echo"}, dir.toFile().list());
		// a rebuild of the missing file fails and leaves no empty cache in its place
		assertThrows(IOException.class, () -> PeakCacheDataAccess.reBuild(file, new HashSet<>(Arrays.asList(10, 11)), frames(2)));
		assertArrayEquals(new String[] {"echo"}, dir.toFile().list());
	}
}
