package fr.pelnenia.impact.access.indexer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the data indexers: the global index nests the dimensions row-major, the first dimension
 * outermost and the last innermost.
 */
public abstract class ADataIndexer implements IIbstDataIndexer {

	/**
	 * @return the number of cells: the product of each dimension's max count
	 */
	public int getGlobalIndexMaxCount() {
		int count = 1;
		for (int dim = 0; dim < getDimCount(); dim++) {
			count *= getDimIndexMaxCount(dim);
		}
		return count;
	}

	/**
	 * @return the index along dimension dim of the cell at globalIndex
	 */
	public int getDimIndex(int dim, int globalIndex) {
		int stride = 1;
		for (int inner = dim + 1; inner < getDimCount(); inner++) {
			stride *= getDimIndexMaxCount(inner);
		}
		return (globalIndex / stride) % getDimIndexMaxCount(dim);
	}

	@Override
	public Iterator<Integer> buildGlobalIndexIterator(int incrementStart, int incrementEnd, int scanningStart, int scanningEnd,
			int sequenceStart, int sequenceEnd, int shotStart, int shotEnd) {
		final List<Integer> globalIndices = new ArrayList<>();
		for (int increment = incrementStart; increment < incrementEnd; increment++) {
			for (int scanning = scanningStart; scanning < scanningEnd; scanning++) {
				for (int sequence = sequenceStart; sequence < sequenceEnd; sequence++) {
					for (int shot = shotStart; shot < shotEnd; shot++) {
						globalIndices.add(getGlobalIndex(increment, scanning, sequence, shot));
					}
				}
			}
		}
		return globalIndices.iterator();
	}
}
