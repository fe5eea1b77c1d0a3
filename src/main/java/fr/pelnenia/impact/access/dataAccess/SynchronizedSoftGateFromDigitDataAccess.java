/*
 * Serves a gate's peak and signal data with times measured from a synchronization point, and lets
 * a software gate set at run time recompute peaks from a digitised signal. getSynchroTime finds
 * that point by following the salvo calibration's chain of synchro gates through gateDataAccessMap
 * and adding their peak times. While setSoftGate has made the gate active, getPeakData,
 * getSignalData and the window getters use the soft gate's per-shot start and end lists, detection
 * mode, threshold and gain. After resetSoftGate they fall back to the wrapped gate access. Two
 * nested wrappers shift peak and sample times back by the synchronization time.
 */
package fr.pelnenia.impact.access.dataAccess;

import fr.pelnenia.common.util.units.AmplitudeDbUnit;
import fr.pelnenia.impact.access.PeakUtils;
import fr.pelnenia.impact.access.dataAccess.base.FloatingGateStruct;
import fr.pelnenia.impact.access.dataAccess.base.IDataAccess;
import fr.pelnenia.impact.access.dataAccess.base.ISoftGateDataAccess;
import fr.pelnenia.impact.access.dataAccess.data.ARegularSignalData;
import fr.pelnenia.impact.core.Pojo;
import fr.pelnenia.impact.uimodel.EnumModeDetection;
import fr.pelnenia.impact.uimodel.Impact;
import fr.pelnenia.impact.uimodel.Range;
import fr.pelnenia.impact.uimodel.Threshold;
import fr.pelnenia.impact.util.GateTools;
import fr.m2m.capture.collection.list.FloatList;
import fr.m2m.capture.collection.list.IntList;
import fr.m2m.capture.collection.list.tools.FloatListTools;
import fr.m2m.capture.review.data.standard.ISampleData;
import fr.m2m.capture.review.data.standard.ISignalData;
import fr.m2m.capture.review.data.tfm.IEchoData;
import fr.m2m.capture.review.data.tfm.IImageData;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * Only peak and signal data are offered; every distance, depth, pixel, echo and image getter
 * throws UnsupportedOperationException.
 */
public class SynchronizedSoftGateFromDigitDataAccess implements ISoftGateDataAccess {
    private final Impact impact;
    private final int salvoId;
    private final int gateId;
    /**
     * Gate accesses keyed by gate id, read by getSynchroTime to fetch the peak of each gate in a
     * synchro chain.
     */
    private final Map<Integer, IDataAccess> gateDataAccessMap;
    /**
     * Source of the raw samples on which soft-gate peaks are recomputed and from which
     * synchronized signals are built.
     */
    private final IDataAccess digitGateDataAccess;
    /**
     * Wrapped gate whose stored peaks, time window, timing and value range are returned when the
     * soft gate is inactive or no digitised signal exists.
     */
    private final IDataAccess gateDataAccess;
    /**
     * True from setSoftGate until resetSoftGate; every getter that reads the soft-gate fields
     * checks it first.
     */
    private boolean active;
    /**
     * Per-shot window bounds indexed by shot index, in synchronized time; getPeakData adds
     * synchroTime to them before searching the raw signal.
     */
    private FloatList startTimeList;
    private FloatList endTimeList;
    private EnumModeDetection detection;
    private Threshold threshold;
    /**
     * Linear amplitude factor converted from decibels in setSoftGate.
     */
    private float gain;
    private FloatingGateStruct floatingGateStruct;

    public SynchronizedSoftGateFromDigitDataAccess(Impact impact, int salvoId, int gateId, Map<Integer, IDataAccess> gateDataAccessMap, IDataAccess digitGateDataAccess, IDataAccess gateDataAccess) throws IOException {
        // Both checks run before any field is set, so an unsuitable pair of accesses never yields
        // a half-built object.
        if (!digitGateDataAccess.isSignalDataStored() || !gateDataAccess.isPeakDataStored())
            throw new UnsupportedOperationException();
        this.impact = impact;
        this.salvoId = salvoId;
        this.gateId = gateId;
        this.gateDataAccessMap = gateDataAccessMap;
        this.digitGateDataAccess = digitGateDataAccess;
        this.gateDataAccess = gateDataAccess;
        // The soft gate starts off, so every getter delegates until setSoftGate is called.
        active = false;
    }

    @Override
    public boolean setSoftGate(Range range, EnumModeDetection detection, Threshold threshold, double gainDB, FloatingGateStruct floatingGateStruct, FloatList startTimeList, FloatList endTimeList) {
        // Decibels to linear amplitude as 10^(gainDB/20): 0 dB gives 1, 6 dB about 1.995, -20 dB
        // gives 0.1.
        float gain = (float) Math.pow(10, gainDB / 20);
        // An already active gate with equal settings returns false and changes nothing, so callers
        // can skip recomputation; the range argument is neither stored nor compared, and the
        // threshold is compared with Pojo.deepEquals rather than by reference.
        if (this.active
                && Objects.equals(this.startTimeList, startTimeList)
                && Objects.equals(this.endTimeList, endTimeList)
                && this.detection == detection
                && Pojo.deepEquals(this.threshold, threshold)
                && this.gain == gain
                && Objects.equals(this.floatingGateStruct, floatingGateStruct))
            return false;
        // Returning true tells the caller that peaks and signals now follow the new settings; the
        // lists are kept by reference.
        this.active = true;
        this.detection = detection;
        this.threshold = threshold;
        this.gain = gain;
        this.floatingGateStruct = floatingGateStruct;
        this.startTimeList = startTimeList;
        this.endTimeList = endTimeList;
        return true;
    }

    @Override
    public boolean resetSoftGate() {
        // Reports true only when the gate was actually switched off.
        if (this.active) {
            this.active = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean isPeakDataStored() {
        return true;
    }

    @Override
    public boolean isSignalDataStored() {
        return true;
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
        return gateDataAccess.getFrameIds();
    }

    @Override
    public int getShotCount() {
        return gateDataAccess.getShotCount();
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
        return gateDataAccess.getTimer(frameId);
    }

    @Override
    public IntList getCoders(int frameId) throws IOException {
        return gateDataAccess.getCoders(frameId);
    }

    @Override
    public ISampleData getPeakData(int frameId, int shotIndex) throws IOException {
        if (this.active) {
            // The salvo calibration gives the gate this one is synchronized on, which starts the
            // chain summed by getSynchroTime.
            int synchroId = GateTools.getSynchroId(impact.getCalibration().getRafales().getRafale().get(this.salvoId), this.gateId);
            float synchroTime = getSynchroTime(synchroId, frameId, shotIndex);
            ISignalData signalData = digitGateDataAccess.getSignalData(frameId, shotIndex);
            // The adaptive threshold applies only when the struct, its floating gate and its
            // activation flag are all present.
            final boolean isFloatingGateSet = floatingGateStruct != null && floatingGateStruct.getFloatingGate() != null && floatingGateStruct.getFloatingGate().isActivation();
            if (isFloatingGateSet && signalData != null) {
                // A first pass finds the maximum peak at threshold level 0 in the window moved
                // into signal time (synchroTime plus the shot's bound), giving the amplitude that
                // drives the adaptive threshold.
                ISampleData maxPeakData = PeakUtils.computePeakData(signalData, EnumModeDetection.PIC_MAX, synchroTime + startTimeList.get(shotIndex), synchroTime + endTimeList.get(shotIndex), 0, threshold.getType(), gain, gateDataAccess.getRefValue());
                double maxPeakDataValue = maxPeakData.getValue() * gain;
                // Levels are compared in displayed units relative to the floating gate's reference
                // amplitude.
                AmplitudeDbUnit amplitudeDbUnit = new AmplitudeDbUnit(floatingGateStruct.getThresholdRef());
                double displayedMaxPeak = amplitudeDbUnit.getDisplayed(maxPeakDataValue);
                double displayedABase = amplitudeDbUnit.getDisplayed(threshold.getLevel());
                double displayedAdaptatif = displayedABase;
                // The adaptive level is the base threshold raised by the displayed peak, then
                // clamped to base plus levelMinDB and base plus levelMaxDB; with base -6, peak -2,
                // min -4 and max 3 the sum -8 lies within -10..-3 and stays, while a sum of -12
                // becomes -10.
                displayedAdaptatif += displayedMaxPeak;
                if (displayedAdaptatif > displayedABase + floatingGateStruct.getFloatingGate().getLevelMaxDB())
                    displayedAdaptatif = displayedABase + floatingGateStruct.getFloatingGate().getLevelMaxDB();
                if (displayedAdaptatif < displayedABase + floatingGateStruct.getFloatingGate().getLevelMinDB())
                    displayedAdaptatif = displayedABase + floatingGateStruct.getFloatingGate().getLevelMinDB();
                // Converted back to raw amplitude for the second pass.
                double levelAdaptatif = amplitudeDbUnit.getRaw(displayedAdaptatif);
                // The second pass uses the configured detection mode with the adaptive level over
                // the same window.
                ISampleData minPeakData = PeakUtils.computePeakData(signalData, detection, synchroTime + startTimeList.get(shotIndex), synchroTime + endTimeList.get(shotIndex), (float) levelAdaptatif, threshold.getType(), gain, gateDataAccess.getRefValue());
                // The wrapper reports the peak time relative to synchroTime.
                return new SynchronizedPeakData(synchroTime, minPeakData);
            }
            if (signalData != null) {
                // Without a floating gate the configured fixed threshold level is used.
                ISampleData peakData = PeakUtils.computePeakData(signalData, detection, synchroTime + startTimeList.get(shotIndex), synchroTime + endTimeList.get(shotIndex), (float) threshold.getLevel(), threshold.getType(), gain, gateDataAccess.getRefValue());
                return new SynchronizedPeakData(synchroTime, peakData);
            }
            // With no digitised signal the wrapped gate's stored peak is returned without
            // synchronization.
            return gateDataAccess.getPeakData(frameId, shotIndex);
        }
        return gateDataAccess.getPeakData(frameId, shotIndex);
    }

    // Sums the peak times along the chain of synchronization gates, gate 31 ending the chain
    public float getSynchroTime(int gateId, int frameId, int shotIndex) throws IOException {
        IDataAccess gateDataAccess = gateDataAccessMap.get(gateId);
        // A gate missing from the map ends the chain and adds no time.
        if (gateDataAccess == null) {
            return 0;
        }
        ISampleData peakData = gateDataAccess.getPeakData(frameId, shotIndex);
        // An invalid or missing (interrupted) peak anywhere along the chain yields NaN, which
        // makes SynchronizedPeakData invalid and every shifted time NaN.
        if (peakData != null && peakData.isValid()) {
            float synchroTime = peakData.getTime();
            // Gate 31 ends the recursion, so each chain must reach it, a missing gate or an
            // invalid peak to terminate.
            if (gateId == 31) {
                return synchroTime;
            }
            // Example: gate 5 has its peak at 2.0 and is synchronized on gate 31 with its peak at
            // 10.0, so the call for gate 5 returns 10.0 + 2.0 = 12.0; a NaN from any deeper link
            // stays NaN through the addition.
            int synchroGateId = GateTools.getSynchroId(impact.getCalibration().getRafales().getRafale().get(this.salvoId), gateId);
            return getSynchroTime(synchroGateId, frameId, shotIndex) + synchroTime;
        }
        return Float.NaN;
    }

    @Override
    public ISignalData getSignalData(int frameId, int shotIndex) throws IOException {
        ISignalData signalData = digitGateDataAccess.getSignalData(frameId, shotIndex);
        // A missing signal or an interrupted load stops here with null before the synchro chain
        // is read.
        if (signalData == null || Thread.currentThread().isInterrupted())
            return null;
        // Same synchro lookup as in getPeakData, so signals and peaks share one time origin.
        int synchroId = GateTools.getSynchroId(impact.getCalibration().getRafales().getRafale().get(this.salvoId), this.gateId);
        // Sample times are shifted back by the synchro time, so the window bounds below apply in
        // synchronized time.
        ISignalData synchroSignalData = new SynchronizedSignalData(digitGateDataAccess.getTimeStep(),
                getSynchroTime(synchroId, frameId, shotIndex),
                signalData);
        // Cut to the soft gate's window while active, otherwise to the wrapped gate's window.
        if (this.active)
            return synchroSignalData.limit(startTimeList.get(shotIndex), endTimeList.get(shotIndex));
        return synchroSignalData.limit(gateDataAccess.getStartTime(shotIndex), gateDataAccess.getEndTime(shotIndex));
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

    @Override
    public float getStartTime(int shotIndex) {
        // Window bounds follow the soft gate while it is active, matching what getSignalData cuts
        // to.
        if (this.active) return startTimeList.get(shotIndex);
        return gateDataAccess.getStartTime(shotIndex);
    }

    @Override
    public float getEndTime(int shotIndex) {
        if (this.active) return endTimeList.get(shotIndex);
        return gateDataAccess.getEndTime(shotIndex);
    }

    @Override
    public float getTimeStep() {
        return gateDataAccess.getTimeStep();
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
        return gateDataAccess.getMaxValue();
    }

    @Override
    public float getMinValue() {
        return gateDataAccess.getMinValue();
    }

    @Override
    public float getRefValue() {
        return gateDataAccess.getRefValue();
    }

    /**
     * Presents a peak with the same value and its time relative to the synchronization point; a
     * peak at 15.0 with a synchro time of 12.0 reports 3.0.
     */
    private static class SynchronizedPeakData implements ISampleData {
        private final float synchroTime;
        private final ISampleData peakData;

        public SynchronizedPeakData(float synchroTime, ISampleData peakData) {
            this.synchroTime = synchroTime;
            this.peakData = peakData;
        }

        @Override
        public float getValue() {
            return peakData.getValue();
        }

        @Override
        public float getTime() {
            return peakData.getTime() - synchroTime;
        }

        @Override
        public boolean isValid() {
            // A NaN synchro time, from an invalid or missing peak in the chain, makes the peak
            // invalid even if the raw peak is valid.
            return !Float.isNaN(synchroTime) && peakData.isValid();
        }
    }

    /**
     * Regular signal view over a source signal, keeping its sample values and count but moving
     * every time back by synchroTime.
     */
    private static class SynchronizedSignalData extends ARegularSignalData implements ISignalData {
        private final float synchroTime;
        private final ISignalData signalData;

        public SynchronizedSignalData(float timeStep, float synchroTime, ISignalData signalData) {
            // The shifted start time and the source's sample count define the regular grid; the
            // step comes from the digitised access.
            super(signalData.getStartTime() - synchroTime, timeStep, signalData.getSamples().size());
            this.synchroTime = synchroTime;
            this.signalData = signalData;
        }

        @Override
        public float getSampleValue(int i) {
            return signalData.getSamples().get(i).getValue();
        }

        @Override
        public float getSampleTime(int i) {
            return signalData.getSamples().get(i).getTime() - synchroTime;
        }
    }

    @Override
    public float getMinStartTime() {
        // Folds the start list with Math::min from positive infinity, giving the earliest
        // soft-gate start over all shots.
        if (this.active) return FloatListTools.accumulate(this.startTimeList, Float.POSITIVE_INFINITY, Math::min);
        return gateDataAccess.getMinStartTime();
    }

    @Override
    public float getMaxTimeEnd() {
        // Folds the end list with Math::max from negative infinity, giving the latest soft-gate
        // end over all shots.
        if (this.active) return FloatListTools.accumulate(this.endTimeList, Float.NEGATIVE_INFINITY, Math::max);
        return gateDataAccess.getMaxTimeEnd();
    }

}
