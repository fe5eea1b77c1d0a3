// Stand-in for the acquisition SDK's collection library, which no registry serves: only the members that the project calls.
package fr.m2m.capture.collection.list.tools;

import fr.m2m.capture.collection.list.FloatList;

import java.util.function.DoubleBinaryOperator;

/**
 * Operations over float lists.
 */
public final class FloatListTools {

	private FloatListTools() {
	}

	/**
	 * Folds the list from its first value: seed, then operator(result, value) for each value.
	 * @param list values to fold
	 * @param seed result of an empty list
	 * @param operator combination, such as Math::min
	 * @return the folded value
	 */
	public static float accumulate(FloatList list, float seed, DoubleBinaryOperator operator) {
		float result = seed;
		for (int index = 0; index < list.size(); index++) {
			result = (float) operator.applyAsDouble(result, list.get(index));
		}
		return result;
	}
}
