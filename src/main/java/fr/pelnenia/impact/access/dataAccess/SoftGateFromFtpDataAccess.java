/*
 * Applies an adjustable software gate to a source that stores both per-shot signals and full
 * images, cropping them in time and space and recomputing peaks and echoes on demand. setSoftGate
 * keeps the detection settings and time windows, and turns the range into distance and depth
 * bounds that later calls use to crop images and size the pixel grid; resetSoftGate turns it off.
 * While active, peaks come from the signals and echoes from the cropped image through PeakUtils.
 * While inactive, or when a shot has no signal, calls fall back to the source. Bounds passed to an
 * image's limit are relative to the source's start distance and depth.
 */
package fr.pelnenia.impact.access.dataAccess;

import fr.pelnenia.impact.access.PeakUtils;
import fr.pelnenia.impact.access.dataAccess.base.FloatingGateStruct;
import fr.pelnenia.impact.access.dataAccess.base.IDataAccess;
import fr.pelnenia.impact.access.dataAccess.base.ISoftGateDataAccess;
import fr.pelnenia.impact.core.Pojo;
import fr.pelnenia.impact.core.utils.maths.MathUtil;
import fr.pelnenia.impact.uimodel.DepthRange;
import fr.pelnenia.impact.uimodel.DistanceAndDepthRange;
import fr.pelnenia.impact.uimodel.EnumModeDetection;
import fr.pelnenia.impact.uimodel.Range;
import fr.pelnenia.impact.uimodel.SoundpathRange;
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

public class SoftGateFromFtpDataAccess implements ISoftGateDataAccess {
    /**
     * The wrapped source; the constructor requires it to store both signals and images, since soft
     * peaks are computed from signals and echoes from images.
     */
    private final IDataAccess ftpDataAccess;
    /**
     * Set by setSoftGate and cleared by resetSoftGate; the gate fields below are read only while
     * this is true.
     */
    private boolean active;
    private Range range;
    private EnumModeDetection detection;
    private Threshold threshold;
    private float gain;
    private FloatingGateStruct floatingGateStruct;
    /**
     * Absolute gate bounds in the source's distance and depth units, derived from the range in
     * setSoftGate. Getters return them, and image crops subtract the source's start from them.
     */
    private float startDistance;
    private float endDistance;
    private float startDepth;
    private float endDepth;
    private FloatList startTimeList;
    private FloatList endTimeList;

    /**
     * Throws UnsupportedOperationException when the source lacks signals or images; the wrapper
     * starts inactive.
     */
    public SoftGateFromFtpDataAccess(IDataAccess ftpDataAccess) {
        if (!ftpDataAccess.isSignalDataStored() || !ftpDataAccess.isImageDataStored())
            throw new UnsupportedOperationException();
        this.ftpDataAccess = ftpDataAccess;
        this.active = false;
    }

    @Override
    public boolean setSoftGate(Range range, EnumModeDetection detection, Threshold threshold, double gainDB, FloatingGateStruct floatingGateStruct, FloatList startTimeList, FloatList endTimeList) {
        // dB to linear amplitude: 6 dB gives about 1.995, 0 dB gives 1.
        float gain = (float)(Math.pow(10, gainDB / 20));
        // Returns false without changes when already active with equal settings; range and
        // threshold are compared field by field with deepEquals.
        if (active && Pojo.deepEquals(this.range, range) &&
                (this.detection == detection) && Pojo.deepEquals(this.threshold, threshold) && (this.gain == gain) && Objects.equals(this.floatingGateStruct, floatingGateStruct)
                && Objects.equals(this.startTimeList, startTimeList) && Objects.equals(this.endTimeList, endTimeList))
            return false;
        this.active = true;
        this.range = range.deepClone();
        this.detection = detection;
        this.threshold = threshold.deepClone();
        this.gain = gain;
        this.floatingGateStruct = floatingGateStruct;
        // Each kind of range fixes some bounds and takes the rest from the source. A depth range
        // keeps the source's full distance extent, a soundpath range keeps all source bounds and
        // gates only in time, and a distance-and-depth range sets all four. Any other kind throws
        // UnsupportedOperationException.
        if (range instanceof DepthRange) {
            DepthRange depthRange = (DepthRange) range;
            this.startDistance = this.ftpDataAccess.getStartDistance();
            this.endDistance = this.ftpDataAccess.getEndDistance();
            this.startDepth = (float) depthRange.getStart();
            this.endDepth = (float) depthRange.getEnd();
        } else if (range instanceof DistanceAndDepthRange) {
            DistanceAndDepthRange distanceAndDepthRange = (DistanceAndDepthRange)range;
            this.startDistance = (float) distanceAndDepthRange.getStartDistance();
            this.endDistance = (float) distanceAndDepthRange.getEndDistance();
            this.startDepth = (float) distanceAndDepthRange.getStartDepth();
            this.endDepth = (float) distanceAndDepthRange.getEndDepth();
        } else if (range instanceof SoundpathRange) {
            this.startDistance = this.ftpDataAccess.getStartDistance();
            this.endDistance = this.ftpDataAccess.getEndDistance();
            this.startDepth = this.ftpDataAccess.getStartDepth();
            this.endDepth = this.ftpDataAccess.getEndDepth();
        } else
            throw new UnsupportedOperationException();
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
        // While active, peaks are computed from signals, so they count as stored even if the
        // source keeps none.
        if (active)
            return true;
        else
            return this.ftpDataAccess.isPeakDataStored();
    }

    @Override
    public boolean isSignalDataStored() {
        return true;
    }

    @Override
    public boolean isDistanceEchoDataStored() {
        // While active, echoes are computed from the cropped image, so both echo kinds count as
        // stored.
        if (active)
            return true;
        else
            return this.ftpDataAccess.isDistanceEchoDataStored();
    }

    @Override
    public boolean isDepthEchoDataStored() {
        if (active)
            return true;
        else
            return this.ftpDataAccess.isDepthEchoDataStored();
    }

    @Override
    public boolean isImageDataStored() {
        return true;
    }

    @Override
    public IntList getFrameIds() {
        return this.ftpDataAccess.getFrameIds();
    }

    @Override
    public int getShotCount() {
        return this.ftpDataAccess.getShotCount();
    }

    @Override
    public int getHorizontalPixelCount() {
        // Counts the grid pixels whose positions fall inside the window: the first index is
        // rounded up and the last rounded down, both clamped to the image, and the count is last -
        // first + 1. Example: source start 0, step 0.5, 100 pixels and window 1.2..10.1 give
        // ceil(2.4)=3 and floor(20.2)=20, so 18 pixels. A window between two grid points,
        // 10.1..10.3, gives 20 - 21 + 1 = 0.
        if (active)
            return MathUtil.clamp((int)Math.floor((this.endDistance - this.ftpDataAccess.getStartDistance()) / this.ftpDataAccess.getDistanceStep()), 0, this.ftpDataAccess.getHorizontalPixelCount() - 1) - MathUtil.clamp((int)Math.ceil((this.startDistance - this.ftpDataAccess.getStartDistance()) / this.ftpDataAccess.getDistanceStep()), 0, this.ftpDataAccess.getHorizontalPixelCount() - 1) + 1;
        else
            return this.ftpDataAccess.getHorizontalPixelCount();
    }

    @Override
    public int getVerticalPixelCount() {
        // Same count along depth, using the depth bounds and the source's depth start, step and
        // vertical pixel count.
        if (active)
            return MathUtil.clamp((int)Math.floor((this.endDepth - this.ftpDataAccess.getStartDepth()) / this.ftpDataAccess.getDepthStep()), 0, this.ftpDataAccess.getVerticalPixelCount() - 1) - MathUtil.clamp((int)Math.ceil((this.startDepth - this.ftpDataAccess.getStartDepth()) / this.ftpDataAccess.getDepthStep()), 0, this.ftpDataAccess.getVerticalPixelCount() - 1) + 1;
        else
            return this.ftpDataAccess.getVerticalPixelCount();
    }

    @Override
    public float getTimer(int frameId) throws IOException {
        return this.ftpDataAccess.getTimer(frameId);
    }

    @Override
    public IntList getCoders(int frameId) throws IOException {
        return this.ftpDataAccess.getCoders(frameId);
    }

    @Override
    public ISampleData getPeakData(int frameId, int xId) throws IOException {
        if (active) {
            ISignalData signalData = this.ftpDataAccess.getSignalData(frameId, xId);
            // Without a stored signal, the source's own peak is returned even while active.
            if (signalData == null)
                return this.ftpDataAccess.getPeakData(frameId,xId);
            else if (floatingGateStruct != null && floatingGateStruct.getFloatingGate() != null && floatingGateStruct.getFloatingGate().isActivation()) {
                // Floating gate: the threshold follows the peak amplitude, bounded around the nominal level (in dB)
                double gateThreshold = 20 * Math.log10(Math.abs(PeakUtils.computePeakData(signalData, EnumModeDetection.PIC_MAX, startTimeList.get(xId), endTimeList.get(xId), 0, threshold.getType(), gain, this.ftpDataAccess.getRefValue()).getValue() * gain / floatingGateStruct.getThresholdRef()));
                // The nominal level, on the same dB scale.
                double levelThreshold = 20 * Math.log10(Math.abs(this.threshold.getLevel() / floatingGateStruct.getThresholdRef()));
                // Example with reference 1 and levelMinDB -6: level 0.1 is -20 dB and peak 0.5 is
                // about -6.02 dB, so the sum -26.02 is clamped to -26, which converts back to
                // 10^(-1.3) ≈ 0.0501. The lower bound is applied last, so it wins if it is above
                // the upper one.
                double threshold = levelThreshold + gateThreshold;
                if (threshold > levelThreshold + floatingGateStruct.getFloatingGate().getLevelMaxDB())
                    threshold = levelThreshold + floatingGateStruct.getFloatingGate().getLevelMaxDB();
                if (threshold < levelThreshold + floatingGateStruct.getFloatingGate().getLevelMinDB())
                    threshold = levelThreshold + floatingGateStruct.getFloatingGate().getLevelMinDB();
                // Back to linear units before running the requested detection mode.
                threshold = Math.pow(10, threshold / 20) * floatingGateStruct.getThresholdRef();
                return PeakUtils.computePeakData(signalData, detection, startTimeList.get(xId), endTimeList.get(xId), (float)threshold, this.threshold.getType(), gain, this.ftpDataAccess.getRefValue());
            } else
                return PeakUtils.computePeakData(signalData, detection, startTimeList.get(xId), endTimeList.get(xId), (float)this.threshold.getLevel(), this.threshold.getType(), gain, this.ftpDataAccess.getRefValue());
        } else
            return this.ftpDataAccess.getPeakData(frameId, xId);
    }

    @Override
    public ISignalData getSignalData(int frameId, int xId) throws IOException {
        ISignalData signalData = this.ftpDataAccess.getSignalData(frameId, xId);
        // A missing signal stays null; while active the signal is cut to the shot's soft window,
        // otherwise it is returned whole.
        if (signalData == null)
            return null;
        else if (active)
            return signalData.limit(startTimeList.get(xId), endTimeList.get(xId));
        else
            return signalData;
    }

    @Override
    public IEchoData getDistanceEchoData(int frameId) throws IOException {
        if (active) {
            // Bounds are made relative to the source's start for the image's limit. Echoes use the
            // plain threshold level; the floating gate applies only to peaks.
            float relativeStartDistance = this.startDistance - this.ftpDataAccess.getStartDistance();
            float relativeEndDistance = this.endDistance - this.ftpDataAccess.getStartDistance();
            float relativeStartDepth = this.startDepth - this.ftpDataAccess.getStartDepth();
            float relativeEndDepth = this.endDepth - this.ftpDataAccess.getStartDepth();
            // A missing image gives no echo, as getImageData gives no image.
            IImageData imageData = this.ftpDataAccess.getImageData(frameId);
            if (imageData == null)
                return null;
            // Row-wise echo extraction over the cropped image with the stored detection settings;
            // getRefValue here delegates to the source.
            return PeakUtils.computeRowEchoData(imageData.limit(relativeStartDistance, relativeEndDistance, relativeStartDepth, relativeEndDepth), detection, (float)threshold.getLevel(), threshold.getType(), gain, this.getRefValue());
        } else
            return this.ftpDataAccess.getDistanceEchoData(frameId);
    }

    @Override
    public IEchoData getDepthEchoData(int frameId) throws IOException {
        if (active) {
            float relativeStartDistance = this.startDistance - this.ftpDataAccess.getStartDistance();
            float relativeEndDistance = this.endDistance - this.ftpDataAccess.getStartDistance();
            float relativeStartDepth = this.startDepth - this.ftpDataAccess.getStartDepth();
            float relativeEndDepth = this.endDepth - this.ftpDataAccess.getStartDepth();
            IImageData imageData = this.ftpDataAccess.getImageData(frameId);
            if (imageData == null)
                return null;
            // Column-wise extraction over the same crop that getDistanceEchoData uses.
            return PeakUtils.computeColumnEchoData(imageData.limit(relativeStartDistance, relativeEndDistance, relativeStartDepth, relativeEndDepth), detection, (float)threshold.getLevel(), threshold.getType(), gain, this.getRefValue());
        } else
            return this.ftpDataAccess.getDepthEchoData(frameId);
    }


    @Override
    public IImageData getImageData(int frameId) throws IOException {
        IImageData imageData = this.ftpDataAccess.getImageData(frameId);
        if (imageData == null)
            return null;
        else if (active) {
            // Same relative crop as the echo methods, so served images and echoes cover one
            // region.
            return imageData.limit(this.startDistance - this.ftpDataAccess.getStartDistance(), this.endDistance - this.ftpDataAccess.getStartDistance(), this.startDepth - this.ftpDataAccess.getStartDepth(), this.endDepth - this.ftpDataAccess.getStartDepth());
        } else
            return imageData;
    }

    @Override
    public float getStartTime(int xId) {
        if (active)
            return startTimeList.get(xId);
        else
            return this.ftpDataAccess.getStartTime(xId);
    }

    @Override
    public float getEndTime(int xId) {
        if (active)
            return endTimeList.get(xId);
        else
            return this.ftpDataAccess.getEndTime(xId);
    }

    @Override
    public float getTimeStep() {
        return this.ftpDataAccess.getTimeStep();
    }

    @Override
    public float getStartDistance() {
        // Absolute bounds stored by setSoftGate.
        if (active)
            return this.startDistance;
        else
            return this.ftpDataAccess.getStartDistance();
    }

    @Override
    public float getEndDistance() {
        if (active)
            return this.endDistance;
        else
            return this.ftpDataAccess.getEndDistance();
    }

    @Override
    public float getDistanceStep() {
            // The step comes from the source whether or not the gate is active; the pixel counts
            // above divide by it.
            return this.ftpDataAccess.getDistanceStep();
    }

    @Override
    public float getStartDepth() {
        if (active)
            return this.startDepth;
        else
            return this.ftpDataAccess.getStartDepth();
    }

    @Override
    public float getEndDepth() {
        if (active)
            return this.endDepth;
        else
            return this.ftpDataAccess.getEndDepth();
    }

    @Override
    public float getDepthStep() {
        return this.ftpDataAccess.getDepthStep();
    }

    @Override
    public float getMaxValue() {
        return this.ftpDataAccess.getMaxValue();
    }

    @Override
    public float getMinValue() {
        return this.ftpDataAccess.getMinValue();
    }

    @Override
    public float getRefValue() {
        return this.ftpDataAccess.getRefValue();
    }

    @Override
    public float getMinStartTime() {
        // Minimum over all shots' start times, or +infinity for an empty list.
        if (active)
            return FloatListTools.accumulate(startTimeList, Float.POSITIVE_INFINITY, Math::min);
        else
            return this.ftpDataAccess.getMinStartTime();
    }

    @Override
    public float getMaxTimeEnd() {
        // Maximum over all shots' end times, or -infinity for an empty list.
        if (active)
            return FloatListTools.accumulate(endTimeList, Float.NEGATIVE_INFINITY, Math::max);
        else
            return this.ftpDataAccess.getMaxTimeEnd();
    }

}
