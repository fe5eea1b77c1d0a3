package fr.pelnenia.impact.access.dataAccess;

import fr.pelnenia.impact.access.dataAccess.base.IDataAccess;
import fr.pelnenia.impact.access.dataAccess.data.ARegularColumnEchoData;
import fr.pelnenia.impact.access.dataAccess.data.ARegularRowEchoData;
import fr.pelnenia.impact.core.utils.BinarySizeConstants;
import fr.pelnenia.impact.core.utils.maths.MathUtil;
import fr.pelnenia.impact.util.CaptureCacheFileLoadException;
import fr.pelnenia.impact.util.CaptureCacheFileSaveException;
import fr.m2m.capture.collection.list.IntList;
import fr.m2m.capture.review.data.standard.ISampleData;
import fr.m2m.capture.review.data.standard.ISignalData;
import fr.m2m.capture.review.data.tfm.IEchoData;
import fr.m2m.capture.review.data.tfm.IImageData;
import fr.m2m.capture.review.data.tfm.IPixelData;
import fr.m2m.hal.access.IFrameAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class can build, load and save cache data files storing the peak and echo data.
 */
public class PeakCacheDataAccess implements IDataAccess, BinarySizeConstants
{
	// Parent data access
	private final IDataAccess dataAccess;

	// Accelerated access
	private final Map<Integer, Integer> frameIndexMap;
	/**
	 * Each cache is null when the parent does not store that kind of data; its getter must not be
	 * used then, or the returned view fails on first read.
	 */
	private final float[] peakCache;
	private final float[] distanceEchoCache;
	private final float[] depthEchoCache;

	public PeakCacheDataAccess(IDataAccess dataAccess)
	{
		// Save parent data access
		this.dataAccess = dataAccess;

		// Initialize peak cache data structure
		this.frameIndexMap = new HashMap<>(dataAccess.getFrameIds().size());
		if (dataAccess.isPeakDataStored())
		{
			// Create a peak cache holding a (time, value) pair per frame and shot
			peakCache = new float[dataAccess.getFrameIds().size() * dataAccess.getShotCount() * 2];
		}
		else
		{
			// No peak cache
			peakCache = null;
		}

		// Initialize distance echo cache data structure
		if (dataAccess.isDistanceEchoDataStored())
		{
			// Create a distance echo cache holding a (vertical coord, value) pair per frame and horizontal pixel
			distanceEchoCache = new float[dataAccess.getFrameIds().size() * dataAccess.getHorizontalPixelCount() * 2];
		}
		else
		{
			// No distance echo cache
			distanceEchoCache = null;
		}

		// Initialize depth echo cache data structure
		if (dataAccess.isDepthEchoDataStored())
		{
			// Create a depth echo cache holding a (horizontal coord, value) pair per frame and vertical pixel
			depthEchoCache = new float[dataAccess.getFrameIds().size() * dataAccess.getVerticalPixelCount() * 2];
		}
		else
		{
			// No depth echo cache
			depthEchoCache = null;
		}

		// Build frame ID to cache index map
		IntList frameIds = dataAccess.getFrameIds();
		for (int index = 0; index < frameIds.size(); index++)
		{
			int frameId = frameIds.get(index);
			// With duplicate frame identifiers, the last index wins.
			frameIndexMap.put(frameId, index);
		}
	}

	// -------------------------------------------------------------------------
	// GENERATION
	// -------------------------------------------------------------------------

	public void buildCache() throws IOException
	{
		// Loop on all frame identifiers
		IntList frameIds = dataAccess.getFrameIds();
		for (int frameIndex = 0; frameIndex < frameIds.size(); frameIndex++)
		{
			int frameId = frameIds.get(frameIndex);

			// Fill peak cache if needed
			if (peakCache != null)
			{
				// Loop on all shots
				int shotCount = dataAccess.getShotCount();
				for (int shotIndex = 0; shotIndex < shotCount; shotIndex++)
				{
					// Fill cache from original peak data
					ISampleData peakData = dataAccess.getPeakData(frameId, shotIndex);
					// Pairs are interleaved per frame then per shot: with 4 shots, frame index 2
					// and shot 1 use slots (2 * 4 + 1) * 2 = 18 for time and 19 for value.
					int cacheIndex = (frameIndex * shotCount + shotIndex) * 2;
					peakCache[cacheIndex] = peakData.getTime();
					peakCache[cacheIndex + 1] = peakData.getValue();
				}
			}

			// Fill distance echo cache if needed
			if (distanceEchoCache != null)
			{
				int horizontalPixelCount = dataAccess.getHorizontalPixelCount();
				IEchoData distanceEchoData = dataAccess.getDistanceEchoData(frameId);

				// Loop on all pixels
				for (int pixelIndex = 0; pixelIndex < horizontalPixelCount; pixelIndex++)
				{
					// Fill cache from original distance echo data
					IPixelData pixel = distanceEchoData.getPixels().get(pixelIndex);
					int cacheIndex = (frameIndex * horizontalPixelCount + pixelIndex) * 2;
					distanceEchoCache[cacheIndex] = pixel.getVerticalCoord();
					distanceEchoCache[cacheIndex + 1] = pixel.getValue();
				}
			}

			// Fill depth echo cache if needed
			if (depthEchoCache != null)
			{
				int verticalPixelCount = dataAccess.getVerticalPixelCount();
				IEchoData depthEchoData = dataAccess.getDepthEchoData(frameId);

				// Loop on all pixels
				for (int pixelIndex = 0; pixelIndex < verticalPixelCount; pixelIndex++)
				{
					// Fill cache from original depth echo data
					IPixelData pixel = depthEchoData.getPixels().get(pixelIndex);
					int cacheIndex = (frameIndex * verticalPixelCount + pixelIndex) * 2;
					depthEchoCache[cacheIndex] = pixel.getHorizontalCoord();
					depthEchoCache[cacheIndex + 1] = pixel.getValue();
				}
			}
		}
	}

	// -------------------------------------------------------------------------
	// EXPLOITATION
	// -------------------------------------------------------------------------

	public boolean loadCache(File peakFile, File distanceEchoFile, File depthEchoFile) throws CaptureCacheFileLoadException
	{
		// Load peak cache file if needed
		if (dataAccess.isPeakDataStored())
		{
			if (!peakFile.exists())
			{
				// Caches loaded before a missing file keep their newly read values, so a false
				// result can leave some caches filled from files.
				return false;
			}

			// Read peak cache file data
			this.loadCache(peakFile, peakCache, dataAccess.getShotCount());
		}

		// Load distance echo cache file if needed
		if (dataAccess.isDistanceEchoDataStored())
		{
			if (!distanceEchoFile.exists())
			{
				return false;
			}

			// Read distance echo cache file data
			this.loadCache(distanceEchoFile, distanceEchoCache, dataAccess.getHorizontalPixelCount());
		}

		// Load depth echo cache file if needed
		if (dataAccess.isDepthEchoDataStored())
		{
			if (!depthEchoFile.exists())
			{
				return false;
			}

			// Read depth echo cache file data
			this.loadCache(depthEchoFile, depthEchoCache, dataAccess.getVerticalPixelCount());
		}

		return true;
	}

	private void loadCache(File file, float[] cache, int perFrameCount) throws CaptureCacheFileLoadException
	{
		int frameCount = dataAccess.getFrameIds().size();
		float refValue = dataAccess.getRefValue();

		// Open file as a binary file
		try (FileInputStream stream = new FileInputStream(file))
		{
			// Initiate first bytes buffer in native byte order
			ByteBuffer bytesBuffer = ByteBuffer.allocate(Math.max(20, 2 * perFrameCount * Float.BYTES));
			bytesBuffer.order(ByteOrder.nativeOrder());
			// Limiting to 20 bytes keeps the header read from consuming the first frame's data.
			bytesBuffer.limit(20);

			// Read first 20 header bytes
			stream.getChannel().read(bytesBuffer);
			bytesBuffer.rewind();

			// Check frame count + per frame count, skip min/max values
			if (bytesBuffer.getInt() != frameCount || bytesBuffer.getInt() != perFrameCount)
			{
				throw new CaptureCacheFileLoadException(file, "unrecognized header");
			}
			bytesBuffer.getFloat();
			bytesBuffer.getFloat();
			float fileRefValue = bytesBuffer.getFloat();

			// Loop on all frames
			for (int frameIndex : MathUtil.count(frameCount))
			{
				bytesBuffer.clear();
				// Each frame occupies exactly 2 * perFrameCount * 4 bytes right after the header,
				// with no separator.
				bytesBuffer.limit(2 * perFrameCount * Float.BYTES);

				// Read current frame binary data
				stream.getChannel().read(bytesBuffer);
				bytesBuffer.rewind();

				// Loop on all per frame values
				for (int perFrameIndex : MathUtil.count(perFrameCount))
				{
					// Retrieve per frame X value and unscale Y value
					cache[(frameIndex * perFrameCount + perFrameIndex) * 2] = bytesBuffer.getFloat();
					// The stored Y value is rescaled from the file header's reference value to the
					// parent's; with both at 2, a stored 8 gives 8 back.
					cache[(frameIndex * perFrameCount + perFrameIndex) * 2 + 1] = bytesBuffer.getFloat() * refValue / fileRefValue;
				}
			}
		}
		catch (CaptureCacheFileLoadException ex)
		{
			// Rethrow inner exception
			throw ex;
		}
		catch (IOException ex)
		{
			// Wrap outer exception
			throw new CaptureCacheFileLoadException(file, ex);
		}
	}

	public void saveCache(File peakFile, File distanceEchoFile, File depthEchoFile) throws CaptureCacheFileSaveException
	{
		// Check if peak data is stored
		if (dataAccess.isPeakDataStored())
		{
			// Save peak cache in a file
			this.saveCache(peakFile, peakCache, dataAccess.getShotCount());
		}

		// Check if distance echo data is stored
		if (dataAccess.isDistanceEchoDataStored())
		{
			// Save distance echo cache in a file
			this.saveCache(distanceEchoFile, distanceEchoCache, dataAccess.getHorizontalPixelCount());
		}

		// Check if depth echo data is stored
		if (dataAccess.isDepthEchoDataStored())
		{
			// Save depth echo cache in a file
			this.saveCache(depthEchoFile, depthEchoCache, dataAccess.getVerticalPixelCount());
		}
	}

	/**
	 * Writes the cache values as they are, without the scaling applied on load.
	 */
	private void saveCache(File file, float[] cache, int perFrameCount) throws CaptureCacheFileSaveException
	{
		int frameCount = dataAccess.getFrameIds().size();
		float minValue = dataAccess.getMinValue();
		float maxValue = dataAccess.getMaxValue();
		float refValue = dataAccess.getRefValue();

		// Save cache in a file
		try (FileOutputStream stream = new FileOutputStream(file))
		{
			// Initiate first bytes buffer in native byte order
			ByteBuffer bytesBuffer = ByteBuffer.allocate(Math.max(20, 2 * perFrameCount * Float.BYTES));
			bytesBuffer.order(ByteOrder.nativeOrder());

			// Fill first 20 header bytes
			bytesBuffer.putInt(frameCount);
			bytesBuffer.putInt(perFrameCount);
			bytesBuffer.putFloat(minValue);
			bytesBuffer.putFloat(maxValue);
			bytesBuffer.putFloat(refValue);

			// Write first bytes
			bytesBuffer.flip();
			stream.getChannel().write(bytesBuffer);
			// Clearing before the frame loop lets each frame refill the buffer from position 0.
			bytesBuffer.clear();

			// Loop on all frames
			for (int frameIndex : MathUtil.count(frameCount))
			{
				// Loop on all per frame values
				for (int perFrameIndex : MathUtil.count(perFrameCount))
				{
					// Put per frame X value and Y value
					bytesBuffer.putFloat(cache[(frameIndex * perFrameCount + perFrameIndex) * 2]);
					bytesBuffer.putFloat(cache[(frameIndex * perFrameCount + perFrameIndex) * 2 + 1]);
				}

				// Write frame data
				bytesBuffer.flip();
				stream.getChannel().write(bytesBuffer);
				bytesBuffer.clear();
			}
		}
		catch (CaptureCacheFileSaveException ex)
		{
			// Rethrow inner exception
			throw ex;
		}
		catch (IOException ex)
		{
			// Wrap outer exception
			throw new CaptureCacheFileSaveException(file, ex);
		}
	}

	@Override
	public boolean isPeakDataStored()
	{
		return dataAccess.isPeakDataStored();
	}

	@Override
	public boolean isSignalDataStored()
	{
		return dataAccess.isSignalDataStored();
	}

	@Override
	public boolean isDistanceEchoDataStored()
	{
		return dataAccess.isDistanceEchoDataStored();
	}

	@Override
	public boolean isDepthEchoDataStored()
	{
		return dataAccess.isDepthEchoDataStored();
	}

	@Override
	public boolean isImageDataStored()
	{
		return dataAccess.isImageDataStored();
	}

	@Override
	public IntList getFrameIds()
	{
		return dataAccess.getFrameIds();
	}

	@Override
	public int getShotCount()
	{
		return dataAccess.getShotCount();
	}

	@Override
	public int getHorizontalPixelCount()
	{
		return dataAccess.getHorizontalPixelCount();
	}

	@Override
	public int getVerticalPixelCount()
	{
		return dataAccess.getVerticalPixelCount();
	}

	@Override
	public float getTimer(int frameId) throws IOException
	{
		return dataAccess.getTimer(frameId);
	}

	@Override
	public IntList getCoders(int frameId) throws IOException
	{
		return dataAccess.getCoders(frameId);
	}

	@Override
	public ISampleData getPeakData(int frameId, int shotIndex) throws IOException
	{
		// An identifier absent from the frame list yields null from the map, and unboxing it
		// throws NullPointerException.
		return new PeakData(peakCache, dataAccess.getShotCount(), frameIndexMap.get(frameId), shotIndex);
	}

	@Override
	public ISignalData getSignalData(int frameId, int shotIndex) throws IOException
	{
		return dataAccess.getSignalData(frameId, shotIndex);
	}

	@Override
	public IEchoData getDistanceEchoData(int frameId) throws IOException
	{
		return new RowEchoData(distanceEchoCache, dataAccess.getDistanceStep(), dataAccess.getHorizontalPixelCount(), frameIndexMap.get(frameId));
	}

	@Override
	public IEchoData getDepthEchoData(int frameId) throws IOException
	{
		return new ColumnEchoData(depthEchoCache, dataAccess.getDepthStep(), dataAccess.getVerticalPixelCount(), frameIndexMap.get(frameId));
	}

	@Override
	public IImageData getImageData(int frameId) throws IOException
	{
		return dataAccess.getImageData(frameId);
	}

	@Override
	public float getStartTime(int frameIndex)
	{
		return dataAccess.getStartTime(frameIndex);
	}

	@Override
	public float getEndTime(int frameIndex)
	{
		return dataAccess.getEndTime(frameIndex);
	}

	@Override
	public float getTimeStep()
	{
		return dataAccess.getTimeStep();
	}

	@Override
	public float getStartDistance()
	{
		return dataAccess.getStartDistance();
	}

	@Override
	public float getEndDistance()
	{
		return dataAccess.getEndDistance();
	}

	@Override
	public float getDistanceStep()
	{
		return dataAccess.getDistanceStep();
	}

	@Override
	public float getStartDepth()
	{
		return dataAccess.getStartDepth();
	}

	@Override
	public float getEndDepth()
	{
		return dataAccess.getEndDepth();
	}

	@Override
	public float getDepthStep()
	{
		return dataAccess.getDepthStep();
	}

	@Override
	public float getMaxValue()
	{
		return dataAccess.getMaxValue();
	}

	@Override
	public float getMinValue()
	{
		return dataAccess.getMinValue();
	}

	@Override
	public float getRefValue()
	{
		return dataAccess.getRefValue();
	}

	// -------------------------------------------------------------------------
	// CACHE DATA ACCESS IMPLEMENTATION
	// -------------------------------------------------------------------------

	private static class PeakData implements ISampleData
	{
		/**
		 * Holds the shared cache array itself, so values reflect any later buildCache or loadCache
		 * call.
		 */
		private final float[] peakCache;
		private final int shotCount;
		private final int frameIndex;
		private final int shotIndex;

		public PeakData(float[] peakCache, int shotCount, int frameIndex, int shotIndex)
		{
			this.peakCache = peakCache;
			this.shotCount = shotCount;
			this.frameIndex = frameIndex;
			this.shotIndex = shotIndex;
		}

		@Override
		public float getTime()
		{
			return peakCache[(frameIndex * shotCount + shotIndex) * 2];
		}

		@Override
		public float getValue()
		{
			return peakCache[(frameIndex * shotCount + shotIndex) * 2 + 1];
		}
	}

	/**
	 * View of one frame of the distance echo cache; the X of each pair is the pixel's vertical
	 * coordinate.
	 */
	private static class RowEchoData extends ARegularRowEchoData
	{
		private final float[] echoCache;
		private final int pixelCount;
		private final int frameIndex;

		public RowEchoData(float[] echoCache, float step, int pixelCount, int frameIndex)
		{
			super(step, pixelCount);
			this.echoCache = echoCache;
			this.pixelCount = pixelCount;
			this.frameIndex = frameIndex;
		}

		@Override
		public float getPixelVerticalCoord(int pixelIndex)
		{
			return echoCache[(frameIndex * pixelCount + pixelIndex) * 2];
		}

		@Override
		public float getPixelValue(int pixelIndex)
		{
			return echoCache[(frameIndex * pixelCount + pixelIndex) * 2 + 1];
		}
	}

	/**
	 * View of one frame of the depth echo cache; the X of each pair is the pixel's horizontal
	 * coordinate.
	 */
	private static class ColumnEchoData extends ARegularColumnEchoData
	{
		private final float[] echoCache;
		private final int pixelCount;
		private final int frameIndex;

		public ColumnEchoData(float[] echoCache, float step, int pixelCount, int frameIndex)
		{
			super(step, pixelCount);
			this.echoCache = echoCache;
			this.pixelCount = pixelCount;
			this.frameIndex = frameIndex;
		}

		@Override
		public float getPixelHorizontalCoord(int pixelIndex)
		{
			return echoCache[(frameIndex * pixelCount + pixelIndex) * 2];
		}

		@Override
		public float getPixelValue(int pixelIndex)
		{
			return echoCache[(frameIndex * pixelCount + pixelIndex) * 2 + 1];
		}
	}

	// -------------------------------------------------------------------------
	// TRANSVERSAL OPERATIONS
	// -------------------------------------------------------------------------

	@Override
	public float getMinStartTime()
	{
		return dataAccess.getMinStartTime();
	}

	@Override
	public float getMaxTimeEnd()
	{
		return dataAccess.getMaxTimeEnd();
	}

	// -------------------------------------------------------------------------
	// REBUILD
	// -------------------------------------------------------------------------

	/**
	 * Rewrites the cache file, keeping only the frames whose identifier is in the given set.
	 */
	public static void reBuild(File file, Set<Integer> frameIds, IFrameAccess frameAccess) throws IOException
	{
		// Temporary file receiving the rebuilt cache
		Path tempPath = file.getParentFile().toPath().resolve(file.getName() + ".bin_tmp");
		// A leftover temporary file must go first: CREATE without TRUNCATE_EXISTING would keep its
		// old tail bytes past the new end of data.
		Files.deleteIfExists(tempPath);
		// Set only once the whole copy is on disk, so a failed rebuild leaves no partial cache.
		boolean success = false;
		try {
			try (FileChannel outChannel = FileChannel.open(tempPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.SYNC))
			{
				// The source is opened with DELETE_ON_CLOSE, so the original cache file is gone as
				// soon as this channel closes, whether or not the rebuild succeeded.
				try (FileChannel inChannel = FileChannel.open(file.toPath(), StandardOpenOption.DELETE_ON_CLOSE, StandardOpenOption.READ, StandardOpenOption.SYNC))
				{
					// Initiate header bytes buffer in native byte order
					ByteBuffer buffer = ByteBuffer.allocate(20);
					buffer.order(ByteOrder.nativeOrder());

					// Read first 20 header bytes
					inChannel.read(buffer);
					buffer.rewind();

					// Get value from header
					int availableFrameCount = frameAccess.getAvailableFrameCount();
					if (buffer.getInt() != availableFrameCount)
					{
						success = false;
						// A header frame count that differs from the available frame count drops
						// the cache: the finally block deletes both the original and the temporary
						// file, so the cache must be built again.
						return;
					}
					int perFrameCount = buffer.getInt();
					float minValue = buffer.getFloat();
					float maxValue = buffer.getFloat();
					float refValue = buffer.getFloat();

					// Initiate frame bytes buffer in native byte order
					ByteBuffer bytesBuffer = ByteBuffer.allocate(Math.max(20, 2 * perFrameCount * Float.BYTES));
					bytesBuffer.order(ByteOrder.nativeOrder());
					// The limit is 20 so exactly the five header fields are written before the
					// frame copy starts.
					bytesBuffer.limit(20);

					// Fill first 20 header bytes
					bytesBuffer.putInt(frameIds.size());
					bytesBuffer.putInt(perFrameCount);
					bytesBuffer.putFloat(minValue);
					bytesBuffer.putFloat(maxValue);
					bytesBuffer.putFloat(refValue);

					// Write first bytes
					bytesBuffer.rewind();
					outChannel.write(bytesBuffer);

					// Loop on all frames
					int writeFrameCount = 0;
					for (int frameIndex : MathUtil.count(availableFrameCount))
					{
						bytesBuffer.clear();
						bytesBuffer.limit(2 * perFrameCount * Float.BYTES);

						// Read current frame binary data
						inChannel.read(bytesBuffer);
						bytesBuffer.rewind();
						// Frames are kept in file order; the frame's position in the file is
						// mapped to its identifier through the available frame list.
						if (frameIds.contains(frameAccess.getAvailableFrameId(frameIndex)))
						{
							outChannel.write(bytesBuffer);
							writeFrameCount++;
						}
					}

					// Write Frame count
					bytesBuffer.rewind();
					// Only the first 4 bytes are reused to hold the frame count integer.
					bytesBuffer.limit(4);
					bytesBuffer.putInt(writeFrameCount);
					bytesBuffer.rewind();
					// The header count written earlier is frameIds.size(), which can exceed the
					// frames actually kept when the set holds unavailable identifiers; this
					// positional write at offset 0 replaces it with the real count without moving
					// the channel position.
					outChannel.write(bytesBuffer, 0);
				}
				// Data must be on disk before the temporary file replaces the original in the
				// finally block.
				outChannel.force(true);
				success = true;

			}
		} finally {
			Files.deleteIfExists(file.toPath());
			if (success)
			{
				tempPath.toFile().renameTo(file);
			}
			else
			{
				Files.deleteIfExists(tempPath);
			}
		}

	}
}
