/*
 * Serves peak and signal data for an adjustable software gate by reprocessing one source's raw
 * signals against per-shot time windows. A second source supplies the hardware gate's stored
 * peaks, frame ids, timers, coders and amplitude scale. setSoftGate switches the wrapper on and
 * keeps the gate settings; resetSoftGate switches it off. While on, peaks are computed from the
 * signals through PeakUtils and time bounds come from the supplied lists. While off, or when a
 * shot has no signal, peaks and windows fall back to the gate source. Images, echoes and pixel
 * counts are not served.
 */
package fr.pelnenia.impact.access.dataAccess;

import fr.pelnenia.common.util.units.AmplitudeDbUnit;
import fr.pelnenia.impact.access.PeakUtils;
import fr.pelnenia.impact.access.dataAccess.base.FloatingGateStruct;
import fr.pelnenia.impact.access.dataAccess.base.IDataAccess;
import fr.pelnenia.impact.access.dataAccess.base.ISoftGateDataAccess;
import fr.pelnenia.impact.core.Pojo;
import fr.pelnenia.impact.uimodel.EnumModeDetection;
import fr.pelnenia.impact.uimodel.Range;
import fr.pelnenia.impact.uimodel.Threshold;
import fr.m2m.capture.collection.list.FloatList;
import fr.m2m.capture.collection.list.IntList;
import fr.m2m.capture.collection.list.tools.FloatListTools;
import fr.m2m.capture.review.data.standard.ISampleData;
import fr.m2m.capture.review.data.standard.ISignalData;
import fr.m2m.capture.review.data.tfm.IEchoData;
import fr.m2m.capture.review.data.tfm.IImageData;

import java.io.IOException;
import java.util.Objects;

public class SoftGateFromDigitDataAccess implements ISoftGateDataAccess {

    /**
     * Source of raw signals; the constructor requires it to store signal data, and it also
     * supplies the time step.
     */
    private final IDataAccess digitGateDataAccess;
    /**
     * Source of the hardware gate: its stored peaks, windows and distance/depth bounds are used
     * whenever the soft gate is off.
     */
    private final IDataAccess gateDataAccess;

    /**
     * True between a setSoftGate call and the next resetSoftGate; the getters read the gate fields
     * below only while this is set.
     */
    private boolean active;
    /**
     * Per-shot window bounds indexed by xId; they are read with get(xId), so both lists must cover
     * every xId that is asked for.
     */
    private FloatList startTimeList;
    private FloatList endTimeList;
    private EnumModeDetection detection;
    private Threshold threshold;
    /**
     * Linear amplitude factor, not decibels: setSoftGate converts gainDB before storing it.
     */
    private float gain;
    private FloatingGateStruct floatingGateStruct;

    /**
     * Throws UnsupportedOperationException unless the first source stores signals and the second
     * stores peaks, because getPeakData reads both kinds. The wrapper starts inactive, so it first
     * behaves like the gate source.
     */
    public SoftGateFromDigitDataAccess(IDataAccess digitGateDataAccess, IDataAccess gateDataAccess) {
        if (!digitGateDataAccess.isSignalDataStored() || !gateDataAccess.isPeakDataStored())
            throw new UnsupportedOperationException();
        this.digitGateDataAccess = digitGateDataAccess;
        this.gateDataAccess = gateDataAccess;
        this.active = false;
    }

    @Override
    public boolean setSoftGate(Range range, EnumModeDetection detection, Threshold threshold, double gainDB, FloatingGateStruct floatingGateStruct, FloatList startTimeList, FloatList endTimeList) {
        // Converts dB of amplitude to a linear factor: 20 dB gives 10, 6 dB gives about 1.995, 0
        // dB gives 1.
        float gain = (float)(Math.pow(10, gainDB / 20));
        // Returns false and changes nothing when the gate is already active with the same windows,
        // detection mode, threshold, gain and floating-gate settings, so callers can skip a
        // refresh. Gain is compared after conversion, as a float.
        if (active && Objects.equals(this.startTimeList, startTimeList) && Objects.equals(this.endTimeList, endTimeList) &&
                (this.detection == detection) && Pojo.deepEquals(this.threshold, threshold) && (this.gain == gain) && Objects.equals(this.floatingGateStruct, floatingGateStruct))
            return false;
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
        if (active) {
            active = false;
            return true;
        } else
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
    public ISampleData getPeakData(int frameId, int xId) throws IOException {
        if (active) {
            ISignalData signalData = this.digitGateDataAccess.getSignalData(frameId, xId);
            // A shot with no stored signal cannot be re-gated, so its hardware peak is returned
            // even while the soft gate is on.
            if (signalData == null)
                return this.gateDataAccess.getPeakData(frameId, xId);
            else if (floatingGateStruct != null && floatingGateStruct.getFloatingGate() != null && floatingGateStruct.getFloatingGate().isActivation()) {
                // Floating gate: the threshold follows the peak amplitude, bounded around the nominal level (in dB)
                double gateThreshold = PeakUtils.computePeakData(signalData, EnumModeDetection.PIC_MAX, startTimeList.get(xId), endTimeList.get(xId), 0, threshold.getType(), gain, this.gateDataAccess.getRefValue()).getValue() * gain;
                // Amplitudes are converted to dB relative to the floating gate's reference, and
                // back again with getRaw, so the bounds below work in dB.
                AmplitudeDbUnit decibelUnit = new AmplitudeDbUnit(floatingGateStruct.getThresholdRef());
                double refThreshold = decibelUnit.getDisplayed(gateThreshold);
                double levelThreshold = decibelUnit.getDisplayed(this.threshold.getLevel());
                // The peak's dB is added to the nominal level, then clamped to level + levelMinDB
                // .. level + levelMaxDB. Example: level 40 dB, peak 10 dB and bounds -6 and +6
                // give 50, clamped to 46. The lower bound is applied last, so it wins if it
                // exceeds the upper one.
                double threshold = levelThreshold + refThreshold;
                if (threshold > levelThreshold + floatingGateStruct.getFloatingGate().getLevelMaxDB())
                    threshold = levelThreshold + floatingGateStruct.getFloatingGate().getLevelMaxDB();
                if (threshold < levelThreshold + floatingGateStruct.getFloatingGate().getLevelMinDB())
                    threshold = levelThreshold + floatingGateStruct.getFloatingGate().getLevelMinDB();
                threshold = decibelUnit.getRaw(threshold);
                // Second pass: the requested detection mode runs with the floating threshold in
                // raw units.
                return PeakUtils.computePeakData(signalData, detection, startTimeList.get(xId), endTimeList.get(xId), (float)threshold, this.threshold.getType(), gain, this.gateDataAccess.getRefValue());
            } else
                return PeakUtils.computePeakData(signalData, detection, startTimeList.get(xId), endTimeList.get(xId), (float)this.threshold.getLevel(), this.threshold.getType(), gain, this.gateDataAccess.getRefValue());
        } else
            return this.gateDataAccess.getPeakData(frameId, xId);
    }

    @Override
    public ISignalData getSignalData(int frameId, int xId) throws IOException {
        // Both branches cut the signal to a window: the soft window while active, otherwise the
        // gate source's own window; a missing signal gives null.
        if (active) {
            ISignalData signalData = this.digitGateDataAccess.getSignalData(frameId, xId);
            if (signalData != null)
                return signalData.limit(startTimeList.get(xId), endTimeList.get(xId));
            else
                return null;
        } else {
            ISignalData signalData = this.digitGateDataAccess.getSignalData(frameId, xId);
            if (signalData != null)
                return signalData.limit(gateDataAccess.getStartTime(xId), gateDataAccess.getEndTime(xId));
            else
                return null;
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
    public float getStartTime(int xId) {
        if (active)
            return startTimeList.get(xId);
        else
            return this.gateDataAccess.getStartTime(xId);
    }

    @Override
    public float getEndTime(int xId) {
        if (active)
            return endTimeList.get(xId);
        else
            return this.gateDataAccess.getEndTime(xId);
    }

    @Override
    public float getTimeStep() {
        // The time step always comes from the signal source, whose samples are what gets cut to a
        // window.
        return this.digitGateDataAccess.getTimeStep();
    }

    @Override
    public float getStartDistance() {
        // Only the soft time windows are defined while active, so distance and depth bounds and
        // steps are reported as NaN.
        if (active)
            return Float.NaN;
        else
            return this.gateDataAccess.getStartDistance();
    }

    @Override
    public float getEndDistance() {
        if (active)
            return Float.NaN;
        else
            return this.gateDataAccess.getEndDistance();
    }

    @Override
    public float getDistanceStep() {
        if (active)
            return Float.NaN;
        else
            return this.gateDataAccess.getDistanceStep();
    }

    @Override
    public float getStartDepth() {
        if (active)
            return Float.NaN;
        else
            return this.gateDataAccess.getStartDepth();
    }

    @Override
    public float getEndDepth() {
        if (active)
            return Float.NaN;
        else
            return this.gateDataAccess.getEndDepth();
    }

    @Override
    public float getDepthStep() {
        if (active)
            return Float.NaN;
        else
            return this.gateDataAccess.getDepthStep();
    }

    @Override
    public float getMaxValue() {
        return this.gateDataAccess.getMaxValue();
    }

    @Override
    public float getMinValue() {
        return this.gateDataAccess.getMinValue();
    }

    @Override
    public float getRefValue() {
        return this.gateDataAccess.getRefValue();
    }

    @Override
    public float getMinStartTime() {
        // Smallest start time over all shots; an empty list yields the identity, +infinity.
        if (active)
            return FloatListTools.accumulate(startTimeList, Float.POSITIVE_INFINITY, Math::min);
        else
            return this.gateDataAccess.getMinStartTime();
    }

    @Override
    public float getMaxTimeEnd() {
        // Largest end time over all shots, or -infinity when the list is empty.
        if (active)
            return FloatListTools.accumulate(endTimeList, Float.NEGATIVE_INFINITY, Math::max);
        else
            return this.gateDataAccess.getMaxTimeEnd();
    }
}
