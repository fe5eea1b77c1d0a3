package fr.pelnenia.impact.access.dataAccess.base;

import fr.m2m.capture.collection.list.IntList;
import fr.m2m.capture.review.data.standard.ISampleData;
import fr.m2m.capture.review.data.standard.ISignalData;
import fr.m2m.capture.review.data.tfm.IEchoData;
import fr.m2m.capture.review.data.tfm.IImageData;

import java.io.IOException;

/**
 * Access to the data of one gate or image over the frames of an acquisition: what it stores, the
 * frames and their triggers, peaks, signals, echoes and images, and their time, distance, depth
 * and amplitude bounds.
 */
public interface IDataAccess {

	boolean isPeakDataStored();

	boolean isSignalDataStored();

	boolean isDistanceEchoDataStored();

	boolean isDepthEchoDataStored();

	boolean isImageDataStored();

	IntList getFrameIds();

	int getShotCount();

	int getHorizontalPixelCount();

	int getVerticalPixelCount();

	float getTimer(int frameId) throws IOException;

	IntList getCoders(int frameId) throws IOException;

	ISampleData getPeakData(int frameId, int shotIndex) throws IOException;

	ISignalData getSignalData(int frameId, int shotIndex) throws IOException;

	IEchoData getDistanceEchoData(int frameId) throws IOException;

	IEchoData getDepthEchoData(int frameId) throws IOException;

	IImageData getImageData(int frameId) throws IOException;

	float getStartTime(int index);

	float getEndTime(int index);

	float getTimeStep();

	float getStartDistance();

	float getEndDistance();

	float getDistanceStep();

	float getStartDepth();

	float getEndDepth();

	float getDepthStep();

	float getMaxValue();

	float getMinValue();

	float getRefValue();

	float getMinStartTime();

	float getMaxTimeEnd();
}
