package fr.pelnenia.impact.access.indexer;

import fr.pelnenia.impact.access.dataAccess.base.IDataAccess;

import java.io.IOException;
import java.util.Iterator;

/**
 * IBSt indexer: places the frames and shots of a data access on the increment x scanning x
 * sequence x shot grid, each cell having one global index.
 */
public interface IIbstDataIndexer {

	int getGlobalIndex(int increment, int scanning, int sequence, int shot);

	/**
	 * @return the number of cells in the given half-open ranges
	 */
	int getGlobalIndexCount(int incrementStart, int incrementEnd, int scanningStart, int scanningEnd,
			int sequenceStart, int sequenceEnd, int shotStart, int shotEnd);

	/**
	 * @return the global indices of the cells in the given half-open ranges, increment outermost
	 */
	Iterator<Integer> buildGlobalIndexIterator(int incrementStart, int incrementEnd, int scanningStart, int scanningEnd,
			int sequenceStart, int sequenceEnd, int shotStart, int shotEnd);

	int getIncrementIndex(int globalIndex);

	int getScanningIndex(int globalIndex);

	int getSequenceIndex(int globalIndex);

	int getShotIndex(int globalIndex);

	int getDimIndexMaxCount(int dim);

	int getDimCount();

	/**
	 * Rebuilds the axes after the inspection's offsets change.
	 */
	void updateOffset();

	/**
	 * Writes, at the global index of each frame and shot of the access, its frame id and shot
	 * index.
	 */
	void fillGlobalIndexGrids(IDataAccess access, int[] frameIndexGrid, int[] shotIndexGrid) throws IOException;

	/**
	 * @return the global index of that frame and shot, or the global index max count when it
	 * cannot be placed
	 */
	int getFrameShotGlobalIndex(IDataAccess access, int frameId, int shotIndex) throws IOException;

	int getIncrementMaxCount();

	int getScanningMaxCount();

	int getSequenceMaxCount();

	int getShotMaxCount();
}
