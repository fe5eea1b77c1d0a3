// Stand-in for the acquisition SDK's collection library, which no registry serves: only the members that the project calls.
package fr.m2m.capture.collection.list;

/**
 * Read-only list of primitive floats.
 */
public interface FloatList {

	int size();

	float get(int index);
}
