/*
 * Straightens TOFD signals of a gate against a reference A-scan. setTofdToolsGate reads one frame
 * and shot as reference, copies its sample values, computes its peak in a window and activates the
 * tool. While active, getSignalData recomputes the peak of each requested signal in the same
 * window, turns the time gap to the reference peak into a sample shift, and wraps the signal so
 * samples are read shifted and, in the removal mode, have the reference subtracted inside the
 * window. resetTofdToolsGate returns to plain delegation; peak data, time windows and value ranges
 * always come from the wrapped gate.
 */
package fr.pelnenia.impact.access.dataAccess;

import fr.pelnenia.impact.access.PeakUtils;
import fr.pelnenia.impact.access.dataAccess.base.IDataAccess;
import fr.pelnenia.impact.access.dataAccess.base.ITofdToolsDataAccess;
import fr.pelnenia.impact.access.dataAccess.data.ARegularSignalData;
import fr.pelnenia.impact.uimodel.EnumModeDetection;
import fr.pelnenia.impact.uimodel.EnumThresholdType;
import fr.pelnenia.impact.uimodel.EnumTofdStraighteningType;
import fr.m2m.capture.collection.list.IntList;
import fr.m2m.capture.review.data.standard.ISampleData;
import fr.m2m.capture.review.data.standard.ISignalData;
import fr.m2m.capture.review.data.tfm.IEchoData;
import fr.m2m.capture.review.data.tfm.IImageData;

import java.io.IOException;

public class TofdToolsDataAccess implements ITofdToolsDataAccess {
    private final IDataAccess gateDataAccess;
    private boolean active;
    /**
     * Peak of the reference signal; its time is the target every straightened signal is aligned
     * to.
     */
    private ISampleData aScanRef;
    private ISignalData refSignalData;
    private float startTime;
    private float endTime;
    private EnumModeDetection detection;
    private float thresholdLevel;
    private EnumThresholdType thresholdType;
    private EnumTofdStraighteningType straighteningType;
    private float gain;
    /**
     * Reference sample values in order, subtracted index by index in the removal mode.
     */
    private float[] refs;

    public TofdToolsDataAccess(IDataAccess gateDataAccess) {
        // Straightening reads raw samples, so a gate without stored signals is rejected.
        if (!gateDataAccess.isSignalDataStored()) throw new UnsupportedOperationException();
        this.gateDataAccess = gateDataAccess;
    }

    @Override
    public void setTofdToolsGate(int frameId, int shotIndex, float startTime, float endTime, EnumModeDetection detection, float thresholdLevel, EnumThresholdType thresholdType, EnumTofdStraighteningType straighteningType, float gain) {
        // Settings are stored before the reference is read, so a failed read leaves the new
        // settings with the previous reference and active flag.
        this.startTime = startTime;
        this.endTime = endTime;
        this.detection = detection;
        this.thresholdLevel = thresholdLevel;
        this.thresholdType = thresholdType;
        this.straighteningType = straighteningType;
        this.gain = gain;
        try {
            refSignalData = gateDataAccess.getSignalData(frameId, shotIndex);
            int length = refSignalData.getSamples().size();
            refs = new float[length];
            for (int i = 0; i < length; i++)
                this.refs[i] = refSignalData.getSamples().get(i).getValue();
            // The reference peak uses the same window, detection and threshold that getSignalData
            // applies to each signal, so both peak times are comparable.
            aScanRef = PeakUtils.computePeakData(refSignalData, detection, startTime, endTime, thresholdLevel, thresholdType, gain, gateDataAccess.getRefValue());
        } catch (IOException e) {
            // The method declares no checked exception, so read failures surface as
            // RuntimeException.
            throw new RuntimeException(e);
        }
        // The tool turns on only after the reference was read and its peak computed.
        this.active = true;
    }

    @Override
    public void resetTofdToolsGate() {
        this.active = false;
    }

    @Override
    public boolean isPeakDataStored() {
        return gateDataAccess.isPeakDataStored();
    }

    @Override
    public boolean isSignalDataStored() {
        return gateDataAccess.isSignalDataStored();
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
        // Stored peaks are not affected by straightening.
        return gateDataAccess.getPeakData(frameId, shotIndex);
    }

    @Override
    public ISignalData getSignalData(int frameId, int shotIndex) throws IOException {
        if (this.active) {
            // Local copy, so a downgrade for one signal does not change the stored mode.
            EnumTofdStraighteningType tofdStraighteningType = this.straighteningType;
            ISignalData tofdToolsSignalData = gateDataAccess.getSignalData(frameId, shotIndex);
            // A missing signal, as from an interrupted read, gives no straightened signal.
            if (tofdToolsSignalData == null)
                return null;
            ISampleData peakData = PeakUtils.computePeakData(tofdToolsSignalData, detection, startTime, endTime, thresholdLevel, thresholdType, gain, gateDataAccess.getRefValue());
            float shift;
            switch (this.straighteningType) {
                case LATERAL_WAVE_SYNCHRO:
                case LATERAL_WAVE_SYNCHRO_AND_REMOVAL: {
                    // Example: reference peak at 10.0 and current peak at 10.4 give a shift of
                    // -0.4; with a step of 0.1 deltaIndex is -4, so sample i reads source sample
                    // i+4 and the later wave moves 4 samples earlier.
                    shift = aScanRef.getTime() - peakData.getTime();
                    // An infinite current peak time gives no shift and turns off reference removal
                    // for this signal only.
                    if (Float.isInfinite(peakData.getTime())) {
                        shift = 0;
                        tofdStraighteningType = EnumTofdStraighteningType.LATERAL_WAVE_SYNCHRO;
                    }
                    break;
                }
                // Other straightening modes keep the signal unshifted.
                default:
                    shift = 0;
                    break;
            }
            float timeStep = gateDataAccess.getTimeStep();
            int deltaIndex = Math.round(shift / timeStep);
            // Window bounds become sample indices from this signal's own start; start 5.0, signal
            // start 2.0 and step 0.1 give index 30.
            int start = Math.round((startTime - tofdToolsSignalData.getStartTime()) / timeStep);
            int end = Math.round((endTime - tofdToolsSignalData.getStartTime()) / timeStep);
            return new RemovalLinearizedSignalData(start, end, deltaIndex, timeStep, tofdToolsSignalData, refs, tofdStraighteningType);
        }
        return gateDataAccess.getSignalData(frameId, shotIndex);
    }

    /**
     * Keeps the source's start time, step grid and sample count, reading each value at index i
     * minus deltaIndex.
     */
    private static class LinearizedSignalData extends ARegularSignalData implements ISignalData {
        public final ISignalData signalData;
        public final int deltaIndex;

        public LinearizedSignalData(int deltaIndex, float timeStep, ISignalData signalData) {
            super(signalData.getStartTime(), timeStep, signalData.getSamples().size());
            this.signalData = signalData;
            this.deltaIndex = deltaIndex;
        }

        @Override
        public float getSampleValue(int i) {
            int newIndex = i - deltaIndex;
            // Shifted indices outside 0..count-1 fall back to the unshifted sample i.
            if (newIndex >= 0 && newIndex < this.getSampleCount())
                return signalData.getSamples().get(newIndex).getValue();
            return signalData.getSamples().get(i).getValue();
        }
    }

    /**
     * Adds reference subtraction on top of the shift, chosen by the straightening type passed per
     * signal.
     */
    private static class RemovalLinearizedSignalData extends LinearizedSignalData {
        private final float[] refs;
        private final int start;
        private final int end;
        private final EnumTofdStraighteningType type;

        public RemovalLinearizedSignalData(int start, int end, int deltaIndex, float timeStep, ISignalData signalData, float[] refs, EnumTofdStraighteningType type) {
            super(deltaIndex, timeStep, signalData);
            this.start = start;
            this.end = end;
            this.refs = refs;
            this.type = type;
        }

        @Override
        public float getSampleValue(int i) {
            float sampleValue = super.getSampleValue(i);
            if (this.type == EnumTofdStraighteningType.LATERAL_WAVE_SYNCHRO_AND_REMOVAL) {
                // Indices start through end are inclusive: with 30 and 50, 21 samples have the
                // reference value at the same index subtracted.
                if (i >= this.start && i <= this.end)
                    return sampleValue - refs[i];
                return sampleValue;
            } else if (this.type == EnumTofdStraighteningType.LATERAL_WAVE_SYNCHRO) {
                return sampleValue;
            }
            // Any other type returns the raw unshifted sample.
            return signalData.getSamples().get(i).getValue();
        }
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
        // The window reported stays the wrapped gate's, since straightening keeps sample count and
        // start time unchanged.
        return gateDataAccess.getStartTime(shotIndex);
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
    public float getEndTime(int shotIndex) {
        return gateDataAccess.getEndTime(shotIndex);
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

    @Override
    public float getMinStartTime() {
        return gateDataAccess.getMinStartTime();
    }

    @Override
    public float getMaxTimeEnd() {
        return gateDataAccess.getMaxTimeEnd();
    }
}
