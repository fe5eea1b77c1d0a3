package fr.pelnenia.impact.access;

import fr.m2m.capture.review.data.standard.ISampleData;
import fr.m2m.capture.review.data.standard.ISignalData;
import fr.m2m.capture.review.data.tfm.IEchoData;
import fr.m2m.capture.review.data.tfm.IImageData;
import fr.pelnenia.impact.access.dataAccess.data.ARegularColumnEchoData;
import fr.pelnenia.impact.access.dataAccess.data.ARegularRowEchoData;
import fr.pelnenia.impact.access.dataAccess.data.ARegularSignalData;
import fr.pelnenia.impact.core.utils.maths.MathUtil;
import fr.pelnenia.impact.uimodel.EnumModeDetection;
import fr.pelnenia.impact.uimodel.EnumThresholdType;

import java.util.function.IntFunction;

/**
 * Peak search in signals and images. One rule joins the amplitudes: a sample of value v crosses a
 * threshold of level L when the gained value gain v reaches L refValue on the threshold's side,
 * that is gain v &gt;= L refValue for POSITIVE and gain v &lt;= -L refValue for NEGATIVE. Among the
 * crossing samples, PIC_MAX picks the one furthest on that side, the first of equals, and FRONT
 * the first one. The peak keeps the sample's own value and time; with no crossing it is invalid,
 * of value 0 at an infinite time.
 */
public final class PeakUtils {

	private PeakUtils() {
	}

	/**
	 * @return the peak of the signal's samples whose times lie in [startTime, endTime]
	 */
	public static ISampleData computePeakData(ISignalData signalData, EnumModeDetection detection, float startTime, float endTime,
			float thresholdLevel, EnumThresholdType thresholdType, float gain, float refValue) {
		final float sign = thresholdType == EnumThresholdType.NEGATIVE ? -1 : 1;
		ISampleData peak = null;
		for (ISampleData sample : signalData.getSamples()) {
			if (sample.getTime() >= startTime && sample.getTime() <= endTime
					&& sign * gain * sample.getValue() >= thresholdLevel * refValue
					&& (peak == null || (detection == EnumModeDetection.PIC_MAX && sign * sample.getValue() > sign * peak.getValue()))) {
				peak = sample;
			}
		}
		return peak == null ? new PeakData(0, Float.POSITIVE_INFINITY) : new PeakData(peak.getValue(), peak.getTime());
	}

	/**
	 * @return for each column of the image, the peak along its rows: the echo's depth from the
	 * image's top and its value
	 */
	public static IEchoData computeRowEchoData(IImageData imageData, EnumModeDetection detection, float thresholdLevel,
			EnumThresholdType thresholdType, float gain, float refValue) {
		final ISampleData[] peaks = computeLinePeaks(imageData.getColumnCount(), column -> new ARegularSignalData(0, imageData.getVerticalStep(), imageData.getRowCount()) {

			@Override
			public float getSampleValue(int rowIndex) {
				return imageData.getPixelValue(column, rowIndex);
			}
		}, detection, thresholdLevel, thresholdType, gain, refValue);
		return new ARegularRowEchoData(imageData.getHorizontalStep(), peaks.length) {

			@Override
			public float getPixelVerticalCoord(int index) {
				return peaks[index].getTime();
			}

			@Override
			public float getPixelValue(int index) {
				return peaks[index].getValue();
			}
		};
	}

	/**
	 * @return for each row of the image, the peak along its columns: the echo's distance from the
	 * image's side and its value
	 */
	public static IEchoData computeColumnEchoData(IImageData imageData, EnumModeDetection detection, float thresholdLevel,
			EnumThresholdType thresholdType, float gain, float refValue) {
		final ISampleData[] peaks = computeLinePeaks(imageData.getRowCount(), row -> new ARegularSignalData(0, imageData.getHorizontalStep(), imageData.getColumnCount()) {

			@Override
			public float getSampleValue(int columnIndex) {
				return imageData.getPixelValue(columnIndex, row);
			}
		}, detection, thresholdLevel, thresholdType, gain, refValue);
		return new ARegularColumnEchoData(imageData.getVerticalStep(), peaks.length) {

			@Override
			public float getPixelHorizontalCoord(int index) {
				return peaks[index].getTime();
			}

			@Override
			public float getPixelValue(int index) {
				return peaks[index].getValue();
			}
		};
	}

	private static ISampleData[] computeLinePeaks(int lineCount, IntFunction<ISignalData> lines, EnumModeDetection detection,
			float thresholdLevel, EnumThresholdType thresholdType, float gain, float refValue) {
		final ISampleData[] peaks = new ISampleData[lineCount];
		for (int line : MathUtil.count(lineCount)) {
			peaks[line] = computePeakData(lines.apply(line), detection, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY,
					thresholdLevel, thresholdType, gain, refValue);
		}
		return peaks;
	}

	/**
	 * A peak found: the value and time of its sample.
	 */
	private static class PeakData implements ISampleData {

		private final float value;
		private final float time;

		PeakData(float value, float time) {
			this.value = value;
			this.time = time;
		}

		@Override
		public float getValue() {
			return value;
		}

		@Override
		public float getTime() {
			return time;
		}
	}
}
