// Stand-in for the acquisition SDK's collection library, which no registry serves: a FloatList over an array.
package fr.m2m.capture.collection.list;

import java.util.Arrays;

/**
 * FloatList over the values that its caller hands in, equal to another of the same values.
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

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FloatArrayList && Arrays.equals(values, ((FloatArrayList) obj).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}
}
