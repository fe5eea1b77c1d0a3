package fr.pelnenia.impact.access.dataAccess.base;

import fr.m2m.capture.collection.list.FloatList;
import fr.pelnenia.impact.uimodel.EnumModeDetection;
import fr.pelnenia.impact.uimodel.Range;
import fr.pelnenia.impact.uimodel.Threshold;

/**
 * Data access on which a soft gate can be set, recomputing peaks inside its own windows.
 */
public interface ISoftGateDataAccess extends IDataAccess {

	/**
	 * @return false when an active soft gate already has these settings
	 */
	boolean setSoftGate(Range range, EnumModeDetection detection, Threshold threshold, double gainDB, FloatingGateStruct floatingGateStruct, FloatList startTimeList, FloatList endTimeList);

	/**
	 * @return false when no soft gate was set
	 */
	boolean resetSoftGate();
}
