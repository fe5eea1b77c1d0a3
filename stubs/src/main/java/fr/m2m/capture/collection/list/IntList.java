// Stand-in for the acquisition SDK's collection library, which no registry serves: only the members that the project calls.
package fr.m2m.capture.collection.list;

import fr.m2m.capture.collection.iterator.IntIterator;

/**
 * Read-only list of primitive ints.
 */
public interface IntList {

	int size();

	int get(int index);

	/**
	 * @return an iterator over the values, in index order
	 */
	default IntIterator iterator() {
		return new IntIterator() {
			private int index;

			@Override
			public boolean hasNext() {
				return index < size();
			}

			@Override
			public int next() {
				return get(index++);
			}
		};
	}
}
