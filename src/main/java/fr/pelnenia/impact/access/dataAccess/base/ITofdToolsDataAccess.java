package fr.pelnenia.impact.access.dataAccess.base;

import fr.pelnenia.impact.uimodel.EnumModeDetection;
import fr.pelnenia.impact.uimodel.EnumThresholdType;
import fr.pelnenia.impact.uimodel.EnumTofdStraighteningType;

/**
 * Data access whose signals can be straightened on a reference shot.
 */
public interface ITofdToolsDataAccess extends IDataAccess {

	/**
	 * Takes the given frame and shot as reference, and its peak in [startTime, endTime] as the
	 * alignment target.
	 */
	void setTofdToolsGate(int frameId, int shotIndex, float startTime, float endTime, EnumModeDetection detection, float thresholdLevel, EnumThresholdType thresholdType, EnumTofdStraighteningType straighteningType, float gain);

	void resetTofdToolsGate();
}
