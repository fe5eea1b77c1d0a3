// Stand-in for the acquisition SDK's collection library, which no registry serves: a FloatList over an array.
package fr.m2m.capture.collection.list;

/**
 * FloatList over the values that its caller hands in.
 */
public class FloatArrayList implements FloatList {

	private final float[] values;

	public FloatArrayList(float... values) {
		this.values = values;
	}

	@Override
	public int size() {
		return values.length;
	}

	@Override
	public float get(int index) {
		return values[index];
	}
}
