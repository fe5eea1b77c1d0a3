// Stand-in for the acquisition SDK's collection library, which no registry serves: only the members that the project calls.
package fr.m2m.capture.collection.iterator;

/**
 * Iterator over primitive ints.
 */
public interface IntIterator {

	boolean hasNext();

	int next();
}
