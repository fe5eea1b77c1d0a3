// Stand-in for the acquisition SDK's collection library, which no registry serves: an IntList over an array.
package fr.m2m.capture.collection.list;

/**
 * IntList over the values that its caller hands in.
 */
public class IntArrayList implements IntList {

	private final int[] values;

	public IntArrayList(int... values) {
		this.values = values;
	}

	@Override
	public int size() {
		return values.length;
	}

	@Override
	public int get(int index) {
		return values[index];
	}
}
