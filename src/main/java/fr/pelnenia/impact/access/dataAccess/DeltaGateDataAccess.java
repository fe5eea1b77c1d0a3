/*
 * Combines two gate data accesses into a peak-only source for the difference between the gates. In
 * sync mode the peaks, time window and value range come straight from the second gate. Otherwise
 * each peak pairs one sample from each gate and reports the absolute difference of their values
 * and times, and the time window comes from ImpactTools given both gates' bounds. Frame ids, shot
 * count, timer, coders and reference value come from the first gate, while the same frame id and
 * shot index are passed to both. Only isPeakDataStored can be true; the signal, echo, image and
 * grid getters throw.
 */
package fr.pelnenia.impact.access.dataAccess;

import fr.pelnenia.impact.access.dataAccess.base.IDataAccess;
import fr.pelnenia.impact.util.ImpactTools;
import fr.m2m.capture.collection.list.IntList;
import fr.m2m.capture.review.data.standard.ISampleData;
import fr.m2m.capture.review.data.standard.ISignalData;
import fr.m2m.capture.review.data.tfm.IEchoData;
import fr.m2m.capture.review.data.tfm.IImageData;

import java.io.IOException;

public class DeltaGateDataAccess implements IDataAccess {

	/**
	 * Local data access for first TFM gate
	 */
	private final IDataAccess firstGateDataAccess;
	/**
	 * Local data access for second TFM gate
	 */
	private final IDataAccess secondGateDataAccess;
	
    /**
     * Returned as the time step in both modes, whatever step either gate has.
     */
    private final double samplingPeriod; // in µs
    /**
     * When true, the second gate alone supplies peaks, times and value range, while the first
     * still supplies frame ids, shots, timer, coders and reference.
     */
    private final boolean sync;

	public DeltaGateDataAccess(IDataAccess firstGateDataAccess, IDataAccess secondGateDataAccess, double samplingPeriod, boolean sync) {
		this.firstGateDataAccess = firstGateDataAccess;
		this.secondGateDataAccess = secondGateDataAccess;
		this.samplingPeriod = samplingPeriod;
        this.sync = sync;
	}

	@Override
	public boolean isPeakDataStored() {
		// Requires peaks in both gates, even though sync mode reads only the second.
		return firstGateDataAccess.isPeakDataStored() && secondGateDataAccess.isPeakDataStored();
	}

	@Override
	public boolean isSignalDataStored() {
		return false;
	}

	@Override
	public boolean isDistanceEchoDataStored() {
		return false;
	}

	@Override
	public boolean isDepthEchoDataStored() {
		return false;
	}
	
	@Override
	public boolean isImageDataStored() {
		return false;
	}
	
	@Override
	public IntList getFrameIds() {
		return firstGateDataAccess.getFrameIds();
	}

	@Override
	public int getShotCount() {
		return firstGateDataAccess.getShotCount();
	}

	@Override
	public int getHorizontalPixelCount() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getVerticalPixelCount() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public float getTimer(int frameId) throws IOException {
		return firstGateDataAccess.getTimer(frameId);
	}

	@Override
	public IntList getCoders(int frameId) throws IOException {
		return firstGateDataAccess.getCoders(frameId);
	}

	@Override
	public float getStartTime(int frameId) {
        if (sync) return secondGateDataAccess.getStartTime(frameId);
		// Outside sync mode, ImpactTools derives the delta bounds from both gates' start and end
		// times for this frame.
		return (float) ImpactTools.getMinDeltaGateTime(
                firstGateDataAccess.getStartTime(frameId),
				firstGateDataAccess.getEndTime(frameId),
				secondGateDataAccess.getStartTime(frameId),
				secondGateDataAccess.getEndTime(frameId));
	}

	@Override
	public float getEndTime(int frameId) {
        if (sync) return secondGateDataAccess.getEndTime(frameId);
        return (float) ImpactTools.getMaxDeltaGateTime(
                firstGateDataAccess.getStartTime(frameId),
				firstGateDataAccess.getEndTime(frameId),
				secondGateDataAccess.getStartTime(frameId),
				secondGateDataAccess.getEndTime(frameId));
	}

	@Override
	public float getTimeStep() {
		return (float) samplingPeriod;
	}

	@Override
	public float getStartDistance() {
		throw new UnsupportedOperationException();
	}

	@Override
	public float getEndDistance() {
		throw new UnsupportedOperationException();
	}

	@Override
	public float getDistanceStep() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public float getStartDepth() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public float getEndDepth() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public float getDepthStep() {
		throw new UnsupportedOperationException();
	}

    @Override
    public float getMaxValue() {
        if (sync) return secondGateDataAccess.getMaxValue();
        else {
            // Outside sync mode the range is the first gate's own, not one derived from
            // differences.
            return firstGateDataAccess.getMaxValue();
        }
    }

    @Override
    public float getMinValue() {
        if (sync) return secondGateDataAccess.getMinValue();
        else {
            return firstGateDataAccess.getMinValue();
        }
    }

	@Override
	public float getRefValue() {
		// The reference comes from the first gate even in sync mode.
		return firstGateDataAccess.getRefValue();
	}

	@Override
	public ISampleData getPeakData(int frameId, int shotIndex) throws IOException {
        if (sync) return secondGateDataAccess.getPeakData(frameId, shotIndex);
        else {
            // Both gates are read before the null check, so the second read happens even when the
            // first returned null.
            final ISampleData firstGatePeakData = firstGateDataAccess.getPeakData(frameId, shotIndex);
            final ISampleData secondGatePeakData = secondGateDataAccess.getPeakData(frameId, shotIndex);
            // A gate read that was interrupted gives no peak, and so does the delta.
            if (firstGatePeakData == null || secondGatePeakData == null)
                return null;
            return new PeakData(firstGatePeakData, secondGatePeakData);
        }
	}

	@Override
	public ISignalData getSignalData(int frameId, int shotIndex) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public IEchoData getDistanceEchoData(int frameId) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public IEchoData getDepthEchoData(int frameId) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public IImageData getImageData(int frameId) throws IOException {
		throw new UnsupportedOperationException();
	}

    /**
     * Keeps both gate samples and computes the differences on each call; the absolute value makes
     * the result independent of gate order: times 4.2 and 6.0 give 1.8 either way.
     */
    private static class PeakData implements ISampleData {

        private final ISampleData firstGatePeakData;
        private final ISampleData secondGatePeakData;

        public PeakData(ISampleData firstGatePeakData, ISampleData secondGatePeakData) {
            this.firstGatePeakData = firstGatePeakData;
            this.secondGatePeakData = secondGatePeakData;
        }

        @Override
        public float getValue() {
            return Math.abs(secondGatePeakData.getValue() - firstGatePeakData.getValue());
        }

        @Override
        public float getTime() {
            return Math.abs(secondGatePeakData.getTime() - firstGatePeakData.getTime());
        }

    }

	@Override
	public float getMinStartTime() {
        if (sync) return secondGateDataAccess.getMinStartTime();
		// Same computation as getStartTime, but on each gate's overall time bounds instead of one
		// frame's.
		return (float) ImpactTools.getMinDeltaGateTime(
				firstGateDataAccess.getMinStartTime(),
				firstGateDataAccess.getMaxTimeEnd(),
				secondGateDataAccess.getMinStartTime(),
				secondGateDataAccess.getMaxTimeEnd());
	}
	
	@Override
	public float getMaxTimeEnd() {
        if (sync) return secondGateDataAccess.getMaxTimeEnd();
		return (float) ImpactTools.getMaxDeltaGateTime(
                firstGateDataAccess.getMinStartTime(),
				firstGateDataAccess.getMaxTimeEnd(),
				secondGateDataAccess.getMinStartTime(),
				secondGateDataAccess.getMaxTimeEnd());
	}

}
