// Stand-in for the acquisition SDK's review data types, which no registry serves: only the members that the project calls.
package fr.m2m.capture.review.data.standard;

import java.util.List;

/**
 * A signal: samples in time order.
 */
public interface ISignalData {

	float getStartTime();

	List<ISampleData> getSamples();

	/**
	 * @param startTime first time kept
	 * @param endTime last time kept
	 * @return the samples whose times lie in [startTime, endTime]
	 */
	ISignalData limit(float startTime, float endTime);
}
