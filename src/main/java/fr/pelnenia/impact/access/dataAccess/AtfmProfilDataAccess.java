/*
 * Presents one salvo and image of a TFM acquisition as an IDataAccess, serving a regular image
 * grid and a surface profile curve for each frame. The constructor fixes the grid geometry. It
 * derives the pixel steps and a time axis from the depth range through the specimen speed, and
 * asks the frame info which of the two kinds of data exist. Each data getter takes its thread's
 * own part buffer and reads the requested frame only when the buffer holds another one. It returns
 * null if the thread was interrupted, and otherwise wraps the frame data in a view that converts
 * values when its getters are called. Amplitudes are divided by the hardware TFM reference value,
 * which is why getRefValue reports 1.
 */
package fr.pelnenia.impact.access.dataAccess;

import fr.pelnenia.impact.access.HardwareInfoProperties;
import fr.pelnenia.impact.access.dataAccess.base.IDataAccess;
import fr.pelnenia.impact.access.dataAccess.data.ARegularImageData;
import fr.pelnenia.impact.access.dataAccess.data.ARegularRowEchoData;
import fr.pelnenia.impact.access.dataAccess.data.ARegularSignalData;
import fr.m2m.capture.collection.list.IntList;
import fr.m2m.capture.review.data.standard.ISampleData;
import fr.m2m.capture.review.data.standard.ISignalData;
import fr.m2m.capture.review.data.tfm.IEchoData;
import fr.m2m.capture.review.data.tfm.IImageData;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.TriggerCacheAccess;
import fr.m2m.hal.access.buffer.ImageDataPartBuffer;
import fr.m2m.hal.access.buffer.ProfileDataPartBuffer;

import java.io.IOException;

public class AtfmProfilDataAccess implements IDataAccess {

	private final IFrameAccess frameAccess;
	private final TriggerCacheAccess triggerAccess;

	// Hardware properties to rescale
	private final HardwareInfoProperties hwProperties;

	// TFM inspection config
	private final float distanceStart; // meters
	private final float distanceEnd; // meters
	private final float depthStart; // mm
	private final float depthEnd; // mm
	private final int columnCount;
	private final int rowCount;
	private final float horizontalStep; // meters
	private final float verticalStep; // millimeters
	private final float waterHeight;
	
	/**
	 * Divided by 2000 to give the depth-per-time factor used for both directions of the
	 * conversion; the field comments put depth in millimeters and time in microseconds.
	 */
	private final float specimenSpeed;
	private float t0; // microseconds
	private float dt; // microseconds
	
	private final boolean imageDataStored;
	private final boolean profileDataStored;

	/**
	 * One buffer per thread, built lazily on first get, so threads reading different frames do not
	 * replace each other's cached frame; null when the matching data kind is absent, which is why
	 * every getter checks the stored flag before calling get.
	 */
	private final ThreadLocal<ImageDataPartBuffer> imageDataPartBufferLocal;
	private final ThreadLocal<ProfileDataPartBuffer> profileDataPartBufferLocal;


	public AtfmProfilDataAccess(IFrameAccess frameAccess, TriggerCacheAccess triggerAccess, HardwareInfoProperties hwProperties,
			int salvoId, int imageId, float distanceStart, float distanceEnd, float depthStart, float depthEnd,
			int columnCount, int rowCount, float waterHeight, float specimenSpeed) {
		this.frameAccess = frameAccess;
		this.triggerAccess = triggerAccess;
		this.hwProperties = hwProperties;

		this.distanceStart = distanceStart;
		this.distanceEnd = distanceEnd;
		this.depthStart = depthStart;
		this.depthEnd = depthEnd;
		this.columnCount = columnCount;
		this.rowCount = rowCount;
		this.waterHeight = waterHeight;
		this.specimenSpeed = specimenSpeed;
		// Steps span first to last pixel inclusive: distance 0 to 0.1 over 11 columns gives 0.01;
		// a count of 1 divides by zero and gives an infinite or NaN step.
		horizontalStep = (distanceEnd - distanceStart) / (columnCount - 1);
		verticalStep = (depthEnd - depthStart) / (rowCount - 1);
		// Depth becomes round-trip time by dividing by specimenSpeed / 2000: with speed 5900 the
		// factor is 2.95, so depthStart 10 gives t0 about 3.39, and a verticalStep of 0.5 gives dt
		// about 0.17.
		t0 = depthStart / (specimenSpeed /2000f); // force it at depth start
		dt = verticalStep / (specimenSpeed / 2000f); // in microseconds
		// These two flags decide which getters return data and whether the buffers exist, and they
		// stay fixed for the object's life.
		imageDataStored = frameAccess.getFrameInfo().hasImageData(salvoId, imageId);
		if (imageDataStored) {
			imageDataPartBufferLocal = new ThreadLocal<ImageDataPartBuffer>() {
				@Override
				public ImageDataPartBuffer initialValue() {
					return new ImageDataPartBuffer(frameAccess, salvoId, imageId);
				}
			};
		}
		else {
			imageDataPartBufferLocal = null;
		}

		profileDataStored = frameAccess.getFrameInfo().hasProfileData(salvoId, imageId);
		if (profileDataStored) {
			profileDataPartBufferLocal = new ThreadLocal<ProfileDataPartBuffer>() {
				@Override
				public ProfileDataPartBuffer initialValue() {
					return new ProfileDataPartBuffer(frameAccess, salvoId, imageId);
				}
			};
		}
		else {
			profileDataPartBufferLocal = null;
		}
	}
	
	@Override
	public boolean isPeakDataStored() {
		return profileDataStored;
	}

	@Override
	public boolean isSignalDataStored() {
		return imageDataStored;
	}

	@Override
	public boolean isDistanceEchoDataStored() {
		// The distance echo curve is built from the same profile data as the peaks.
		return profileDataStored;
	}
	
	@Override
	public boolean isDepthEchoDataStored() {
		return false; // this curve is never computed
	}

	@Override
	public boolean isImageDataStored() {
		return imageDataStored;
	}

	@Override
	public IntList getFrameIds() {
		// Live view: size, ids and membership are asked of frameAccess on every call, so frames
		// that become available later appear without building a new list.
		return new IntList() {

			@Override
			public int size() {
				return frameAccess.getAvailableFrameCount();
			}

			@Override
			public int get(int index) {
				return frameAccess.getAvailableFrameId(index);
			}

			public boolean contains(int frameId) {
				return frameAccess.isFrameAvailable(frameId);
			} 
		};
	} 

	@Override
	public int getShotCount() {
		// Each image column counts as one shot, so shotIndex in getPeakData and getSignalData is a
		// column index.
		return columnCount;
	}
	
	@Override
	public int getHorizontalPixelCount() {
		return columnCount;
	}
	
	@Override
	public int getVerticalPixelCount() {
		return rowCount;
	}

	@Override
	public float getTimer(int frameId) throws IOException {
		return triggerAccess.getTimer(frameId);
	}

	@Override
	public IntList getCoders(int frameId) throws IOException {
		return triggerAccess.getCoders(frameId);
	}

	@Override
	public ISampleData getPeakData(int frameId, final int shotIndex) throws IOException {
		if (profileDataStored) {
			final ProfileDataPartBuffer buffer = profileDataPartBufferLocal.get();
			// Rereading only on a frame change lets repeated calls for different shots of the same
			// frame share one read.
			if (buffer.getCurrentFrameId() != frameId) {
				buffer.read(frameId);
			}
			// An interrupt during the read gives null rather than an exception, so callers must
			// handle a null result.
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			final IFrameExtractor.ICurveData profileData = (IFrameExtractor.ICurveData) buffer.getCurrentFrameData();
			return new ISampleData() {
				
				@Override
				public float getValue() {
					// The profile holds only a position, so the sample carries no amplitude.
					return 0.0f;
				}
				
				@Override
				public float getTime() {
					// Profile value minus water height is a depth, turned into time with the
					// inverse of the constructor factor: a value 10 above the water height at
					// speed 5900 gives about 3.39, on the same axis as t0.
					return (profileData.getValue(shotIndex) - waterHeight) * (2000f / specimenSpeed);
				}
			};
		}
		else {
			throw new UnsupportedOperationException("No profile data stored !");
		}
	}

	@Override
	public ISignalData getSignalData(int frameId, final int shotIndex) throws IOException {
		if (imageDataStored) {
			final ImageDataPartBuffer buffer = imageDataPartBufferLocal.get();
			if (buffer.getCurrentFrameId() != frameId) {
				buffer.read(frameId);
			}
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			final IFrameExtractor.IImageData imageData = (IFrameExtractor.IImageData) buffer.getCurrentFrameData();
			// Column shotIndex of the image read as a signal: rowCount samples starting at t0 with
			// step dt, each scaled by the reference amplitude.
			return new ARegularSignalData(t0, dt, rowCount) {

				@Override
				public float getSampleValue(int rowIndex) {
					return imageData.getValue(shotIndex, rowIndex) / (float)hwProperties.getTFMAmplitudeRefValue();
				}
			};
		}
		else {
			throw new UnsupportedOperationException("No image data stored !");
		}
	}

	@Override
	public IEchoData getDistanceEchoData(int frameId) throws IOException {
		if (profileDataStored) {
			final ProfileDataPartBuffer buffer = profileDataPartBufferLocal.get();
			if (buffer.getCurrentFrameId() != frameId) {
				buffer.read(frameId);
			}
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			final IFrameExtractor.ICurveData profileData = (IFrameExtractor.ICurveData) buffer.getCurrentFrameData();
			return new ARegularRowEchoData(horizontalStep, profileData.getSampleCount()) {

				@Override
				public float getPixelValue(int index) {
					return 0.0f;
				}

				@Override
				public float getPixelVerticalCoord(int sampleIndex) {
					// Depth below the water height, shifted so that depthStart maps to 0, the
					// depth of the first image row.
					return profileData.getValue(sampleIndex) - waterHeight - depthStart;
				}
				
			};
		}
		else {
			throw new UnsupportedOperationException("No profile data stored !");
		}
	}
	
	@Override
	public IEchoData getDepthEchoData(int frameId) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public IImageData getImageData(int frameId) throws IOException {
		if (imageDataStored) {
			final ImageDataPartBuffer buffer = imageDataPartBufferLocal.get();
			if (buffer.getCurrentFrameId() != frameId) {
				buffer.read(frameId);
			}
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			final IFrameExtractor.IImageData imageData = (IFrameExtractor.IImageData) buffer.getCurrentFrameData();
			// Dimensions come from the frame data itself rather than columnCount and rowCount,
			// while the steps come from the configuration.
			return new ARegularImageData(imageData.getColumnCount(), imageData.getRowCount(), horizontalStep, verticalStep) {
				
				@Override
				public float getPixelValue(int columnIndex, int rowIndex) {
					return imageData.getValue(columnIndex, rowIndex) / (float)hwProperties.getTFMAmplitudeRefValue();
				}
			};
		}
		else {
			throw new UnsupportedOperationException("No image data stored !");
		}
	}

	@Override
	public float getStartTime(int frameId) {
		return t0;
	}

	@Override
	public float getEndTime(int frameId) {
		// Equals depthEnd converted to time up to float rounding, since dt times (rowCount - 1) is
		// the whole depth span divided by the factor.
		return t0 + dt * (rowCount - 1);
	}

	@Override
	public float getTimeStep() {
		return dt;
	}

	@Override
	public float getStartDistance() {
		return distanceStart;
	}

	@Override
	public float getEndDistance() {
		// Rebuilt from the step, so it matches distanceEnd only up to float rounding.
		return distanceStart + horizontalStep * (columnCount - 1);
	}

	@Override
	public float getDistanceStep() {
		return horizontalStep;
	}
	
	@Override
	public float getStartDepth() {
		return depthStart;
	}
	
	@Override
	public float getEndDepth() {
		return depthStart + verticalStep * (rowCount - 1);
	}
	
	@Override
	public float getDepthStep() {
		return verticalStep;
	}

	@Override
	public float getMaxValue() {
		// Hardware bounds are scaled by the same reference as pixel values, so both share a scale
		// on which the reference is 1.
		return (float)hwProperties.getTFMAmplitudeMaxValue() / (float)hwProperties.getTFMAmplitudeRefValue();
	}

	@Override
	public float getMinValue() {
		return (float)hwProperties.getTFMAmplitudeMinValue() / (float)hwProperties.getTFMAmplitudeRefValue();
	}

	@Override
	public float getRefValue() {
		return 1.0f;
	}
	
	@Override
	public float getMinStartTime() {
		return t0;
	}
	
	@Override
	public float getMaxTimeEnd() {
		// Same window as getStartTime and getEndTime, neither of which depends on the frame id.
		return t0 + dt * (rowCount - 1);
	}
	
}
