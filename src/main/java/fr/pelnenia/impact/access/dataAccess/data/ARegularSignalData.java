package fr.pelnenia.impact.access.dataAccess.data;

import fr.m2m.capture.review.data.standard.ISampleData;
import fr.m2m.capture.review.data.standard.ISignalData;

import java.util.AbstractList;
import java.util.List;

/**
 * Signal sampled at a regular time step: sample i lies at startTime + i timeStep, unless a subclass
 * gives its own sample times.
 */
public abstract class ARegularSignalData implements ISignalData {

	private final float startTime;
	private final float timeStep;
	private final int sampleCount;

	public ARegularSignalData(float startTime, float timeStep, int sampleCount) {
		this.startTime = startTime;
		this.timeStep = timeStep;
		this.sampleCount = sampleCount;
	}

	/**
	 * @param index sample index
	 * @return the value of that sample
	 */
	public abstract float getSampleValue(int index);

	/**
	 * @param index sample index
	 * @return the time of that sample
	 */
	public float getSampleTime(int index) {
		return startTime + index * timeStep;
	}

	/**
	 * @return the number of samples
	 */
	public int getSampleCount() {
		return sampleCount;
	}

	@Override
	public float getStartTime() {
		return startTime;
	}

	/**
	 * @return a view of the samples, read through getSampleValue and getSampleTime
	 */
	@Override
	public List<ISampleData> getSamples() {
		return new AbstractList<ISampleData>() {

			@Override
			public ISampleData get(final int index) {
				return new ISampleData() {

					@Override
					public float getValue() {
						return getSampleValue(index);
					}

					@Override
					public float getTime() {
						return getSampleTime(index);
					}
				};
			}

			@Override
			public int size() {
				return sampleCount;
			}
		};
	}

	/**
	 * Keeps the samples whose times lie in [startTime, endTime], read through this signal's
	 * getSampleValue and getSampleTime.
	 */
	@Override
	public ISignalData limit(float startTime, float endTime) {
		int first = 0;
		while (first < sampleCount && getSampleTime(first) < startTime) {
			first++;
		}
		int end = sampleCount;
		while (end > first && getSampleTime(end - 1) > endTime) {
			end--;
		}
		final int offset = first;
		return new ARegularSignalData(this.startTime + offset * timeStep, timeStep, end - offset) {

			@Override
			public float getSampleValue(int index) {
				return ARegularSignalData.this.getSampleValue(offset + index);
			}

			@Override
			public float getSampleTime(int index) {
				return ARegularSignalData.this.getSampleTime(offset + index);
			}
		};
	}
}
